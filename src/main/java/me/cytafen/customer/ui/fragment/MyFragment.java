/*
 * Builds the account screen: it shows the signed-in user's masked phone number and usable coupon
 * count, and sends menu taps to other screens. onCreateView inflates the layout, binds views in
 * setupViews, wires clicks in setEventListeners and then requests the user's details, so every
 * view exists before the reply can arrive. The host activity must implement OnMyFragmentListener;
 * it gets the unpaid order count after each fetch and a call when the message entry is opened.
 * Menu entries that need an account send a signed-out user to login, and the top bar's right
 * button runs sign-out.
 */
package me.cytafen.customer.ui.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.alibaba.mobileim.channel.event.IWxCallback;
import com.google.gson.Gson;
import com.umeng.analytics.MobclickAgent;

import java.util.Set;

import me.cytafen.customer.R;
import me.cytafen.customer.api.UserApi;
import me.cytafen.customer.bean.User;
import me.cytafen.customer.http.HttpCallback;
import me.cytafen.customer.im.ImManager;
import me.cytafen.customer.ui.activity.AboutUsActivity;
import me.cytafen.customer.ui.activity.AddressListActivity;
import me.cytafen.customer.ui.activity.ChangePhoneActivity;
import me.cytafen.customer.ui.activity.CouponListActivity;
import me.cytafen.customer.ui.activity.FeedbackActivity;
import me.cytafen.customer.ui.activity.HelpActivity;
import me.cytafen.customer.ui.activity.InviteFriendsActivity;
import me.cytafen.customer.ui.activity.LoginActivity;
import me.cytafen.customer.ui.activity.MainActivity;
import me.cytafen.customer.ui.activity.MessageActivity;
import me.cytafen.customer.ui.widget.TopBar;
import me.cytafen.customer.util.ApkDownloader;
import me.cytafen.customer.util.AppManager;
import me.cytafen.customer.util.AppUtil;
import me.cytafen.customer.util.JsonUtils;
import me.cytafen.customer.util.NetworkUtils;
import me.cytafen.customer.util.UserPrefs;

/**
 * Implements both listener interfaces itself, so one onClick switch serves every menu row and the
 * TopBar callbacks arrive at onLeftClick and onRightClick.
 */
public class MyFragment extends Fragment implements View.OnClickListener, TopBar.OnTopBarClickListener {

    private Button btnLogin;
    /**
     * Root of the inflated layout; setupViews finds every child through it, so it must be assigned
     * first.
     */
    private View view;
    /**
     * Filled from UserPrefs by getUserInfo and setUserInfoUIElements; the detail callback in
     * getUserInfo parses into a local of the same name, so the server copy never replaces this
     * field.
     */
    private User user;
    private TextView tvPhone;

    /* define UserInfo layout */
    private TopBar topBar;
    private View layoutUserInfo;

    /* define Meue layout */
    private View layoutFeedBack;
    private View layoutUpdate;
    private View layoutAbout;
    private View layoutHelp;
    private View layoutCoupon;
    private View layoutInvite;
    private View layoutMessage;
    private View layoutAddress;
    /**
     * Text beside the coupon entry, written only through setCouponCount.
     */
    private TextView tvCouponCount;

    /* define UserApi */
    private UserApi userApi;

    /**
     * Set in onAttach from the host activity; used from the detail callback and the message menu
     * case.
     */
    private OnMyFragmentListener onMyFragmentListener;

    public interface OnMyFragmentListener {
        /**
         * Receives the not-paying order count from each successful detail fetch.
         */
        void onRefreshUserInfo(int unpaidCount);

        /**
         * Called when the message menu row is tapped, after the new screen has been started.
         */
        void onMessageMenuClick();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        view = inflater.inflate(R.layout.fragment_my, container, false);
        // setupViews must run before setEventListeners, which dereferences the bound fields, and
        // getUserInfo runs last because its callback writes to tvCouponCount.
        setupViews();
        setEventListeners();
        getUserInfo();
        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that does not implement the interface fails here at attach time, with the
            // activity's description in the message, rather than later at a callback.
            onMyFragmentListener = (OnMyFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + "must implement OnRefreshUerInfoListener");
        }
    }

    /**
     * set Event Listeners
     */
    private void setEventListeners() {
        topBar.setOnTopBarClickListener(this);
        layoutUserInfo.setOnClickListener(this);
        btnLogin.setOnClickListener(this);
        layoutAbout.setOnClickListener(this);
        layoutHelp.setOnClickListener(this);
        layoutFeedBack.setOnClickListener(this);
        layoutUpdate.setOnClickListener(this);
        layoutInvite.setOnClickListener(this);
        layoutCoupon.setOnClickListener(this);
        layoutMessage.setOnClickListener(this);
        layoutAddress.setOnClickListener(this);
    }

    /**
     * Only requests details for a logged-in user with a stored User; the server reply updates the
     * host's unpaid count and the coupon label, and nothing else on screen.
     */
    private void getUserInfo() {
        if (UserPrefs.isUserLogined(getActivity().getApplicationContext())) {
            if (getActivity() == null) {
                return;
            }

            user = UserPrefs.getUser(getActivity());
            if (user != null) {
                userApi.getUserDetail(getActivity().getApplicationContext(), user.getUser_id(), new HttpCallback() {
                    @Override
                    public void onSuccess(Object result) {
                        if (result != null) {
                            // get the user then set pay count for not pay order
                            Gson gson = new Gson();
                            // The reply arrives as an untyped Object, so it is serialized back to
                            // JSON and parsed as User to reach typed getters.
                            User user = gson.fromJson(gson.toJson(result), User.class);
                            onMyFragmentListener.onRefreshUserInfo(user.getNot_paying_order_num());

                            if (user.getUsable_coupon_num() > 0) {
                                setCouponCount(user.getUsable_coupon_num());
                            } else {
                                setCouponCount(user.getUsable_coupon_num());
                            }
                        }
                    }

                    // Status messages and errors are ignored, so after a failed fetch the coupon
                    // label keeps its earlier text.
                    @Override
                    public void onMessage(String status, String message) {

                    }

                    @Override
                    public void onError(String error) {

                    }
                });

            }
        }

    }

    private void setupViews() {
        // Created here, before getUserInfo or checkAppVersion can use it.
        userApi = new UserApi();

        topBar = (TopBar) view.findViewById(R.id.more_top);
        btnLogin = (Button) view.findViewById(R.id.more_btn_login);
        layoutUserInfo = view.findViewById(R.id.more_layout_userinfo);
        layoutFeedBack = view.findViewById(R.id.more_menu_layout_feedback);
        layoutUpdate = view.findViewById(R.id.more_menu_layout_update);
        layoutAbout = view.findViewById(R.id.more_menu_layout_about_us);
        layoutHelp = view.findViewById(R.id.more_menu_layout_help);
        layoutCoupon = view.findViewById(R.id.more_menu_layout_coupon);
        layoutInvite = view.findViewById(R.id.more_menu_layout_invite);
        layoutMessage = view.findViewById(R.id.more_menu_layout_message);
        tvPhone = (TextView) view.findViewById(R.id.more_tv_phone);
        tvCouponCount = (TextView) view.findViewById(R.id.more_menu_coupon_useable_count);
        layoutAddress = view.findViewById(R.id.more_menu_layout_address);

        // Called last because it touches layoutUserInfo, btnLogin, tvPhone and topBar, which are
        // bound above.
        setUserInfoUIElements();

    }

    /**
     * Public so the host can update the label too; a positive count is formatted into the text (3
     * gives "3" followed by the suffix), and zero or a negative count clears the label.
     */
    public void setCouponCount(int couponCount) {
        if (couponCount > 0) {
            tvCouponCount.setText(String.format("%d张可用", couponCount));
        } else {
            tvCouponCount.setText("");
        }
    }

    /**
     * Changes visibility only when UserPrefs reports a login; otherwise the views keep whatever
     * state the layout or an earlier call left.
     */
    private void setUserInfoUIElements() {
        if (getActivity() == null) {
            return;
        }

        if (UserPrefs.isUserLogined(getActivity().getApplicationContext())) {
            user = UserPrefs.getUser(getActivity());
            if (user != null) {
                layoutUserInfo.setVisibility(View.VISIBLE);
                btnLogin.setVisibility(View.GONE);
                // Keeps the first three and last four characters: "12345678901" becomes
                // "123****8901".
                tvPhone.setText(String.format("%s****%s", user.getMobile().substring(0, 3), user.getMobile().substring(user.getMobile().length() - 4)));
                // The right top bar button is the sign-out trigger (see onRightClick), so it is
                // shown for a signed-in user.
                topBar.setRightVisible(View.VISIBLE);
            } else {
                layoutUserInfo.setVisibility(View.GONE);
                btnLogin.setVisibility(View.VISIBLE);
                topBar.setRightVisible(1);
            }
        }
    }

    /**
     * Public entry for the host to redraw the user block, for example after the login state
     * changes.
     */
    public void refreshUIElements() {
        setUserInfoUIElements();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.more_layout_userinfo:
                // Request code 100 is the one onActivityResult checks before updating the phone
                // text.
                startActivityForResult(new Intent(getActivity(), ChangePhoneActivity.class), 100);
                break;
            case R.id.more_btn_login:
                startToLogin();
                break;
            case R.id.more_menu_layout_invite:
                startActivityByClass(InviteFriendsActivity.class);
                break;
            case R.id.more_menu_layout_address:
                startActivityByClass(AddressListActivity.class);
                break;
            case R.id.more_menu_layout_coupon:
                startToCouponList();
                break;
            case R.id.more_menu_layout_message:
                startActivityByClass(MessageActivity.class);
                // The host is notified whether the message screen or, for a signed-out user, the
                // login screen was started.
                onMyFragmentListener.onMessageMenuClick();
                break;
            case R.id.more_menu_layout_feedback:
                startActivityByClass(FeedbackActivity.class);
                break;
            case R.id.more_menu_layout_help:
                // Help and about are opened without a login check, unlike the entries routed
                // through startActivityByClass.
                startActivity(new Intent(getActivity(), HelpActivity.class));
                break;
            case R.id.more_menu_layout_about_us:
                startActivity(new Intent(getActivity(), AboutUsActivity.class));
                break;
            case R.id.more_menu_layout_update:
                checkAppVersion();
                break;
            default:
                break;
        }
    }

    /**
     * start Activity
     */
    private void startActivityByClass(Class<?> cls) {
        // Opens cls for a logged-in user; otherwise the login screen is opened and cls is not.
        if (UserPrefs.isUserLogined(getActivity().getApplicationContext())) {
            startActivity(new Intent(getActivity(), cls));
        } else {
            startToLogin();
        }
    }

    /**
     * Same login gate as startActivityByClass, kept separate because the coupon screen needs an
     * extra on its intent.
     */
    private void startToCouponList() {
        if (UserPrefs.isUserLogined(getActivity().getApplicationContext())) {
            Intent intent = new Intent(getActivity(), CouponListActivity.class);
            intent.putExtra("extra_flag", "my_coupon");
            startActivity(intent);
        } else {
            startToLogin();
        }
    }

    private void startToLogin() {
        Intent intent = new Intent(getActivity(), LoginActivity.class);
        // LoginActivity.MORE_WITH_LOGIN marks this fragment as the caller of the login screen.
        intent.putExtra("intent_login_flag", LoginActivity.MORE_WITH_LOGIN);
        startActivity(intent);
    }

    /**
     * Check The App Version
     */
    private void checkAppVersion() {

        // Shown before the request starts; every callback below checks isShowing before dismissing
        // it.
        final ProgressDialog progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage("正在获取最新版本.....");
        progressDialog.show();

        userApi.getNewVersion(new HttpCallback() {
            @Override
            public void onSuccess(Object result) {
                // The screen was left before the answer: there is nothing to show it in.
                if (getActivity() == null) return;
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                // The reply is turned back into a JSON string so JsonUtils can read each field
                // with a default.
                String resultStr = new Gson().toJson(result);
                final String appName = JsonUtils.optStringFromString(resultStr, "app_version", "");
                final String appUrl = JsonUtils.optStringFromString(resultStr, "app_download_url", "");
                String appLog = JsonUtils.optStringFromString(resultStr, "app_upgrade_log", "");
                // A missing version code reads as 0, which never exceeds the installed code, so
                // the up-to-date toast appears. With a server code of 12 and an installed code of
                // 11, the update offer is shown instead.
                int appCode = JsonUtils.optInt(resultStr, "app_version_code", 0);
                if (appCode > AppUtil.getAppVersionCode(getActivity())) {
                    ApkDownloader.offerUpdate(getActivity(), appName, appUrl, appLog);
                } else {
                    Toast.makeText(getActivity(), "已是最新版本", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onMessage(String status, String message) {
                // A status message only closes the dialog; no toast is shown for it.
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }

            @Override
            public void onError(String error) {
                if (getActivity() == null) return;
                Toast.makeText(getActivity(), "网络异常，连接失败", Toast.LENGTH_SHORT).show();
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        });
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (data != null) {
            // Only a reply to request 100 carrying result 101 and data updates the phone text,
            // masked the same way as in setUserInfoUIElements.
            if (requestCode == 100 && resultCode == 101) {
                String newPhone = data.getStringExtra("new_phone");
                tvPhone.setText(String.format("%s****%s", newPhone.substring(0, 3), newPhone.substring(newPhone.length() - 4)));
            }
        }
    }

    /**
     * The left top bar button has no action on this screen.
     */
    @Override
    public void onLeftClick() {
    }

    @Override
    public void onRightClick() {
        loginOut();
    }

    private void loginOut() {
        // Sign-out starts only from the positive button; the negative button just closes the
        // dialog.
        new MaterialDialog.Builder(getActivity()).theme(Theme.LIGHT).title("退出").content("退出当前账号?").positiveText("是").negativeText("否").callback(new MaterialDialog.ButtonCallback() {
            @Override
            public void onPositive(MaterialDialog confirmDialog) {
                super.onPositive(confirmDialog);
                // Connectivity is checked first, so offline no progress dialog is shown and no
                // logout call is made.
                if (NetworkUtils.isNetworkAvailable(getActivity().getApplicationContext())) {
                    final ProgressDialog progressDialog = new ProgressDialog(getActivity());
                    progressDialog.setMessage("正在退出......");
                    progressDialog.show();
                    // Steps run in a chain: the chat service logout, then in its success callback
                    // the push alias call, then local sign-off only when that call reports code 0.
                    // A failure at either step leaves stored user data in place.
                    ImManager.getInstance().getImKit().getLoginService().logout(new IWxCallback() {
                        @Override
                        public void onSuccess(Object... results) {
                            JPushInterface.setAlias(getActivity(), "", new TagAliasCallback() {

                                @Override
                                public void gotResult(int code, String alias, Set<String> tags) {
                                    // Closed before the result code is examined, so it goes away
                                    // on every outcome.
                                    progressDialog.dismiss();
                                    switch (code) {
                                        case 0:
                                            MobclickAgent.onProfileSignOff();
                                            UserPrefs.setJpushAliasSet(getActivity(), false);
                                            // Stored user data is removed only after the chat and
                                            // push steps have both succeeded.
                                            UserPrefs.clearUserData(getActivity());
                                            // Every activity tracked by AppManager is finished
                                            // before MainActivity is started with item_position 3.
                                            AppManager.getInstance().finishAllActivities();
                                            startToMain(3);
                                            break;

                                        // Code 6002 gets its own retry message; any other non-zero
                                        // code gets the generic failure toast.
                                        case 6002:
                                            Toast.makeText(getActivity(), "网络连接失败,请重试", Toast.LENGTH_SHORT).show();
                                            break;

                                        default:
                                            Toast.makeText(getActivity(), "退出登录失败", Toast.LENGTH_SHORT).show();
                                            break;
                                    }

                                }
                            });
                        }

                        @Override
                        public void onProgress(int progress) {
                        }

                        @Override
                        public void onError(int code, String info) {
                            // A failed chat logout ends the chain before the push alias call, with
                            // the user still signed in locally.
                            progressDialog.dismiss();
                            Toast.makeText(getActivity(), "退出登录失败", Toast.LENGTH_SHORT).show();
                        }
                    });
                } else {
                    Toast.makeText(getActivity(), "网络连接不可用,请检查网络重试", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onNegative(MaterialDialog dialog) {
                super.onNegative(dialog);
            }
        }).show();
    }

    /**
     * Starts MainActivity with pos in the item_position extra.
     */
    private void startToMain(int pos) {
        Intent intent = new Intent(getActivity(), MainActivity.class);
        intent.putExtra("item_position", pos);
        startActivity(intent);
    }

    /**
     * onResume and onPause only call through to Fragment and add no work of their own.
     */
    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

}
