/*
 * Exercises the app's handling of opened push notifications, its customer-service chat and the
 * forced logout, under Robolectric with the JPush and OpenIM stubs. A push is sent as the
 * opened-notification broadcast and the looper is idled; the activity the app then started is read
 * with nextStarted. Chat entries are checked by building the stub ChattingActivity from the
 * started intent and searching its text for the contact id. Tests share the fake server, the
 * stored login in UserPrefs, the ImManager singleton and the shadowed task list, so each sets what
 * it relies on before acting.
 */
package me.cytafen.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;

import com.alibaba.mobileim.ChattingActivity;
import com.google.gson.JsonObject;

import java.util.Collections;

import cn.jpush.android.api.JPushInterface;
import me.cytafen.customer.api.OrderApi;
import me.cytafen.customer.bean.User;
import me.cytafen.customer.http.HttpCallback;
import me.cytafen.customer.im.ImManager;
import me.cytafen.customer.ui.activity.LoginActivity;
import me.cytafen.customer.ui.activity.MainActivity;
import me.cytafen.customer.ui.activity.OrderDetailActivity;
import me.cytafen.customer.ui.activity.ProductDetailActivity;
import me.cytafen.customer.ui.activity.WebWithMenuActivity;
import me.cytafen.customer.util.UserPrefs;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Push notifications opened, customer service and the sign-in elsewhere. */
public class PushTest extends AppTestBase {
    private final Application app = RuntimeEnvironment.getApplication();

    // ---- push notification opened ----

    @Test
    public void openedPushOpensProductOrderOrPage() {
        // A product_id payload opens the product screen, marked as coming from a push in its
        // extra_data bundle.
        push("{\"product_id\":\"1\"}");
        Intent product = nextStarted();
        assertEquals("from_push", product.getBundleExtra("extra_data").getString("from"));
        Activity detail = Robolectric.buildActivity(ProductDetailActivity.class, product).setup().get();
        waitFor(() -> "商品：红富士苹果".equals(text(detail, R.id.product_detail_tv_product_name)));

        // An order from a newly logged-in user gives an order number the server knows; its detail
        // screen should show it unpaid.
        String sn = order(login("13800050501"));
        push("{\"order_sn\":\"" + sn + "\"}");
        Intent order = nextStarted();
        Activity orderDetail = Robolectric.buildActivity(OrderDetailActivity.class, order).setup().get();
        waitFor(() -> "待付款".equals(text(orderDetail, R.id.order_detail_conetnt_tv_order_status)));
        assertEquals("订单号：" + sn, text(orderDetail, R.id.order_detail_conetnt_tv_order_sn));

        // Built from the server's base URL: a base ending in api.php becomes the same path ending
        // in pages/guide.html, so the page lies on the test server.
        String url = server.baseUrl().replace("api.php", "pages/guide.html");
        push("{\"url\":\"" + url + "\"}");
        Activity web = Robolectric.buildActivity(WebWithMenuActivity.class, nextStarted()).setup().get();
        assertEquals(url, shadowOf((WebView) web.findViewById(R.id.web_with_menu_webview)).getLastLoadedUrl());
    }

    @Test
    public void emptyOrUnknownPushOpensMainUnlessOnTop() {
        // With no task of the app's own, the main screen opens too.
        shadowOf((ActivityManager) app.getSystemService(Application.ACTIVITY_SERVICE)).setTasks(Collections.emptyList());
        push("{}");
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        // With another screen of the app on top, an empty payload and one with an unknown key both
        // bring the main screen forward with CLEAR_TOP, clearing the screens above it.
        topActivity(ProductDetailActivity.class);
        for (String payload : new String[]{"{}", "{\"coupon\":\"1\"}"}) {
            push(payload);
            Intent main = nextStarted();
            assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
            assertTrue((main.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        }
        topActivity(MainActivity.class);
        push("{}");
        assertNull(nextStarted());
    }

    // ---- customer service ----

    @Test
    public void customerServiceFromHomeProductAndOrder() {
        String sn = order(login("13800050511"));
        ImManager.getInstance().initIm(app); // as the app's start does for a stored user
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Settling and draining drop the intents MainActivity started on its own, so the next one
        // read is the chat opened by the click on the home top bar's second child.
        settle();
        drain();
        ((ViewGroup) main.findViewById(R.id.home_top)).getChildAt(1).performClick();
        assertChat("示例客服");

        Activity product = Robolectric.buildActivity(ProductDetailActivity.class, productIntent()).setup().get();
        waitFor(() -> text(product, R.id.product_detail_tv_product_name).length() > 0);
        product.findViewById(R.id.product_detail_customer_service_layout).performClick();
        assertChat("示例客服");

        Bundle bundle = new Bundle();
        bundle.putString("order_sn", sn);
        Intent intent = new Intent(app, OrderDetailActivity.class).putExtra("extra_data", bundle);
        Activity order = Robolectric.buildActivity(OrderDetailActivity.class, intent).setup().get();
        waitFor(() -> "待付款".equals(text(order, R.id.order_detail_conetnt_tv_order_status)));
        // Home and product screens open the same service contact while the order screen opens
        // another, so the contact depends on the entry used.
        order.findViewById(R.id.order_detail_customer_service_layout).performClick();
        assertChat("微仓大内总管");
    }

    @Test
    public void customerServiceLogsInFirstThenOpens() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        drain();
        ((ViewGroup) main.findViewById(R.id.home_top)).getChildAt(1).performClick();
        // With no one logged in, the click starts login for a result instead of the chat; it is
        // read from the for-result list, and drain then drops the other recorded starts.
        Intent login = shadowOf(main).getNextStartedActivityForResult().intent;
        drain();
        logIn(login, "13800050521");
        // Handing RESULT_OK back to the main screen is what makes it go on to open the chat.
        shadowOf(main).receiveResult(login, Activity.RESULT_OK, null);
        assertChat("示例客服");

        // Clearing the stored user logs out again, so the product screen's entry also has to go
        // through login, this time marked with the customer-service flag.
        UserPrefs.clearUserData(app);
        Activity product = Robolectric.buildActivity(ProductDetailActivity.class, productIntent()).setup().get();
        waitFor(() -> text(product, R.id.product_detail_tv_product_name).length() > 0);
        product.findViewById(R.id.product_detail_customer_service_layout).performClick();
        login = shadowOf(product).getNextStartedActivityForResult().intent;
        drain();
        assertEquals(LoginActivity.CUSTOMER_SERVICE_WITH_LOGIN, login.getIntExtra("intent_login_flag", 0));
        logIn(login, "13800050522");
        shadowOf(product).receiveResult(login, Activity.RESULT_OK, null);
        assertChat("示例客服");
    }

    @Test
    public void signedInElsewhereClearsLogin() {
        login("13800050531");
        // The IM is set up for the stored user, as at app start, before disconnect is called on
        // its core.
        ImManager.getInstance().initIm(app);
        Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        drain();
        // Code -1 is an ordinary drop: the user stays logged in and no screen opens.
        ImManager.getInstance().getImKit().getIMCore().disconnect(-1, "network");
        assertTrue(UserPrefs.isUserLogined(app));
        assertNull(nextStarted());

        // Code -3 signs the user out, shows the toast and opens the main screen at tab position 3.
        ImManager.getInstance().getImKit().getIMCore().disconnect(-3, "kicked");
        assertEquals("您的账号在其他设备进行登录,请重新登录", toast());
        assertFalse(UserPrefs.isUserLogined(app));
        Intent main = nextStarted();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(3, main.getIntExtra("item_position", 0));
    }

    // ---- helpers ----

    private void push(String extras) {
        // The JSON payload goes under EXTRA_EXTRA and the app's package name is set as category;
        // the receiver reads the payload keys to pick a screen.
        Intent intent = new Intent(JPushInterface.ACTION_NOTIFICATION_OPENED).addCategory(app.getPackageName())
                .putExtra(JPushInterface.EXTRA_EXTRA, extras);
        app.sendBroadcast(intent);
        // Sending only queues the broadcast; idling the main looper runs the receiver so its
        // startActivity is recorded before callers read nextStarted.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private void topActivity(Class<?> cls) {
        // Replaces the shadowed task list with one task whose top activity is cls, which is what
        // the push handling looks at.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(app, cls);
        shadowOf((ActivityManager) app.getSystemService(Application.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
    }

    private Intent productIntent() {
        Bundle bundle = new Bundle();
        bundle.putString("product_id", "1");
        return new Intent(app, ProductDetailActivity.class).putExtra("extra_data", bundle);
    }

    private void assertChat(String contact) {
        // The next started intent must target the chat stub, which shows "客服: " plus the contact
        // id; with no id it shows just "客服" and the check fails.
        Intent chat = nextStarted();
        assertEquals(ChattingActivity.class.getName(), chat.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(ChattingActivity.class, chat).setup().get();
        assertTrue(allText(screen.getWindow().getDecorView()).contains("客服: " + contact));
    }

    /** Logs in on the login screen opened with this intent, with the code the server sent. */
    private void logIn(Intent intent, String mobile) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        ((EditText) login.findViewById(R.id.login_et_phone)).setText(mobile);
        login.findViewById(R.id.login_btn_get_code).performClick();
        // The code is sent asynchronously, so the test waits until the server has recorded one for
        // this mobile before typing it.
        waitFor(() -> server.lastAuthCode(mobile) != null);
        ((EditText) login.findViewById(R.id.login_et_code)).setText(server.lastAuthCode(mobile));
        login.findViewById(R.id.login_btn_login).performClick();
        waitFor(login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertTrue(UserPrefs.isUserLogined(app));
    }

    /** Places an order of one orange through the app's API and returns its number. */
    private String order(User user) {
        // A one-element array lets the anonymous callback pass the order out, since it cannot
        // assign a local variable.
        final JsonObject[] done = new JsonObject[1];
        new OrderApi().addOrder(app, user.getUser_id(), "2*1", 0, "", 0, "", 0, "", "北京市北京市朝阳区1号",
                user.getMobile(), "推送", "", "", "", new HttpCallback() {
                    @Override
                    public void onSuccess(Object data) {
                        // The success data is not used: the order is read back from the server as
                        // the newest for this mobile.
                        done[0] = server.latestOrder(user.getMobile());
                    }

                    @Override
                    public void onMessage(String code, String message) {
                        throw new AssertionError(message);
                    }

                    @Override
                    public void onError(String error) {
                        throw new AssertionError(error);
                    }
                });
        waitFor(() -> done[0] != null);
        return done[0].get("order_sn").getAsString();
    }

    private static void drain() {
        // Loops until nextStarted gives null, emptying the recorded starts so the next read sees
        // only what follows.
        while (nextStarted() != null) {
            // drops what the screens opened on their own
        }
    }
}
