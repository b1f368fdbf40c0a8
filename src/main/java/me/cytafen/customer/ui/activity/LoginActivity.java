/*
 * Signs a user in with a phone number and an auth code, then logs the same user into the IM
 * service before leaving the screen. The get-code click checks the phone, sends the code request
 * and starts a 60 s countdown that disables the button. The login click checks both fields, shows
 * a progress dialog and calls the user API. On success the user is saved and the IM login runs,
 * and WxLoginCallback closes the dialog, marks the user logged in and picks the next screen from
 * the flag read in onCreate. The dialog and timer fields are shared between the click handlers and
 * these asynchronous callbacks.
 */
package me.cytafen.customer.ui.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.mobileim.channel.event.IWxCallback;
import com.alibaba.mobileim.login.YWLoginState;
import com.google.gson.Gson;
import com.umeng.analytics.MobclickAgent;

import me.cytafen.customer.R;
import me.cytafen.customer.api.UserApi;
import me.cytafen.customer.bean.User;
import me.cytafen.customer.http.HttpCallback;
import me.cytafen.customer.http.XgshuoHttpClient;
import me.cytafen.customer.im.ImManager;
import me.cytafen.customer.ui.widget.ClearEditText;
import me.cytafen.customer.ui.widget.TopBar;
import me.cytafen.customer.util.NetworkUtils;
import me.cytafen.customer.util.RegexUtils;
import me.cytafen.customer.util.ToastUtils;
import me.cytafen.customer.util.UserPrefs;

public class LoginActivity extends BaseActivity implements View.OnClickListener, TopBar.OnTopBarClickListener {

    /**
     * Values of the "intent_login_flag" extra that WxLoginCallback branches on. Any other value,
     * including the default 1, opens the main screen at position 3.
     */
    private static final int TAKE_ORDER_WITH_LOGIN = 2;

    public static final int MORE_WITH_LOGIN = 3;

    public static final int ORDER_WITH_LOGIN = 4;

    private static final int TAKE_GROUP_ORDER_WITH_LOGIN = 5;

    public static final int CUSTOMER_SERVICE_WITH_LOGIN = 6;

    private TopBar topBar;
    private ClearEditText etPhone;
    private ClearEditText etCode;
    private Button btnLogin;
    private Button btnGetCode;
    private TextView tvProtocol;
    private ProgressDialog dialog;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Read once in onCreate and only consulted after a successful IM login.
     */
    private int activity_flag;
    private UserApi userApi;
    /**
     * Null until the first code request; each request replaces it with a new timer.
     */
    private CountDownTimer timer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        getData();
        // Views must be found before setupEventListener runs, or attaching listeners would throw
        // on null fields.
        setupViews();
        setupEventListener();
    }

    private void getData() {
        // A missing extra yields 1, which matches no constant and so falls to the default branch.
        activity_flag = getIntent().getIntExtra("intent_login_flag", 1);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the countdown so its ticks no longer touch the button after the screen is gone.
        if (timer != null) {
            timer.cancel();
        }
    }


    private void setupEventListener() {
        btnGetCode.setOnClickListener(this);
        btnLogin.setOnClickListener(this);
        topBar.setOnTopBarClickListener(this);
        tvProtocol.setOnClickListener(this);
    }

    /**
     * 初始化视图
     */
    private void setupViews() {
        // Only warns; the screen still sets itself up and requests can still be attempted.
        if (!NetworkUtils.isNetworkAvailable(this)) {
            Toast.makeText(this, "网络连接不可用", Toast.LENGTH_SHORT)
                    .show();
        }
        localBroadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());
        userApi = new UserApi();
        topBar = (TopBar) findViewById(R.id.login_top);
        etPhone = (ClearEditText) findViewById(R.id.login_et_phone);
        etCode = (ClearEditText) findViewById(R.id.login_et_code);
        btnLogin = (Button) findViewById(R.id.login_btn_login);
        btnGetCode = (Button) findViewById(R.id.login_btn_get_code);
        tvProtocol = (TextView) findViewById(R.id.login_tv_protocol);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * 点击事件：获取验证码、登陆、协议
     */
    @Override
    public void onClick(View v) {
        // Both fields are read on every click, the protocol link included, though only the two
        // buttons use them.
        String phoneStr = etPhone.getText()
                .toString();
        String codeStr = etCode.getText()
                .toString();
        switch (v.getId()) {
            case R.id.login_btn_get_code:
                if (isPhoneCorrect(phoneStr)) {
                    getAuthCode(phoneStr);
                    // Moves the cursor to the code field so the user can type the code as soon as
                    // it arrives.
                    etPhone.clearFocus();
                    etCode.requestFocus();
                }
                break;
            case R.id.login_btn_login:
                if (isDataCorrect(phoneStr, codeStr)) {
                    doLogin(phoneStr, codeStr);
                }
                break;
            case R.id.login_tv_protocol:
                Intent intent = new Intent(this, ProtocolActivity.class);
                startActivity(intent);
                break;
            default:
                break;
        }
    }

    /**
     * 登录
     *
     * @param phoneStr 手机号
     * @param codeStr  验证码
     */
    private void doLogin(String phoneStr, String codeStr) {
        // A new dialog is made for each attempt, and the field holds the latest one so
        // WxLoginCallback can close it.
        dialog = new ProgressDialog(this);
        dialog.setMessage("正在登录......请稍后");
        // Outside touches are ignored, but the back key still cancels the dialog and runs the
        // listener below.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                XgshuoHttpClient.cancel(LoginActivity.this);
            }
        });
        dialog.show();
        // On success the progress dialog stays up. WxLoginCallback closes it once the IM login
        // answers.
        userApi.login(phoneStr, codeStr, new HttpCallback() {
            @Override
            public void onSuccess(Object data) {
                Gson gson = new Gson();
                // Round-trips the untyped response through JSON so Gson can map it onto User.
                User user = gson.fromJson(gson.toJson(data), User.class);
                UserPrefs.saveUser(LoginActivity.this, user);
                // The encrypted password is also the IM login password in login below.
                UserPrefs.saveEncryptPwd(LoginActivity.this, user.getPassword_encrypt());
                // 登录即时通讯服务
                ImManager.getInstance()
                        .createKit(user.getUser_id(), ImManager.appKey);
                ImManager.getInstance()
                        .login(user.getUser_id(), user.getPassword_encrypt(), new WxLoginCallback());
            }

            @Override
            public void onMessage(String errorCode, String errorMessage) {
                // Only two error codes get a message; any other code just closes the dialog
                // silently.
                closeDialog(dialog);
                if (!TextUtils.isEmpty(errorCode)) {
                    if (errorCode.equals("auth_code_error")) {
                        Toast.makeText(LoginActivity.this, "验证码错误", Toast.LENGTH_SHORT)
                                .show();
                    } else if (errorCode.equals("auth_code_expired")) {
                        Toast.makeText(LoginActivity.this, "验证码已过期", Toast.LENGTH_SHORT)
                                .show();
                    }
                }
            }

            @Override
            public void onError(String error) {
                closeDialog(dialog);
                if (!TextUtils.isEmpty(error)) {
                    Toast.makeText(LoginActivity.this, error, Toast.LENGTH_LONG)
                            .show();
                }
            }
        });
    }

    /**
     * The index goes to MainActivity as "item_position"; finish() keeps back from returning to
     * this screen.
     */
    private void startToMain(int index) {
        Intent intent = new Intent(LoginActivity.this, MainActivity.class);
        intent.putExtra("item_position", index);
        intent.putExtra("com.xgshuo.intent.main.extra", "user_logined");
        startActivity(intent);
        finish();
    }

    /**
     * 关闭dialog
     *
     * @param dialog dialog
     */
    private void closeDialog(ProgressDialog dialog) {
        // The isShowing check lets both HTTP and IM error paths call this without dismissing
        // twice.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * 判断手机号及验证码是否填写正确
     *
     * @param phoneStr 手机号
     * @param codeStr  验证码
     * @return boolean
     */
    private boolean isDataCorrect(String phoneStr, String codeStr) {
        // Checks run in order and stop at the first failure, so with both fields empty only the
        // phone field shows an error.
        if (TextUtils.isEmpty(phoneStr)) {
            etPhone.setError("请输入手机号");
            return false;
        } else if (!RegexUtils.isPhone(phoneStr)) {
            etPhone.setError("请输入正确的手机号");
            return false;
        } else if (TextUtils.isEmpty(codeStr)) {
            etCode.setError("请输入验证码");
            return false;
        } else if (!RegexUtils.isFourDigits(codeStr)) {
            etCode.setError("请输入正确的验证码");
            return false;
        }
        return true;
    }

    /**
     * 获取验证码
     *
     * @param numberStr 手机号
     */
    private void getAuthCode(String numberStr) {
        userApi.sendAuthCode(numberStr, new HttpCallback() {
            @Override
            public void onSuccess(Object data) {

            }

            // A failed send shows why and ends the countdown, so a new code can be asked for.
            @Override
            public void onMessage(String errorCode, String errorMessage) {
                Toast.makeText(LoginActivity.this, errorMessage, Toast.LENGTH_SHORT).show();
                // cancel() does not call onFinish, so it is called directly to restore the button
                // at once.
                timer.cancel();
                timer.onFinish();
            }

            @Override
            public void onError(String error) {
                if (!TextUtils.isEmpty(error)) {
                    Toast.makeText(LoginActivity.this, error, Toast.LENGTH_LONG).show();
                }
                timer.cancel();
                timer.onFinish();
            }
        });
        // The countdown starts as soon as the request is issued, before any answer arrives.
        startTimeDown();
    }

    /**
     * 验证码与按钮倒计时
     */
    private void startTimeDown() {
        // The countdown runs 60 s in 1 s ticks. It starts as soon as the request is sent; a failed
        // send ends it early. The button stays disabled until onFinish.
        timer = new CountDownTimer(60000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Integer division truncates, so 42,700 ms left shows as "42s重新获取".
                btnGetCode.setText(String.format("%ds重新获取", millisUntilFinished / 1000));
                btnGetCode.setBackgroundResource(R.drawable.rectangle_right_gray_hollow_with_conner);
                btnGetCode.setTextColor(getResources().getColor(R.color.app_text_color));
                // Set on every tick so the button cannot start a second request mid-countdown.
                btnGetCode.setEnabled(false);
            }

            @Override
            public void onFinish() {
                // Restores the label, green style and enabled state, whether reached by timeout or
                // by a failed send.
                btnGetCode.setText("获取验证码");
                btnGetCode.setBackgroundResource(R.drawable.rectangle_green_hollow_with_conner);
                btnGetCode.setTextColor(getResources().getColor(R.color.app_green));
                btnGetCode.setEnabled(true);
            }
        }.start();
    }

    /**
     * 判断手机号是正确
     *
     * @param numberStr 手机号
     * @return boolean
     */
    private boolean isPhoneCorrect(String numberStr) {
        // Same checks as the first two in isDataCorrect, with slightly different messages.
        if (TextUtils.isEmpty(numberStr)) {
            etPhone.setError("请输入手机号码");
        } else if (!RegexUtils.isPhone(numberStr)) {
            etPhone.setError("请输入正确的手机号码");
        } else {
            return true;
        }
        return false;
    }

    @Override
    public void onLeftClick() {
        // Closes without setting a result, so a caller waiting on RESULT_OK sees the default
        // cancel result.
        finish();
    }

    /**
     * The right top-bar button has no action here.
     */
    @Override
    public void onRightClick() {

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * An inner class so it can reach the dialog, activity_flag and broadcast manager of the
     * activity.
     */
    class WxLoginCallback implements IWxCallback {

        @Override
        public void onSuccess(Object... result) {
            closeDialog(dialog);
            ToastUtils.showToast(LoginActivity.this, "登录成功");
            // The user was saved in doLogin's onSuccess before login ran, so it can be read back
            // here.
            String userID = UserPrefs.getUser(getApplicationContext())
                    .getUser_id();
            // Tells Umeng analytics which user signed in, keyed by the stored user id.
            MobclickAgent.onProfileSignIn(userID);
            //设置为已登陆
            UserPrefs.setUserLogined(LoginActivity.this, true);
            ImManager.getInstance()
                    .setLoginState(YWLoginState.success);
            // Sent for every flag, before the branch below chooses where to go.
            localBroadcastManager.sendBroadcast(new Intent("refresh_user_info"));

            // Flags 6 and 2 return RESULT_OK to the caller and broadcast "login_success"; flag 4
            // opens main at position 1; flag 3 and all others open position 3.
            if ((activity_flag == CUSTOMER_SERVICE_WITH_LOGIN) || (activity_flag == TAKE_ORDER_WITH_LOGIN)) {
                LoginActivity.this.setResult(RESULT_OK);
                finish();
                // finish() only schedules the close, so this broadcast still goes out.
                localBroadcastManager.sendBroadcast(new Intent("login_success"));
            } else if (activity_flag == ORDER_WITH_LOGIN) {
                startToMain(1);
            } else if (activity_flag == MORE_WITH_LOGIN) {
                startToMain(3);
            } else {
                startToMain(3);
            }
        }

        /**
         * Progress from the IM login is ignored; the dialog stays on its fixed message.
         */
        @Override
        public void onProgress(int progress) {
        }

        @Override
        public void onError(int code, String errorInfo) {
            // The user and password were already saved in doLogin, but the logged-in flag is not
            // set, and the user stays on this screen to retry.
            closeDialog(dialog);
            if (!TextUtils.isEmpty(errorInfo)) {
                Toast.makeText(LoginActivity.this, errorInfo, Toast.LENGTH_LONG)
                        .show();
            }
        }

    }
}
