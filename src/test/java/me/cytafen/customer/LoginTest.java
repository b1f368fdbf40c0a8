/*
 * Robolectric tests for logging in with an SMS code, changing the phone number, logging out, and
 * the request signature. Codes are read from the test server with lastAuthCode instead of from a
 * message, so each test can type the exact code it was sent. Every test works on its own mobile
 * number. Outcomes are checked through field errors, toasts, UserPrefs and the server's stored
 * users.
 */
package me.cytafen.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.Gson;
import com.loopj.android.http.RequestParams;

import java.util.HashMap;
import java.util.Map;

import me.cytafen.customer.bean.User;
import me.cytafen.customer.http.HttpCallback;
import me.cytafen.customer.http.XgshuoHttpClient;
import me.cytafen.customer.ui.activity.ChangePhoneActivity;
import me.cytafen.customer.ui.activity.LoginActivity;
import me.cytafen.customer.ui.activity.MainActivity;
import me.cytafen.customer.ui.activity.ProtocolActivity;
import me.cytafen.customer.util.SignUtils;
import me.cytafen.customer.util.UserPrefs;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Log in with an SMS code, change the phone number, log out. */
public class LoginTest extends AppTestBase {

    /**
     * Five minutes in milliseconds. This is the code lifetime restored on the server after a test
     * sets it to -1 to get a code that has already expired.
     */
    private static final long LIFETIME = 5 * 60 * 1000L;

    /**
     * Application context used for the UserPrefs reads.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static CharSequence error(Activity activity, int id) {
        return ((EditText) activity.findViewById(id)).getError();
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    /**
     * Opens MainActivity on tab 3, where the user's phone, the user info row and the logout
     * control are shown.
     */
    private static MainActivity myTab() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        intent.putExtra("item_position", 3);
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    @Test
    public void logsInWithTheCodeTheServerSent() {
        final String mobile = "13911100001";
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.login_et_phone, mobile);
        click(login, R.id.login_btn_get_code);
        waitFor(() -> server.lastAuthCode(mobile) != null);
        // The get-code button stays disabled after a code has been requested.
        assertFalse(login.findViewById(R.id.login_btn_get_code).isEnabled());

        type(login, R.id.login_et_code, server.lastAuthCode(mobile));
        click(login, R.id.login_btn_login);
        // A successful login finishes the screen once the server answers, so finishing is awaited
        // instead of checked at once.
        waitFor(login::isFinishing);

        assertEquals("登录成功", toast());
        assertTrue(UserPrefs.isUserLogined(app));
        // The prefs keep the server's user_id and password_encrypt. LoginTest later signs requests
        // with the second of these as the secret.
        assertEquals(server.user(mobile).get("user_id").getAsString(), UserPrefs.getUser(app).getUser_id());
        assertEquals(server.user(mobile).get("password_encrypt").getAsString(), UserPrefs.getEncryptPwd(app));
        Intent main = nextStarted();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // After login, MainActivity is started on tab 3.
        assertEquals(3, main.getIntExtra("item_position", 0));
        MainActivity home = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        // The phone is masked to its first three and last four digits, so 13911100001 is shown as
        // 139****0001.
        assertEquals("139****0001", text(home, R.id.more_tv_phone));
    }

    @Test
    public void loginChecksPhoneAndCodeBeforeAskingTheServer() {
        final String mobile = "13911100002";
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        click(login, R.id.login_btn_get_code);
        // Each button has its own wording for a missing number and for a bad number, and the
        // assertions keep the two apart.
        assertEquals("请输入手机号码", error(login, R.id.login_et_phone).toString());
        click(login, R.id.login_btn_login);
        assertEquals("请输入手机号", error(login, R.id.login_et_phone).toString());
        // The bad numbers are ten digits, a leading 2, twelve digits, and a letter. Both buttons
        // reject each one locally.
        for (String bad : new String[]{"1391110000", "23911100002", "139111000021", "1391110000a"}) {
            type(login, R.id.login_et_phone, bad);
            click(login, R.id.login_btn_login);
            assertEquals(bad, "请输入正确的手机号", error(login, R.id.login_et_phone).toString());
            click(login, R.id.login_btn_get_code);
            assertEquals(bad, "请输入正确的手机号码", error(login, R.id.login_et_phone).toString());
        }
        settle();
        // After settle, no code exists for one of the bad numbers, which shows that get-code never
        // reached the server.
        assertNull(server.lastAuthCode("23911100002"));

        type(login, R.id.login_et_phone, mobile);
        click(login, R.id.login_btn_login);
        assertEquals("请输入验证码", error(login, R.id.login_et_code).toString());
        type(login, R.id.login_et_code, "123");
        click(login, R.id.login_btn_login);
        // A three-digit code is rejected locally before any request.
        assertEquals("请输入正确的验证码", error(login, R.id.login_et_code).toString());

        // With a lifetime of -1 the issued code has already expired. The finally block restores
        // the lifetime even if the wait fails.
        server.setAuthCodeLifetime(-1);
        try {
            click(login, R.id.login_btn_get_code);
            waitFor(() -> server.lastAuthCode(mobile) != null);
        } finally {
            server.setAuthCodeLifetime(LIFETIME);
        }
        String code = server.lastAuthCode(mobile);
        // Chooses a code that differs from the real one, "0001" when the real code is "0000" and
        // "0000" otherwise. The wrong code gets "验证码错误", and the right but expired code gets
        // "验证码已过期".
        type(login, R.id.login_et_code, code.equals("0000") ? "0001" : "0000");
        click(login, R.id.login_btn_login);
        waitFor(() -> "验证码错误".equals(toast()));
        type(login, R.id.login_et_code, code);
        click(login, R.id.login_btn_login);
        waitFor(() -> "验证码已过期".equals(toast()));
        assertFalse(login.isFinishing());
        assertFalse(UserPrefs.isUserLogined(app));

        click(login, R.id.login_tv_protocol);
        assertEquals(ProtocolActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void changesPhoneWithCodeSentToTheNewNumber() {
        final User user = login("13911100003");
        final String newMobile = "13911100004";
        MainActivity main = myTab();
        click(main, R.id.more_layout_userinfo);
        // The user info row starts ChangePhoneActivity for a result, so the intent is taken from
        // the started-for-result queue.
        Intent started = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(ChangePhoneActivity.class.getName(), started.getComponent().getClassName());

        final ChangePhoneActivity change = Robolectric.buildActivity(ChangePhoneActivity.class, started).setup().get();
        type(change, R.id.change_phone_et_old_phone, "13911100003");
        type(change, R.id.change_phone_et_new_phone, newMobile);
        click(change, R.id.change_phone_btn_get_code);
        // The code is sent to the new number, and that is the number whose code is typed.
        waitFor(() -> server.lastAuthCode(newMobile) != null);
        type(change, R.id.change_phone_et_code, server.lastAuthCode(newMobile));
        click(change, R.id.change_phone_btn_submit);
        waitFor(change::isFinishing);

        // The server now lists the same user_id under the new number, and the prefs hold the new
        // mobile.
        assertEquals(user.getUser_id(), server.user(newMobile).get("user_id").getAsString());
        assertEquals(newMobile, UserPrefs.getUser(app).getMobile());
        assertEquals(101, shadowOf(change).getResultCode());
        // Result code 101 is handed back to the tab activity, which then shows the new masked
        // number.
        shadowOf(main).receiveResult(started, 101, shadowOf(change).getResultIntent());
        assertEquals("139****0004", text(main, R.id.more_tv_phone));
    }

    @Test
    public void changePhoneShowsWhatIsWrong() {
        login("13911100005");
        // After this lookup 13911100006 exists as a registered user, which the later refusal for
        // an already registered number relies on.
        server.user("13911100006");
        final ChangePhoneActivity change = Robolectric.buildActivity(ChangePhoneActivity.class).setup().get();
        click(change, R.id.change_phone_btn_get_code);
        assertEquals("新输入新手机号码", error(change, R.id.change_phone_et_new_phone).toString());
        click(change, R.id.change_phone_btn_submit);
        assertEquals("请输入原手机号", toast());

        type(change, R.id.change_phone_et_old_phone, "13911100005");
        // Identical old and new numbers are refused locally with a toast.
        type(change, R.id.change_phone_et_new_phone, "13911100005");
        type(change, R.id.change_phone_et_code, "0000");
        click(change, R.id.change_phone_btn_submit);
        assertEquals("俩次输入的手机号相同", toast());

        type(change, R.id.change_phone_et_new_phone, "13911100006");
        click(change, R.id.change_phone_btn_submit);
        waitFor(() -> "新手机号码已是注册用户，请直接登录".equals(toast()));

        type(change, R.id.change_phone_et_old_phone, "13911100099");
        type(change, R.id.change_phone_et_new_phone, "13911100007");
        click(change, R.id.change_phone_btn_submit);
        waitFor(() -> "原手机号码错误".equals(toast()));

        // The old number is right, but no code was ever requested for 13911100007, so "0000" is
        // refused and the stored mobile stays unchanged.
        type(change, R.id.change_phone_et_old_phone, "13911100005");
        click(change, R.id.change_phone_btn_submit);
        waitFor(() -> "验证码错误".equals(toast()));
        assertFalse(change.isFinishing());
        assertEquals("13911100005", server.user("13911100005").get("mobile").getAsString());
    }

    @Test
    public void logsOutFromMyTab() {
        login("13911100008");
        final MainActivity main = myTab();
        // The test waits for the alias to be set, so the check after logout can show that logout
        // cleared it.
        waitFor(() -> UserPrefs.isJpushAliasSet(app));
        ViewGroup topBar = (ViewGroup) main.findViewById(R.id.more_top);
        // The second child of the top bar is the logout control. It asks first, and only the
        // positive button logs the user out.
        topBar.getChildAt(1).performClick();
        MaterialDialog confirm = (MaterialDialog) ShadowDialog.getLatestDialog();
        confirm.getActionButton(DialogAction.POSITIVE).performClick();
        settle();

        assertFalse(UserPrefs.isUserLogined(app));
        assertNull(UserPrefs.getUser(app));
        assertFalse(UserPrefs.isJpushAliasSet(app));
        // Logout finishes this activity and starts a fresh MainActivity, which shows the login
        // button instead of the user info.
        assertTrue(main.isFinishing());
        Intent next = nextStarted();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        MainActivity fresh = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        assertEquals(View.VISIBLE, fresh.findViewById(R.id.more_btn_login).getVisibility());
        assertEquals(View.GONE, fresh.findViewById(R.id.more_layout_userinfo).getVisibility());
    }

    @Test
    public void signUtilsMatchesHandBuiltSignsAndTheServerAcceptsIt() {
        User user = login("13911100009");
        String secret = UserPrefs.getEncryptPwd(app);
        Map<String, String> params = new HashMap<String, String>();
        params.put("user_id", user.getUser_id());
        params.put("original_mobile", "13911100009");
        params.put("mobile", "13911100010");
        params.put("auth_code", "1234");
        params.put("coupon_sn", null);
        // Expected signature: the MD5, in upper case, of the key (the user id), then the secret,
        // then each name and value pair in name order. The null coupon_sn is dropped, so the pairs
        // run auth_code1234mobile13911100010original_mobile13911100009user_id followed by the id.
        String handBuilt = SignUtils.md5(user.getUser_id() + secret + "auth_code1234mobile13911100010"
                + "original_mobile13911100009user_id" + user.getUser_id()).toUpperCase();
        assertEquals(handBuilt, SignUtils.sign(secret, params, user.getUser_id()));

        final String[] answer = new String[1];
        HttpCallback callback = new HttpCallback() {
            @Override
            public void onSuccess(Object data) {
                answer[0] = "ok " + new Gson().toJson(data);
            }

            @Override
            public void onMessage(String code, String message) {
                answer[0] = code;
            }

            @Override
            public void onError(String error) {
                answer[0] = "error " + error;
            }
        };
        Map<String, String> detail = new HashMap<String, String>();
        detail.put("user_id", user.getUser_id());
        // The request is sent twice, signed once with the real secret and once with an x appended.
        // The first must return the user's detail with the mobile. The second leaves sign_error as
        // the message code, which is checked after the loop because answer then holds the last
        // reply.
        for (String signer : new String[]{secret, secret + "x"}) {
            answer[0] = null;
            // The sign covers only the entries in detail. key, secret and sign are added to the
            // request afterwards.
            RequestParams request = new RequestParams(detail);
            request.add("key", user.getUser_id());
            request.add("secret", secret);
            request.add("sign", SignUtils.sign(signer, detail, user.getUser_id()));
            XgshuoHttpClient.request(XgshuoHttpClient.Method.GET, "c.user.detail.get", request, callback);
            waitFor(() -> answer[0] != null);
            if (signer.equals(secret)) {
                assertTrue(answer[0], answer[0].startsWith("ok ") && answer[0].contains("13911100009"));
            }
        }
        assertEquals("sign_error", answer[0]);
    }
}
