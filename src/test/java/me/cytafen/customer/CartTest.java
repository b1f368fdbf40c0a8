package me.cytafen.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.WXAppStandIn;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import me.cytafen.customer.api.UserApi;
import me.cytafen.customer.bean.Coupon;
import me.cytafen.customer.bean.Order;
import me.cytafen.customer.bean.Product;
import me.cytafen.customer.bean.ReceiverInfo;
import me.cytafen.customer.http.HttpCallback;
import me.cytafen.customer.ui.activity.MainActivity;
import me.cytafen.customer.ui.activity.PaySuccessActivity;
import me.cytafen.customer.ui.activity.SelectCouponActivity;
import me.cytafen.customer.ui.adapter.CartListAdapter;
import me.cytafen.customer.ui.adapter.CouponAdapter;
import me.cytafen.customer.ui.adapter.ProductAdapter;
import me.cytafen.customer.util.CartManager;
import me.cytafen.customer.util.UserPrefs;
import me.cytafen.customer.wxapi.WXPayEntryActivity;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The cart, checkout and pay, picking a coupon, then the cart's rules. */
public class CartTest extends AppTestBase {

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Puts num units of a product as the detail screen would; the cached fields may be stale. */
    private static void put(String json, int num) {
        // One addProduct call per unit, so num sets the quantity and the JSON's fields become the
        // cart's cached copy.
        Product p = new Gson().fromJson(json, Product.class);
        for (int i = 0; i < num; i++) {
            CartManager.getInstance(app()).addProduct(p);
        }
    }

    // As the detail screen put them, with prices since changed on the server.
    private static final String APPLE = "{product_id:'1',product_name:'红富士苹果',product_title:'烟台红富士',"
            + "price:100,pic:'pics/apple.png'}";
    /**
     * The cached price of 100 is deliberately stale; the cart must show the server's ¥15.9, seen
     * in the totals of the later tests.
     */
    private static final String BANANA = "{product_id:'3',product_name:'海南香蕉',product_title:'海南香蕉 自然熟',"
            + "price:100,pic:'pics/banana.png'}";

    /** MainActivity on its cart tab, its rows laid out. */
    private static Activity openCart(int rows) {
        // setup() brings the activity to resumed, so the tab click goes to a live fragment.
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.main_layout_shopping_cart).performClick();
        waitRows(main, rows);
        return main;
    }

    private static RecyclerView rv(Activity main) {
        return (RecyclerView) main.findViewById(R.id.shopping_cart_recyclerview);
    }

    private static void waitRows(final Activity main, final int rows) {
        // The count must match both the adapter and the laid-out children, so row() can find a
        // view holder for every position; the progress wheel being GONE means the refresh has
        // finished.
        waitFor(() -> main.findViewById(R.id.shopping_fragment_progress_wheel).getVisibility() == View.GONE
                && rv(main).getAdapter() != null && rv(main).getAdapter().getItemCount() == rows
                && rv(main).getChildCount() == rows);
    }

    private static View row(Activity main, int position) {
        // findViewHolderForAdapterPosition returns null for a position that is not laid out, which
        // makes this throw; waitRows comes first for that reason.
        return rv(main).findViewHolderForAdapterPosition(position).itemView;
    }

    private static String totals(Activity main) {
        // Joins goods total, freight and amount due with spaces, so one assertion checks all three
        // after each change.
        return text(main, R.id.shopping_cart_tv_product_price) + " " + text(main, R.id.shopping_cart_tv_delivery_fee)
                + " " + text(main, R.id.shopping_cart_tv_price);
    }

    private static void saveReceiver() {
        // The stored receiver is what the pay screen shows: the contact, and province, city,
        // district and detail address run together, as the checkout test asserts.
        ReceiverInfo info = new Gson().fromJson("{province:{province_id:1,province_name:'山东省'},"
                + "city:{city_id:11,city_name:'烟台市'},district:{district_id:111,district_name:'芝罘区'},"
                + "contact:'王芳',phone:'13912345678',send_contact:'示例商店',detailAddress:'海港路1号'}", ReceiverInfo.class);
        UserPrefs.saveReceiverInfo(app(), info);
    }

    /** Submits the cart; the preview opens the confirm-and-pay screen, built here from its intent. */
    private static ActivityController<WXPayEntryActivity> checkout(Activity main) {
        main.findViewById(R.id.shopping_cart_btn_submit).performClick();
        // A one-element array, because the lambda may only capture effectively final locals.
        // nextStarted() removes the intent from Robolectric's queue, so each started activity is
        // taken once.
        final Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = nextStarted()) != null);
        assertEquals(WXPayEntryActivity.class.getName(), started[0].getComponent().getClassName());
        // The flag marks a pay screen opened from the cart, not from an existing order.
        assertEquals("shopping_cart", started[0].getStringExtra("flag"));
        // Robolectric records started activities without creating them, so the pay screen is built
        // here from the app's own intent.
        return Robolectric.buildActivity(WXPayEntryActivity.class, started[0]).setup();
    }

    /** Taps the pay button and returns the WeChat stand-in's answer to the pay screen. */
    private static Intent payAnswer(Activity pay) {
        pay.findViewById(R.id.pay_order_btn_pay).performClick();
        final Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = nextStarted()) != null);
        assertEquals(WXPayEntryActivity.class.getName(), started[0].getComponent().getClassName());
        return started[0];
    }

    @Test
    public void cartRefreshesFromServerAndFollowsPlusMinusAndRemoval() {
        login("13800360601");
        put(APPLE, 2);
        put(BANANA, 1);
        // A third product, "5", that the server reports out of stock; the cart is expected to drop
        // it, so only two rows are awaited.
        put("{product_id:'5',product_name:'新疆哈密瓜',product_title:'新疆哈密瓜',price:100}", 1);
        Activity main = openCart(2);

        // The melon is out of stock and leaves; the apple's price and freight are the server's.
        assertFalse(CartManager.getInstance(app()).getProductMap().containsKey("5"));
        assertEquals("烟台红富士", text(row(main, 0), R.id.shopping_cart_list_item_tv_name));
        assertEquals("¥39.9/箱", text(row(main, 0), R.id.shopping_cart_list_item_tv_price));
        assertEquals("2", text(row(main, 0), R.id.shopping_cart_list_item_tv_product_count));
        // Goods 2 × ¥39.9 apples + ¥15.9 banana = ¥95.70. Freight is ¥10 apple + ¥6 banana =
        // ¥16.00, charged once per product line rather than per unit, for a due of 111.70.
        assertEquals("商品：¥95.70 运费：¥16.00 111.70", totals(main));

        // A third apple ships it free.
        row(main, 0).findViewById(R.id.shopping_cart_list_item_btn_add).performClick();
        waitRows(main, 2);
        assertEquals("3", text(row(main, 0), R.id.shopping_cart_list_item_tv_product_count));
        // Three apples reach the free-freight limit of 3: goods 3 × 39.9 + 15.9 = 135.60, and
        // freight is only the banana's ¥6.00.
        assertEquals("商品：¥135.60 运费：¥6.00 141.60", totals(main));

        // The last banana goes only after the confirm dialog.
        row(main, 1).findViewById(R.id.shopping_cart_list_item_btn_reduce).performClick();
        // Minus on a quantity of one does not remove the line at once but opens a MaterialDialog,
        // checked to carry the removal question.
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertTrue(allText(dialog.getWindow().getDecorView()).contains("确认把该果品移除购物车吗？"));
        // The banana's line is still there until the positive button is pressed.
        assertEquals(2, rv(main).getAdapter().getItemCount());
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        waitRows(main, 1);
        // Only 3 apples remain: 119.70 with freight waived.
        assertEquals("商品：¥119.70 运费：¥0.00 119.70", totals(main));

        row(main, 0).findViewById(R.id.shopping_cart_list_item_btn_reduce).performClick();
        waitRows(main, 1);
        assertEquals("2", text(row(main, 0), R.id.shopping_cart_list_item_tv_product_count));
        // At 2 apples the count is below the limit again, so the ¥10.00 freight returns: 79.80 +
        // 10.00 = 89.80.
        assertEquals("商品：¥79.80 运费：¥10.00 89.80", totals(main));

        // The row opens the tier popup.
        row(main, 0).performClick();
        // Tapping the row body opens a PopupWindow, not a new activity, so its content view is
        // read from the application's shadow.
        View pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        assertEquals("商品：红富士苹果", text(pop, R.id.pop_product_detail_tv_product_name));
        assertEquals("规格：5斤/箱", text(pop, R.id.pop_product_detail_size));
        // The popup shows the server's two tiers, 1–4 boxes at 39.9 and 5 or more at 35.9, the
        // same tiers the cart manager test below uses.
        assertEquals("1-4箱 39.9 ≥5箱 35.9", text(pop, R.id.pop_product_detail_price_more_price_range_one_unit)
                + " " + text(pop, R.id.pop_product_detail_price_more_price_range_one_price)
                + " " + text(pop, R.id.pop_product_detail_price_more_price_range_two_unit)
                + " " + text(pop, R.id.pop_product_detail_price_more_price_range_two_price));
        assertEquals("运费：¥10.0", text(pop, R.id.pop_product_detail_tv_delivery_fee));
        assertEquals("满3箱免运费", text(pop, R.id.pop_product_detail_free_delivery_fee_limit));
        // Opening the popup leaves the cart and its totals unchanged.
        assertEquals("商品：¥79.80 运费：¥10.00 89.80", totals(main));
    }

    @Test
    public void checkoutCreatesUnpaidOrderThenPaysWhenWeChatSaysPaid() {
        String mobile = "13800360701";
        login(mobile);
        saveReceiver();
        put(APPLE, 1);
        put(BANANA, 2);
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Opening the order tab first creates the order list, so the "order_pay" reload at the end
        // has a list to refresh; settle lets its first load finish.
        main.findViewById(R.id.main_layout_order).performClick();
        settle();
        main.findViewById(R.id.main_layout_shopping_cart).performClick();
        waitRows(main, 2);

        ActivityController<WXPayEntryActivity> controller = checkout(main);
        WXPayEntryActivity pay = controller.get();
        assertEquals("王芳", text(pay, R.id.pay_order_tv_contact));
        assertEquals("山东省烟台市芝罘区海港路1号", text(pay, R.id.pay_order_tv_address));
        // Goods 1 × 39.9 + 2 × 15.9 = 71.7. Freight 10 + 6 = 16.0, again per line, so the due is
        // 87.7.
        assertEquals("¥71.7", text(pay, R.id.pay_order_tv_goods_money));
        assertEquals("¥16.0", text(pay, R.id.pay_order_tv_freight));
        assertEquals("¥87.7", text(pay, R.id.pay_order_tv_pay_money));
        ((EditText) pay.findViewById(R.id.pay_order_et_remark)).setText("放门卫室");

        // Left unpaid by WeChat: the order exists with receiver and remark, and stays unpaid.
        controller.newIntent(payAnswer(pay));
        assertEquals("支付未完成", toast());
        JsonObject order = server.latestOrder(mobile);
        String sn = order.get("order_sn").getAsString();
        assertEquals("not_paying", order.get("status").getAsString());
        // The server keeps amounts in fen: 87.7 yuan is 8770.
        assertEquals(8770, order.get("real_pay_money").getAsLong());
        assertEquals("王芳", order.getAsJsonObject("delivery_info").get("contact").getAsString());
        assertEquals("山东省烟台市芝罘区海港路1号", order.getAsJsonObject("delivery_info").get("address").getAsString());
        assertEquals("放门卫室", order.get("remark").getAsString());
        // An unpaid order keeps the cart's contents, so the user can pay again.
        assertFalse(CartManager.getInstance(app()).isCartEmpty());

        // Paid: the payment service reports it, WeChat answers paid.
        WXAppStandIn.setPayAnswer(true);
        Intent answer = payAnswer(pay);
        // The server is told of payment for the prepay id the app sent to WeChat before the answer
        // is delivered, so the order is already paid when the pay screen handles the paid answer.
        server.payNotify(((PayReq) WXAppStandIn.lastRequest()).prepayId);
        controller.newIntent(answer);
        Intent success = nextStarted();
        assertEquals(PaySuccessActivity.class.getName(), success.getComponent().getClassName());
        // The success screen carries the same order number that was created unpaid, so paying
        // again does not create a second order.
        assertEquals(sn, ((Order) success.getSerializableExtra("order")).getOrder_sn());
        assertTrue(pay.isFinishing());
        assertTrue(CartManager.getInstance(app()).isCartEmpty());
        final View root = main.getWindow().getDecorView();
        // Paying empties the cart, and the cart tab shows its empty message.
        waitFor(() -> allText(root).contains("购物车还是空的"));
        // "order_pay" reloaded the order list, which shows the order paid.
        main.findViewById(R.id.main_layout_order).performClick();
        waitFor(() -> allText(root).contains("订单号：" + sn) && allText(root).contains("待发货"));
    }

    @Test
    public void pickedCouponLowersWhatIsShownAndCharged() {
        String mobile = "13800361701";
        // The user id is needed for exchanging coupons directly through UserApi.
        final String userId = login(mobile).getUser_id();
        for (String code : new String[]{"FRUIT5", "WELCOME10"}) {
            final boolean[] done = new boolean[1];
            new UserApi().exchangeCoupon(app(), userId, code, new HttpCallback() {
                @Override public void onSuccess(Object result) { done[0] = true; }
                // Any message or error fails the test. The AssertionError is thrown on the main
                // looper inside waitFor's idle and reaches the test unchanged.
                @Override public void onMessage(String c, String m) { throw new AssertionError(m); }
                @Override public void onError(String e) { throw new AssertionError(e); }
            });
            // The codes are exchanged one after the other, each awaited before the next request
            // starts.
            waitFor(() -> done[0]);
        }
        saveReceiver();
        put(BANANA, 1);
        ActivityController<WXPayEntryActivity> controller = checkout(openCart(1));
        WXPayEntryActivity pay = controller.get();
        // One banana: 15.9 goods + 6 freight = 21.9, before any coupon.
        assertEquals("¥21.9", text(pay, R.id.pay_order_tv_pay_money));

        pay.findViewById(R.id.pay_order_tv_coupon).performClick();
        Intent open = nextStarted();
        SelectCouponActivity select = Robolectric.buildActivity(SelectCouponActivity.class, open).setup().get();
        // WELCOME10 needs ¥50 of goods; this order has ¥15.9.
        assertEquals("可用优惠券(1)", text(select, R.id.select_coupon_tv_useable));
        assertEquals("不可用优惠券(1)", text(select, R.id.select_coupon_tv_unuseable));
        ListView usable = (ListView) select.findViewById(R.id.select_coupon_listview_useable);
        // Clicking the first usable row, FRUIT5's coupon, sets the screen's result, which is read
        // back from the shadow instead of being delivered.
        usable.performItemClick(usable.getAdapter().getView(0, null, usable), 0, 0);
        assertEquals(102, shadowOf(select).getResultCode());
        Intent picked = shadowOf(select).getResultIntent();
        assertEquals("水果节5元券", ((Coupon) picked.getSerializableExtra("selected_coupon")).getCoupon_name());

        // Hands the picked coupon to the pay screen as the result of the intent that opened the
        // picker, with the same code 102.
        shadowOf(pay).receiveResult(open, 102, picked);
        assertEquals("水果节5元券 -¥5.0", text(pay, R.id.pay_order_tv_coupon));
        // 21.9 − 5.0 = 16.9, so the coupon is taken off the amount due, freight included.
        assertEquals("¥16.9", text(pay, R.id.pay_order_tv_pay_money));
        // Not paid again: this tap only creates the order, which is then read from the server.
        payAnswer(pay);
        JsonObject order = server.latestOrder(mobile);
        assertEquals(1690, order.get("real_pay_money").getAsLong());
        // Charged and coupon amounts, in fen: 16.9 yuan and 5 yuan.
        assertEquals(500, order.get("use_coupon_money").getAsLong());
        // The created order shows its coupon in yuan; the top bar's back arrow closes the screen.
        assertEquals("¥5.0", text(pay, R.id.pay_order_tv_coupon));
        // The back arrow is found by position, as the first child of the top bar, since it has no
        // id of its own.
        ImageButton back = (ImageButton) ((ViewGroup) pay.findViewById(R.id.pay_order_top)).getChildAt(0);
        assertNotNull(back.getDrawable());
        back.performClick();
        assertTrue(pay.isFinishing());
    }

    /** Unit price by tier (the first tier below all), freight waived from the free-freight limit. */
    @Test
    public void cartTotalsFollowTiersAndFreeFreightLimit() {
        // Drives CartManager directly, without any screen or server.
        CartManager cart = CartManager.getInstance(app());
        String apple = "{product_id:'1',price:3990,freight:1000,freight_free_limit_num:3,"
                + "more_price:[{min_num:1,max_num:4,price:3990},{min_num:5,max_num:0,price:3590}]}";
        put(apple, 2);
        // Prices are in fen in the JSON: 2 units fall in the 1–4 tier, 2 × 39.90 = 79.8, and
        // freight 10.0 applies below the limit of 3.
        assertEquals(79.8, cart.getTotalPrice(), 0);
        assertEquals(10.0, cart.getTotalFreight(), 0);
        put(apple, 1);
        // 3 units: 119.7, and freight drops to 0 at the limit.
        assertEquals(119.7, cart.getTotalPrice(), 0);
        assertEquals(0.0, cart.getTotalFreight(), 0);
        put(apple, 2);
        // 5 units reach the open-ended second tier (max_num 0): 5 × 35.90 = 179.5.
        assertEquals(179.5, cart.getTotalPrice(), 0);
        // No tiers: the base price; no limit: freight whatever the quantity.
        put("{product_id:'3',price:1590,freight:600,freight_free_limit_num:0}", 4);
        // 4 × 15.90 = 63.6 added to 179.5 gives 243.1. Only this product's 6.0 freight is charged,
        // since the apples are past their limit.
        assertEquals(243.1, cart.getTotalPrice(), 0);
        assertEquals(6.0, cart.getTotalFreight(), 0);
        // A quantity below every tier pays the first tier.
        cart.clear();
        put("{product_id:'6',price:4590,freight:1000,freight_free_limit_num:2,"
                + "more_price:[{min_num:2,max_num:0,price:3990}]}", 1);
        // 1 unit is below the only tier (min 2), so it pays that tier's 39.9 rather than the base
        // 45.9, and freight stays 10.0 below the limit of 2.
        assertEquals(39.9, cart.getTotalPrice(), 0);
        assertEquals(10.0, cart.getTotalFreight(), 0);
    }

    /** A reused row shows its own line's price and coupon conditions, not the last line's. */
    @Test
    public void reusedRowsShowTheirOwnPriceAndConditions() {
        Gson gson = new Gson();
        // One below its only tier (the first tier's price), one with four tiers (the last reached).
        List<Product> lines = Arrays.asList(
                gson.fromJson("{price:100,unit:'箱',num:3,more_price:[{min_num:1,price:900}]}", Product.class),
                gson.fromJson("{price:4590,unit:'盒',num:1,more_price:[{min_num:2,price:3990}]}", Product.class),
                gson.fromJson("{price:500,unit:'斤',num:12,more_price:[{min_num:1,price:500},{min_num:3,"
                        + "price:450},{min_num:5,price:400},{min_num:10,price:350}]}", Product.class));
        // One view holder, and below one row view, are bound to each line in turn, so any value
        // not reset on binding would carry over from the line before.
        RecyclerView.Adapter cart = new CartListAdapter(app(), lines);
        RecyclerView.ViewHolder holder = cart.createViewHolder(new FrameLayout(app()), 0);
        ListView parent = new ListView(app());
        ProductAdapter pay = new ProductAdapter(app(), lines);
        View payRow = pay.getView(0, null, parent);
        String[] cartPrices = {"¥9.0/箱", "¥39.9/盒", "¥3.5/斤"};
        String[] payPrices = {"¥9.0", "¥39.9", "¥3.5"};
        for (int i = 0; i < 3; i++) {
            cart.bindViewHolder(holder, i);
            assertEquals(cartPrices[i], text(holder.itemView, R.id.shopping_cart_list_item_tv_price));
            assertEquals(payPrices[i], text(pay.getView(i, payRow, parent), R.id.product_item_tv_price));
        }

        // An expired coupon without conditions hides the last one's.
        CouponAdapter expired = new CouponAdapter(app(), Arrays.asList(
                gson.fromJson("{coupon_name:'满减券',use_conditions:['仅限水果']}", Coupon.class),
                gson.fromJson("{coupon_name:'通用券'}", Coupon.class)), CouponAdapter.COUPONS_UNUSEABLE);
        // The first row's view, which shows use conditions, is passed back as convertView for the
        // second coupon, which has none.
        View couponRow = expired.getView(1, expired.getView(0, null, parent), parent);
        assertEquals(View.GONE, couponRow.findViewById(R.id.coupon_list_item_conditions).getVisibility());
    }

    @Test
    public void cartSurvivesRestart() throws Exception {
        login("13800360801");
        put(BANANA, 1);
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        first.get().findViewById(R.id.main_layout_shopping_cart).performClick();
        waitRows(first.get(), 1);
        // The plus press raises the banana to 2 before the activity is torn down.
        row(first.get(), 0).findViewById(R.id.shopping_cart_list_item_btn_add).performClick();
        first.pause().stop().destroy();
        // The process ends: the in-memory cart is gone, only what was saved remains.
        Field instance = CartManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);

        Activity main = openCart(1);
        assertEquals("2", text(row(main, 0), R.id.shopping_cart_list_item_tv_product_count));
        // 2 × 15.9 = 31.8 plus one banana freight of 6.0, so the quantity of 2 survived.
        assertEquals("商品：¥31.80 运费：¥6.00 37.80", totals(main));
    }

    /** The preview's refusals as the cart shows them. */
    @Test
    public void previewErrorsShownByCart() {
        login("13800360901");
        put(APPLE, 1);
        Activity main = openCart(1);
        // Each case gives the cart's product JSON, its quantity and the toast the preview refusal
        // must produce.
        String[][] cases = {
                {"{product_id:'1',product_title:'烟台红富士'}", "101", "水果缺货"},
                {"{product_id:'4',product_title:'智利车厘子'}", "3", "智利车厘子每单限购2盒"},
                {"{product_id:'99',product_title:'下架水果'}", "1", "系统异常"},
        };
        for (final String[] c : cases) {
            CartManager.getInstance(app()).clear();
            put(c[0], Integer.parseInt(c[1]));
            // Leaving and returning to the cart tab makes it reload the new contents before
            // submitting.
            main.findViewById(R.id.main_layout_home).performClick();
            main.findViewById(R.id.main_layout_shopping_cart).performClick();
            waitRows(main, 1);
            main.findViewById(R.id.shopping_cart_btn_submit).performClick();
            waitFor(() -> c[2].equals(toast()));
            // A refused preview opens no pay screen.
            assertNull(nextStarted());
        }
    }
}
