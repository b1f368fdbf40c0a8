/*
 * Robolectric tests that drive the order tab, the order detail and the screens the detail opens
 * (pay, cancel, evaluate, after-sale) against the shared test server, checking both what the views
 * show and what the server stored. Each test creates orders through order(), moves them between
 * states with server.setOrderStatus, then works the UI and reads the result back with status() or
 * server.order(). detail() opens the detail as a push would and waits for it to load, and menu()
 * plus click() work its action sheet. startedForResult and returnResult share the static request
 * field, so a child's result must be returned before another child is started. Each test uses its
 * own mobile number, so its orders never mix with another test's.
 */
package me.cytafen.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.time.Duration;
import java.util.Arrays;

import me.cytafen.customer.api.OrderApi;
import me.cytafen.customer.bean.Order;
import me.cytafen.customer.bean.User;
import me.cytafen.customer.http.HttpCallback;
import me.cytafen.customer.ui.activity.AfterSaleActivity;
import me.cytafen.customer.ui.activity.CancelOrderActivity;
import me.cytafen.customer.ui.activity.EvaluateOrderActivity;
import me.cytafen.customer.ui.activity.LoginActivity;
import me.cytafen.customer.ui.activity.MainActivity;
import me.cytafen.customer.ui.activity.OrderDetailActivity;
import me.cytafen.customer.ui.activity.PaySuccessActivity;
import me.cytafen.customer.ui.activity.WebWithMenuActivity;
import me.cytafen.customer.ui.adapter.CommonOrderListAdapter;
import me.cytafen.customer.ui.fragment.CommonOrderFragment;
import me.cytafen.customer.util.UserPrefs;
import me.cytafen.customer.wxapi.WXPayEntryActivity;
import com.google.gson.Gson;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.WXAppStandIn;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** Order list, detail, pay, cancel, confirm receipt, evaluate and after-sale. */
public class OrderTest extends AppTestBase {

    /** Creates an order of one 赣南脐橙 (¥29.9 + ¥8 freight) for the mobile, logged in; returns its number. */
    private static String order(String mobile) {
        // Logging in first gives the user_id the order is filed under, and it makes the later list
        // and detail requests authenticated as this mobile.
        User user = login(mobile);
        // A one-element array lets the anonymous callback set a flag that the waitFor lambda
        // reads, since captured locals must be effectively final.
        final boolean[] done = {false};
        new OrderApi().addOrder(RuntimeEnvironment.getApplication(), user.getUser_id(), "2*1", 0, "", 0, "", 0, "",
                "山东烟台芝罘区幸福路1号", "13900004000", "张三", "", "", "", new HttpCallback() {
                    public void onSuccess(Object data) { done[0] = true; }
                    // A refusal or an error raises an AssertionError instead of leaving done
                    // false, so a rejected order does not simply sit out the wait.
                    public void onError(String msg) { throw new AssertionError(msg); }
                    public void onMessage(String code, String msg) { throw new AssertionError(msg); }
                });
        // The order number is read from the server record, not from the callback's data, so the
        // callback must have finished before the lookup.
        waitFor(() -> done[0]);
        // latestOrder is keyed by mobile, so callers get the number of the order they just
        // created, and successive calls return numbers in creation order.
        return server.latestOrder(mobile).get("order_sn").getAsString();
    }

    /**
     * Reads the status from the server's record and not from the screen, so tests can check that a
     * UI action really reached the server.
     */
    private static String status(String sn) {
        return server.order(sn).get("status").getAsString();
    }

    /** The order detail as a push opens it: "extra_data" with the order number; waits for it to show. */
    private static ActivityController<OrderDetailActivity> detail(String sn) {
        ActivityController<OrderDetailActivity> c =
                Robolectric.buildActivity(OrderDetailActivity.class, detailIntent(sn)).setup();
        final Activity a = c.get();
        // The order number label reads "订单号：" followed by sn only once the detail request has
        // answered and rendered, so later assertions see loaded data.
        waitFor(() -> text(a, R.id.order_detail_conetnt_tv_order_sn).equals("订单号：" + sn));
        return c;
    }

    /**
     * This is the same intent shape that detail() builds and that the tests pass to newIntent, so
     * all three load an order the same way.
     */
    private static Intent detailIntent(String sn) {
        Bundle bundle = new Bundle();
        bundle.putString("order_sn", sn);
        return new Intent(RuntimeEnvironment.getApplication(), OrderDetailActivity.class).putExtra("extra_data", bundle);
    }

    /**
     * An exact comparison with the status label, polled because a refresh or a returned result
     * updates the screen asynchronously.
     */
    private static void waitStatus(final Activity a, final String shown) {
        waitFor(() -> text(a, R.id.order_detail_conetnt_tv_order_status).equals(shown));
    }

    /** Taps the top bar's menu button; returns the action sheet. */
    private static View menu(Activity a) {
        ((ViewGroup) a.findViewById(R.id.order_detail_top)).getChildAt(1).performClick();
        // Child 1 of the top bar is taken as the menu button. The latest dialog is the action
        // sheet that this tap opened, and its decor view is what find and allText search.
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /**
     * Idling the main looper runs whatever the click posted, such as the sheet's dismissal or a
     * started activity, before the caller checks the outcome.
     */
    private static void click(View root, String label) {
        find(root, label).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first search that returns the first TextView whose whole text equals label. It returns
     * null when nothing matches, so click() then throws a NullPointerException rather than passing
     * quietly.
     */
    private static View find(View v, String label) {
        if (v instanceof TextView && label.equals(((TextView) v).getText().toString())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), label);
                if (f != null) return f;
            }
        }
        return null;
    }

    /**
     * isShown is false if any ancestor is hidden, so a visible child inside a gone layout counts
     * as not shown.
     */
    private static boolean shown(Activity a, int id) {
        return a.findViewById(id).isShown();
    }

    /**
     * Set by startedForResult and read by returnResult. The evaluate test also reads its extras.
     * Holding a single value means only one child screen can be pending at a time.
     */
    private static Intent request;

    /** The activity started for a result from this activity, built and set up. */
    private static <T extends Activity> T startedForResult(Activity from, Class<T> type) {
        // Taking the next started-for-result entry consumes it, and the class-name check fails
        // fast if the tap opened a different screen.
        request = shadowOf(from).getNextStartedActivityForResult().intent;
        assertEquals(type.getName(), request.getComponent().getClassName());
        // setup() takes the child through create, start and resume, so its views exist before the
        // test touches them.
        return Robolectric.buildActivity(type, request).setup().get();
    }

    /** Hands the finished screen's result back to the detail, as the system does. */
    private static void returnResult(Activity detail, Activity finished) {
        ShadowActivity s = shadowOf(finished);
        // receiveResult is given the original request intent so the detail's onActivityResult sees
        // the request it made, along with the code and data the child set before finishing.
        shadowOf(detail).receiveResult(request, s.getResultCode(), s.getResultIntent());
    }

    // ---- order list ----

    @Test
    public void orderListPagesTwentyAtATimeAndRefreshes() {
        // 21 orders is one more than a 20-row page, so the second page carries exactly one order.
        String mobile = "13800004001";
        for (int i = 0; i < 21; i++) {
            order(mobile);
        }
        // The server refuses the first page (a stale secret): its message, and a retry that loads it.
        UserPrefs.saveEncryptPwd(RuntimeEnvironment.getApplication(), "stale");
        // The stale secret is saved before MainActivity is built, so the very first list request
        // is the one the server refuses.
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        final RecyclerView list = orderTab(main);
        waitFor(() -> "密钥错误".equals(toast()));
        // The retry button sits in the error view two levels above the list, not inside the list
        // itself.
        final View retry = ((View) list.getParent().getParent()).findViewById(R.id.net_eroor_btn);
        assertTrue(retry.isShown());
        // Logging in again restores a valid secret, so the retry's request succeeds.
        login(mobile);
        retry.performClick();
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 20 && list.getChildCount() > 0);
        // Newest orders come first. The total is 29.9 for the product plus 8 freight, giving
        // ¥37.9.
        assertTrue(allText(list.getChildAt(0)).contains("待付款\n赣南脐橙\nx1\n¥29.9\n收货人：张三  13900004000\n合计：\n¥37.9\n去支付"));

        // Stopping at the bottom twice before the next page arrives asks for it once.
        list.scrollToPosition(19);
        // Idling for 100 ms lets the jump to row 19 lay out before the scroll gestures, so each
        // stop lands at the bottom.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Each small scroll followed by a stop fires the scroll listener again while the second
        // page is still in flight.
        for (int i = 0; i < 2; i++) {
            list.smoothScrollBy(0, -10);
            list.stopScroll();
        }
        waitFor(() -> list.getAdapter().getItemCount() == 21);
        // Settling and checking again catches a duplicate request: a second fetch of page two
        // would append the 21st order again and make 22.
        settle();
        assertEquals(21, list.getAdapter().getItemCount());
        // A page under 20 ends paging: a new order is not fetched by scrolling again.
        final String newest = order(mobile);
        scrollTo(list, list.getAdapter().getItemCount() - 1);
        settle();
        // The count stays 21 because the last page held 1 row, fewer than 20, so reaching the end
        // fetches nothing more.
        assertEquals(21, list.getAdapter().getItemCount());

        // Pull to refresh (its listener; the spinner's animation does not run under Robolectric)
        // starts from the first page again, the new order on top.
        scrollTo(list, 0);
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            // Every CommonOrderFragment the manager holds receives onRefresh, which is the
            // listener the swipe gesture would call.
            if (f instanceof CommonOrderFragment) ((CommonOrderFragment) f).onRefresh();
        }
        // The count drops back to 20, showing that the refresh replaces the list with the first
        // page instead of appending to it.
        waitFor(() -> list.getAdapter().getItemCount() == 20 && list.getChildCount() > 0
                && allText(list.getChildAt(0)).contains(newest));

        // A next page that fails, then the retry: the first page again, not the failed one.
        System.setProperty("shop.api.url", server.baseUrl().replace("api.php", "none.php"));
        scrollTo(list, list.getAdapter().getItemCount() - 1);
        waitFor(retry::isShown);
        // The URL is restored before the retry, so the retry's own request succeeds.
        System.setProperty("shop.api.url", server.baseUrl());
        retry.performClick();
        waitFor(list::isShown);
        // 20 and not 40 or 21 shows that the retry reloads the first page instead of re-asking for
        // the page that failed.
        assertEquals(20, list.getAdapter().getItemCount());
    }

    /** A reused row of an order without delivery info shows no receiver of the last order. */
    @Test
    public void reusedOrderRowWithoutDeliveryInfoShowsNoReceiver() {
        Gson gson = new Gson();
        Context app = RuntimeEnvironment.getApplication();
        // The adapter is built directly with two Gson-parsed orders; the second has no
        // delivery_info at all.
        RecyclerView.Adapter adapter = new CommonOrderListAdapter(app, Arrays.asList(
                gson.fromJson("{status:'paid',delivery_info:{contact:'张三',phone:'13900004000'}}", Order.class),
                gson.fromJson("{status:'paid'}", Order.class)));
        // Binding one holder twice reproduces recycling: the second bind must clear the receiver
        // text the first bind set.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(new FrameLayout(app), 0);
        adapter.bindViewHolder(holder, 0);
        assertEquals("收货人：张三  13900004000", text(holder.itemView, R.id.order_list_item_delivery_info));
        adapter.bindViewHolder(holder, 1);
        assertEquals("", text(holder.itemView, R.id.order_list_item_delivery_info));
    }

    private static RecyclerView orderTab(MainActivity main) {
        // Clicking the order tab and idling attaches the order fragment before the list is looked
        // up by id.
        main.findViewById(R.id.main_layout_order).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return (RecyclerView) main.findViewById(R.id.order_recyclerview);
    }

    private static void scrollTo(RecyclerView list, int position) {
        list.smoothScrollToPosition(position);
        // `&&` binds tighter than `||`, so the loop runs at least once (i == 0) and then advances
        // 16 ms frames until the list is idle, for at most 200 frames.
        for (int i = 0; i < 200 && list.getScrollState() != RecyclerView.SCROLL_STATE_IDLE || i == 0; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
    }

    @Test
    public void orderTabAsksToLogInThenShowsTheUsersOrdersOrNone() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        final MainActivity main = c.get();
        main.findViewById(R.id.main_layout_order).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // With no saved user, the order tab shows the not-logged-in view instead of a list.
        assertEquals("您还没有登录,登录查看订单", text(main, R.id.not_login_tv));
        main.findViewById(R.id.not_login_btn).performClick();
        Intent started = nextStarted();
        assertEquals(LoginActivity.class.getName(), started.getComponent().getClassName());
        // The flag tells LoginActivity to return to the order tab once login completes.
        assertEquals(LoginActivity.ORDER_WITH_LOGIN, started.getIntExtra("intent_login_flag", 0));

        // The login finishes as LoginActivity does for the order tab: back to tab 1, user_logined.
        login("13800004002");
        c.newIntent(new Intent(main, MainActivity.class).putExtra("item_position", 1)
                .putExtra("com.xgshuo.intent.main.extra", "user_logined"));
        // The empty view is polled for existence because it appears only after the user's order
        // request has answered.
        waitFor(() -> main.findViewById(R.id.data_empty_textview) != null);
        assertEquals("您近期还没有订单", text(main, R.id.data_empty_textview));
        assertTrue(shown(main, R.id.data_empty_textview));
        assertFalse(shown(main, R.id.not_login_tv));

        // A first order paid: the list reloads and shows it instead of the empty view.
        String sn = order("13800004002");
        // Creating the order alone does not refresh the tab; the "order_pay" local broadcast is
        // what makes the list reload.
        LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent("order_pay"));
        final RecyclerView list = (RecyclerView) main.findViewById(R.id.order_recyclerview);
        // Exactly one row, because this mobile has only the order just created.
        waitFor(() -> list.getChildCount() == 1);
        assertTrue(allText(list.getChildAt(0)).contains(sn));
        assertTrue(list.isShown());
        assertFalse(shown(main, R.id.data_empty_textview));
    }

    // ---- order detail ----

    @Test
    public void orderDetailShowsStatusReceiverProductsAmountsAndExpress() {
        String sn = order("13800004003");
        // In delivery the list row hides its action button (checked below), while the detail
        // offers confirm receipt.
        server.setOrderStatus(sn, "delivery");
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        final RecyclerView list = orderTab(main);
        waitFor(() -> list.getAdapter() != null && list.getChildCount() == 1);
        assertFalse(list.getChildAt(0).findViewById(R.id.order_list_item_btn).isShown());
        // Tapping the row starts the detail with an intent built by the list. The test runs that
        // same intent, so the order number reaches the detail the way a real tap would pass it.
        list.getChildAt(0).performClick();
        Intent started = nextStarted();
        assertEquals(OrderDetailActivity.class.getName(), started.getComponent().getClassName());
        final Activity a = Robolectric.buildActivity(OrderDetailActivity.class, started).setup().get();
        waitStatus(a, "待收货");

        assertEquals("收件人：张三", text(a, R.id.order_detail_content_tv_user_name));
        assertEquals("13900004000", text(a, R.id.order_detail_conetnt_tv_user_phone));
        assertEquals("山东烟台芝罘区幸福路1号", text(a, R.id.order_detail_content_tv_address));
        assertEquals("赣南脐橙\nx1\n¥29.9\n", allText(a.findViewById(R.id.order_detail_content_tablelayout)));
        assertEquals("¥29.9", text(a, R.id.order_detail_content_tv_original_money));
        // Freight is shown with one decimal; 29.9 plus 8.0 gives the ¥37.9 paid amount.
        assertEquals("¥8.0", text(a, R.id.order_detail_content_tv_delivery_fee));
        assertEquals("实付金额", text(a, R.id.order_detail_content_tv_pay_money_hint));
        assertEquals("¥37.9", text(a, R.id.order_detail_content_tv_pay_money));
        // The order was placed without a coupon, so the coupon row stays hidden.
        assertFalse(shown(a, R.id.order_detail_content_layout_coupon));
        assertEquals("确认收货", text(a, R.id.order_detail_btn_deal_order));

        // The express number is assigned by the server when the order moves to delivery, so it is
        // read back from the record.
        String expressSn = server.order(sn).getAsJsonObject("express_info").get("express_sn").getAsString();
        assertEquals("顺丰速运", text(a, R.id.order_detail_content_tv_express_name));
        assertEquals(expressSn, text(a, R.id.order_detail_content_tv_express_sn));
        a.findViewById(R.id.order_detail_content_tv_express_sn).performClick();
        Intent web = nextStarted();
        assertEquals(WebWithMenuActivity.class.getName(), web.getComponent().getClassName());
        // Tapping the express number opens a web page whose URL ends with postid= and that number.
        assertTrue(web.getBundleExtra("extra_data").getString("url").endsWith("postid=" + expressSn));
    }

    @Test
    public void detailButtonAndMenuFollowTheStatusAndANewIntentLoadsItsOrder() {
        // Two orders for the same mobile; the earlier one is loaded later through newIntent.
        String other = order("13800004004");
        String sn = order("13800004004");
        ActivityController<OrderDetailActivity> c = detail(sn);
        OrderDetailActivity a = c.get();
        // Each row holds the server status, the status label shown, the action button text (""
        // meaning the button bar is hidden) and the menu entries expected.
        String[][] cases = {
                {"not_paying", "待付款", "去支付", "取消订单"},
                {"paid", "待发货", "", "取消订单 发起售后"},
                {"delivery", "待收货", "确认收货", "发起售后"},
                {"finished", "已完成", "去评价", "发起售后"},
                {"canceled", "已取消", "", ""},
                {"after_sale", "售后中", "", ""}};
        for (String[] k : cases) {
            server.setOrderStatus(sn, k[0]);
            // The status is changed on the server only, so the detail must be refreshed from its
            // menu to pick it up.
            click(menu(a), "刷新订单");
            // The refresh ends before the next status is set, so no older answer lands later.
            waitFor(() -> !((SwipeRefreshLayout) a.findViewById(R.id.order_detail_conetnt_refresh_layout)).isRefreshing());
            waitStatus(a, k[1]);
            // The server status is used as the assertion message so a failure names the case.
            assertEquals(k[0], !k[2].isEmpty(), shown(a, R.id.order_detail_btn_layout));
            if (!k[2].isEmpty()) assertEquals(k[2], text(a, R.id.order_detail_btn_deal_order));
            String sheet = allText(menu(a));
            assertEquals(k[0], k[3].contains("取消订单"), sheet.contains("取消订单"));
            assertEquals(k[0], k[3].contains("发起售后"), sheet.contains("发起售后"));
            // Closing the sheet with its cancel entry keeps getLatestDialog pointed at a fresh
            // sheet on the next menu() call.
            click(menu(a), "取消");
        }

        // newIntent on the live activity must load the other order, replacing what the screen
        // shows.
        c.newIntent(detailIntent(other));
        waitFor(() -> text(a, R.id.order_detail_conetnt_tv_order_sn).equals("订单号：" + other));
        waitStatus(a, "待付款");
        // An unpaid order labels its amount as payable ("应付金额"), where a paid one shows "实付金额".
        assertEquals("应付金额", text(a, R.id.order_detail_content_tv_pay_money_hint));
        assertFalse(shown(a, R.id.order_detail_content_express_layout));
        a.findViewById(R.id.order_detail_btn_deal_order).performClick();
        Intent pay = nextStarted();
        assertEquals(WXPayEntryActivity.class.getName(), pay.getComponent().getClassName());
        // The pay screen receives the Order as a Serializable extra, not just its number.
        assertEquals(other, ((Order) pay.getSerializableExtra("order")).getOrder_sn());
    }

    @Test
    public void unknownOrderShowsTheServersMessageRetryViewAndAMenu() {
        // Logging in makes the request reach the server's order lookup, so the toast carries the
        // server's not-found message.
        login("13800004012");
        OrderDetailActivity a = Robolectric.buildActivity(OrderDetailActivity.class, detailIntent("nope")).setup().get();
        waitFor(() -> a.findViewById(R.id.net_eroor_btn) != null && shown(a, R.id.net_eroor_btn));
        assertEquals("订单不存在", toast());
        String sheet = allText(menu(a));
        // The failed detail still offers a menu, but without order actions such as cancel.
        assertTrue(sheet, sheet.contains("联系我们") && !sheet.contains("取消订单"));
    }

    // ---- pay an unpaid order ----

    @Test
    public void unpaidOrderIsPaidFromTheOrderList() {
        String sn = order("13800004005");
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        final RecyclerView list = orderTab(main);
        waitFor(() -> list.getAdapter() != null && list.getChildCount() == 1);
        View payButton = list.getChildAt(0).findViewById(R.id.order_list_item_btn);
        assertTrue(payButton.isShown());
        payButton.performClick();
        Intent started = nextStarted();
        // The list's pay button marks the payment as a second attempt on an existing order with
        // the "second_pay" flag.
        assertEquals("second_pay", started.getStringExtra("flag"));
        ActivityController<WXPayEntryActivity> c = Robolectric.buildActivity(WXPayEntryActivity.class, started).setup();
        WXPayEntryActivity pay = c.get();
        assertEquals("¥37.9", text(pay, R.id.pay_order_tv_pay_money));
        assertEquals("张三", text(pay, R.id.pay_order_tv_contact));

        // The payment app answers unpaid: the order stays unpaid.
        pay.findViewById(R.id.pay_order_btn_pay).performClick();
        // WXAppStandIn records each request the pay screen sends; by default it answers unpaid,
        // and the answer comes back as the next started intent.
        waitFor(() -> WXAppStandIn.lastRequest() != null);
        // Delivering that intent through newIntent hands the payment answer to WXPayEntryActivity
        // as the payment app would.
        c.newIntent(nextStarted());
        assertEquals("支付未完成", toast());
        assertEquals("not_paying", status(sn));

        WXAppStandIn.setPayAnswer(true);
        pay.findViewById(R.id.pay_order_btn_pay).performClick();
        // The previous request is kept so the wait detects the second payment request, not the
        // first.
        final Object first = WXAppStandIn.lastRequest();
        waitFor(() -> WXAppStandIn.lastRequest() != first);
        c.newIntent(nextStarted());
        Intent success = nextStarted();
        assertEquals(PaySuccessActivity.class.getName(), success.getComponent().getClassName());
        assertEquals(sn, ((Order) success.getSerializableExtra("order")).getOrder_sn());
        // On success the pay screen starts the success screen with the Order and finishes itself.
        assertTrue(pay.isFinishing());
        // The payment service reports the payment to the server.
        server.payNotify(((PayReq) WXAppStandIn.lastRequest()).prepayId);
        // The status reads paid here, after the server received the payment notification with that
        // request's prepayId.
        assertEquals("paid", status(sn));
    }

    // ---- cancel ----

    @Test
    public void orderIsCancelledWithAReasonFromTheDetailMenu() {
        String sn = order("13800004006");
        // A paid order can still be cancelled, and the refund goes back the way it was paid.
        server.setOrderStatus(sn, "paid");
        OrderDetailActivity a = detail(sn).get();
        click(menu(a), "取消订单");
        CancelOrderActivity cancel = startedForResult(a, CancelOrderActivity.class);
        assertEquals(sn, text(cancel, R.id.apply_refound_tv_order_sn));
        assertEquals("¥37.9", text(cancel, R.id.apply_refound_tv_money));
        assertEquals("原路退回", text(cancel, R.id.apply_refound_tv_way));

        View submit = cancel.findViewById(R.id.apply_refound_btn_submit);
        submit.performClick();
        // Submitting with no reason is stopped locally with a toast, and nothing is sent.
        assertEquals("请选择取消原因", toast());
        cancel.findViewById(R.id.apply_refound_layout_reason_other).performClick();
        submit.performClick();
        // Choosing "other" requires typed text, so an empty box is rejected locally as well.
        assertEquals("输入内容不能为空", toast());
        cancel.findViewById(R.id.apply_refound_layout_reason_second).performClick();
        submit.performClick();
        waitFor(cancel::isFinishing);
        assertEquals("canceled", status(sn));
        // A preset reason is stored as its label text in why_cancel.
        assertEquals("后悔了,不想要了", server.order(sn).get("why_cancel").getAsString());
        // The detail learns of the cancellation only through the returned result, which triggers
        // its reload to the cancelled label.
        returnResult(a, cancel);
        waitStatus(a, "已取消");
    }

    @Test
    public void typedReasonIsSentOnceWhenResubmittedAfterARejection() {
        String sn = order("13800004007");
        OrderDetailActivity a = detail(sn).get();
        click(menu(a), "取消订单");
        CancelOrderActivity cancel = startedForResult(a, CancelOrderActivity.class);
        cancel.findViewById(R.id.apply_refound_layout_reason_other).performClick();
        ((EditText) cancel.findViewById(R.id.apply_refound_et_other_content)).setText("地址填错了");
        // Moving the order to delivery on the server makes the cancel request fail there.
        server.setOrderStatus(sn, "delivery");
        View submit = cancel.findViewById(R.id.apply_refound_btn_submit);
        submit.performClick();
        // Polled until the progress dialog closes, so the refused request has finished before the
        // screen is checked.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertFalse(cancel.isFinishing());
        server.setOrderStatus(sn, "not_paying");
        submit.performClick();
        waitFor(cancel::isFinishing);
        // The stored reason is exactly the typed text, not doubled by the earlier failed submit.
        assertEquals("地址填错了", server.order(sn).get("why_cancel").getAsString());
    }

    // ---- confirm receipt ----

    @Test
    public void deliveredOrderIsConfirmedReceived() {
        String sn = order("13800004008");
        server.setOrderStatus(sn, "delivery");
        OrderDetailActivity a = detail(sn).get();
        a.findViewById(R.id.order_detail_btn_deal_order).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(allText(dialog.getWindow().getDecorView()).contains("您确认已收到货了吗？"));
        // button1 is the dialog's positive button; only after it is tapped is the receipt
        // confirmation sent.
        dialog.findViewById(android.R.id.button1).performClick();
        waitStatus(a, "已完成");
        assertEquals("确认收货成功", toast());
        assertEquals("finished", status(sn));
        assertEquals("去评价", text(a, R.id.order_detail_btn_deal_order));
    }

    // ---- evaluate ----

    @Test
    public void finishedOrderIsEvaluatedAndTheDetailShowsTheComment() {
        String sn = order("13800004009");
        server.setOrderStatus(sn, "finished");
        OrderDetailActivity a = detail(sn).get();
        // The comment block is hidden until the order has a comment.
        assertFalse(shown(a, R.id.order_detail_content_layout_comment));
        a.findViewById(R.id.order_detail_btn_deal_order).performClick();
        EvaluateOrderActivity evaluate = startedForResult(a, EvaluateOrderActivity.class);
        // The evaluate screen is told which order it rates through the "order_sn" extra of the
        // shared request.
        assertEquals(sn, request.getStringExtra("order_sn"));

        View submit = evaluate.findViewById(R.id.evaluate_order__btn_submit);
        submit.performClick();
        // With no star chosen, submit is stopped by a toast.
        assertEquals("订单评价还没有选择哦！", toast());
        evaluate.findViewById(R.id.evaluate_order__img_star_four).performClick();
        ((EditText) evaluate.findViewById(R.id.evaluate_order_edittext)).setText("很甜，下次还买");
        submit.performClick();
        waitFor(evaluate::isFinishing);
        // Result code 200 is what the evaluate screen sets on success, and returnResult passes it
        // on to the detail.
        assertEquals(200, shadowOf(evaluate).getResultCode());
        assertEquals(4, server.order(sn).getAsJsonObject("comment").get("star").getAsInt());

        returnResult(a, evaluate);
        waitFor(() -> shown(a, R.id.order_detail_content_layout_comment));
        assertEquals("很甜，下次还买", text(a, R.id.order_detail_conetnt_tv_comment_content));
        // Once an order is commented, the detail hides its action button bar.
        assertFalse(shown(a, R.id.order_detail_btn_layout));
        int[] stars = {R.id.order_detail_content_img_star_one, R.id.order_detail_content_img_star_two,
                R.id.order_detail_content_img_star_three, R.id.order_detail_content_img_star_four,
                R.id.order_detail_content_img_star_five};
        // Stars one to four must carry the checked drawable and star five must not, matching the
        // four stars chosen.
        for (int i = 0; i < 5; i++) {
            int res = shadowOf(((ImageView) a.findViewById(stars[i])).getBackground()).getCreatedFromResId();
            assertEquals("star " + (i + 1), i < 4, res == R.mipmap.ic_order_detail_comment_rating_checked);
        }
    }

    // ---- after-sale ----

    @Test
    public void refundAfterSaleNotAbovePaidAmount() {
        String sn = order("13800004010");
        server.setOrderStatus(sn, "delivery");
        OrderDetailActivity a = detail(sn).get();
        click(menu(a), "发起售后");
        AfterSaleActivity sale = startedForResult(a, AfterSaleActivity.class);
        EditText money = (EditText) sale.findViewById(R.id.after_sale_refund_et_money);
        // The hint quotes the paid amount, here 29.9 + 8 = 37.9.
        assertEquals("请输入退款金额(不大于支付金额¥37.9)", money.getHint().toString());

        View submit = sale.findViewById(R.id.after_sale_btn_submit);
        submit.performClick();
        // Nothing chosen yet: the form asks which kind of after-sale to request.
        assertEquals("请选择申请售后内容", toast());
        sale.findViewById(R.id.after_sale_refund).performClick();
        // Choosing refund reveals the amount field.
        assertTrue(money.isShown());
        submit.performClick();
        assertEquals("请输入退款金额", toast());
        money.setText("37.91");
        submit.performClick();
        // 37.91 is one cent over the paid 37.9 and is rejected before sending.
        assertEquals("退款金额不能大于实际支付金额", toast());
        // A lone "." is treated the same as an empty amount.
        money.setText(".");
        submit.performClick();
        assertEquals("请输入退款金额", toast());
        money.setText("37.9");
        // A cancelled order makes the server refuse, so the toast comes from the response and is
        // polled for.
        server.setOrderStatus(sn, "canceled");
        submit.performClick();
        waitFor(() -> "订单不能申请售后".equals(toast()));
        assertFalse(sale.isFinishing());
        server.setOrderStatus(sn, "delivery");
        submit.performClick();
        waitFor(sale::isFinishing);
        assertEquals("after_sale", status(sn));
        // The refund is stored in cents (37.9 × 100 = 3790). The regex drops create_time and
        // everything after it, so only the leading fields are compared.
        assertEquals("{\"refund_money\":3790,\"is_refund\":\"yes\"", server.order(sn).get("after_sale").toString().replaceAll(",\"create_time.*", ""));
        returnResult(a, sale);
        waitStatus(a, "售后中");
    }

    @Test
    public void exchangeAfterSaleSendsNoAmount() {
        String sn = order("13800004011");
        server.setOrderStatus(sn, "finished");
        OrderDetailActivity a = detail(sn).get();
        click(menu(a), "发起售后");
        AfterSaleActivity sale = startedForResult(a, AfterSaleActivity.class);
        sale.findViewById(R.id.after_sale_refund).performClick();
        // Switching from refund to exchange hides the amount field again, and no amount is sent.
        sale.findViewById(R.id.after_sale_change_product).performClick();
        assertFalse(sale.findViewById(R.id.after_sale_refund_et_money).isShown());
        sale.findViewById(R.id.after_sale_btn_submit).performClick();
        waitFor(sale::isFinishing);
        assertEquals("after_sale", status(sn));
        assertEquals("no", server.order(sn).getAsJsonObject("after_sale").get("is_refund").getAsString());
    }
}
