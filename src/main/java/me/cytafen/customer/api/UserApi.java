/*
 * Builds the user requests: login, auth code, mobile change, feedback, version check, coupons,
 * invite, user detail and messages. Login, auth code, feedback, version and invite go out unsigned
 * with just their fields. The others read the stored secret from UserPrefs and concatenate userId,
 * the secret and each parameter name with its value in ascending name order. They run that text
 * through SignUtils.md5, upper-case it, and send it as sign beside key (the userId) and secret.
 * All requests are GETs through XgshuoHttpClient.
 */
package me.cytafen.customer.api;

import android.content.Context;

import com.loopj.android.http.RequestParams;

import me.cytafen.customer.http.HttpCallback;
import me.cytafen.customer.http.XgshuoHttpClient;
import me.cytafen.customer.util.SignUtils;
import me.cytafen.customer.util.UserPrefs;

public class UserApi {

    /**
     * Sends only the mobile and the code, unsigned, since no stored secret is read here.
     */
    public void login(String mobile, String authCode, HttpCallback callback) {
        RequestParams params = new RequestParams();
        params.add("mobile", mobile);
        params.add("auth_code", authCode);
        XgshuoHttpClient.request(XgshuoHttpClient.Method.GET, "c.user.login",
                params, callback);
    }

    /**
     * Carries only the mobile, with no signed fields.
     */
    public void sendAuthCode(String mobile, HttpCallback callback) {
        RequestParams params = new RequestParams();
        params.add("mobile", mobile);
        XgshuoHttpClient.request(XgshuoHttpClient.Method.GET, "c.user.auth_code",
                params, callback);
    }

    /**
     * 修改手机号
     */
    public void updateMobile(Context context, String userId, String currentMobile, String targetMobile,
                             String authCode, HttpCallback callback) {
        String secret = UserPrefs.getEncryptPwd(context);
        StringBuilder builder = new StringBuilder();
        // The names run auth_code, mobile, original_mobile, user_id. The target number is signed
        // and sent under mobile, and the current one under original_mobile.
        builder.append(userId)
                .append(secret)
                .append("auth_code").append(authCode)
                .append("mobile").append(targetMobile)
                .append("original_mobile").append(currentMobile)
                .append("user_id").append(userId);

        String sign = SignUtils.md5(builder.toString()).toUpperCase();
        RequestParams params = new RequestParams();
        params.add("user_id", userId);
        params.add("original_mobile", currentMobile);
        params.add("mobile", targetMobile);
        params.add("auth_code", authCode);

        // key repeats userId, as in every signed request here.
        params.add("key", userId);
        params.add("secret", secret);
        params.add("sign", sign);

        XgshuoHttpClient.request(XgshuoHttpClient.Method.GET, "c.user.mobile.update", params, callback);
    }

    /**
     * Unsigned although it carries userId; contact, content and user_id go out as given.
     */
    public void addFeedback(String contact, String content, String userId, HttpCallback callback) {
        RequestParams params = new RequestParams();
        params.add("content", content);
        params.add("user_id", userId);
        params.add("contact", contact);

        XgshuoHttpClient.request(XgshuoHttpClient.Method.GET, "c.feedback.add", params, callback);
    }

    public void getNewVersion( HttpCallback callback) {
        RequestParams params = new RequestParams();
        // client_type is the only parameter and is always android.
        params.add("client_type", "android");

        XgshuoHttpClient.request(XgshuoHttpClient.Method.GET, "c.app.new_version.get", params, callback);
    }

    public void searchCoupons(Context context, String userId, int start, HttpCallback callback) {
        String secret = UserPrefs.getEncryptPwd(context);
        StringBuilder builder = new StringBuilder();
        // For userId 7, secret S and start 0, the sign input is 7 + S + start0user_id7, and the
        // int start is sent as "0".
        builder.append(userId)
                .append(secret)
                .append("start")
                .append(start)
                .append("user_id")
                .append(userId);

        String sign = SignUtils.md5(builder.toString()).toUpperCase();
        RequestParams params = new RequestParams();
        params.add("user_id", userId);
        params.add("start", String.valueOf(start));

        params.add("key", userId);
        params.add("secret", secret);
        params.add("sign", sign);

        XgshuoHttpClient.request(XgshuoHttpClient.Method.GET, "c.coupon.search", params, callback);
    }

    public void exchangeCoupon(Context context, String userId, String couponCode, HttpCallback callback) {
        String secret = UserPrefs.getEncryptPwd(context);
        StringBuilder builder = new StringBuilder();
        // couponCode is signed and sent unchanged; the names run coupon_code, user_id.
        builder.append(userId)
                .append(secret)
                .append("coupon_code")
                .append(couponCode)
                .append("user_id")
                .append(userId);
        String sign = SignUtils.md5(builder.toString()).toUpperCase();

        RequestParams params = new RequestParams();
        params.add("user_id", userId);
        params.add("coupon_code", couponCode);

        params.add("key", userId);
        params.add("secret", secret);
        params.add("sign", sign);

        XgshuoHttpClient.request(XgshuoHttpClient.Method.GET, "c.coupon.exchange", params, callback);
    }

    /**
     * Looks up the invite by mobile only, without any signed fields.
     */
    public void getInvite(String mobile, HttpCallback callback) {
        RequestParams params = new RequestParams();
        params.add("mobile", mobile);
        XgshuoHttpClient.request(XgshuoHttpClient.Method.GET, "c.user.invite.get",
                params, callback);
    }


    public void getUserDetail(Context context, String userId, HttpCallback callback) {
        String secret = UserPrefs.getEncryptPwd(context);
        StringBuilder builder = new StringBuilder();
        // With user_id as the only parameter, the sign input is userId, secret, user_id and userId
        // again; userId 7 and secret S give 7 + S + user_id7.
        builder.append(userId)
                .append(secret)
                .append("user_id")
                .append(userId);

        String sign = SignUtils.md5(builder.toString()).toUpperCase();
        RequestParams params = new RequestParams();
        params.add("user_id", userId);

        params.add("key", userId);
        params.add("secret", secret);
        params.add("sign", sign);

        XgshuoHttpClient.request(XgshuoHttpClient.Method.GET, "c.user.detail.get", params, callback);
    }

    public void getMessageList(Context context, String userId, int start, HttpCallback callback) {
        String secret = UserPrefs.getEncryptPwd(context);
        StringBuilder builder = new StringBuilder();
        // Same sign layout and start field as searchCoupons; only the endpoint name differs.
        builder.append(userId)
                .append(secret)
                .append("start")
                .append(start)
                .append("user_id")
                .append(userId);

        String sign = SignUtils.md5(builder.toString()).toUpperCase();
        RequestParams params = new RequestParams();
        params.add("user_id", userId);
        params.add("start", String.valueOf(start));

        params.add("key", userId);
        params.add("secret", secret);
        params.add("sign", sign);
        XgshuoHttpClient.request(XgshuoHttpClient.Method.GET, "c.message.list.get", params, callback);
    }
}
