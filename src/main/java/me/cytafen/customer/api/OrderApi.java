/*
 * Builds each order request for XgshuoHttpClient: search, detail, placing, cancelling, paying,
 * commenting, discount lookup, completion and after-sale. Every method reads the stored secret
 * from UserPrefs. It then concatenates userId, the secret and the request's parameter names with
 * their values, passes the text through SignUtils.md5 and upper-cases the result. Each request
 * carries its plain parameters plus key (the userId again), secret and sign. Only addOrder signs
 * differently, through SignUtils.sign over a map, and only it is sent as POST.
 */
package me.cytafen.customer.api;

import android.content.Context;
import android.support.v4.util.ArrayMap;
import android.util.Log;

import com.loopj.android.http.RequestParams;

import me.cytafen.customer.http.HttpCallback;
import me.cytafen.customer.http.XgshuoHttpClient;
import me.cytafen.customer.util.SignUtils;
import me.cytafen.customer.util.UserPrefs;

public class OrderApi {
    /**
     * start is sent as its decimal text, and string concatenation gives the same digits, so start
     * 20 becomes start20 in the sign input and "20" in the request.
     */
    public void searchOrders(Context context, String userId, String orderType, int start,
                             HttpCallback callback) {
        String secret = UserPrefs.getEncryptPwd(context);
        // Names follow in ascending order (start, type, user_id), each directly followed by its
        // value, with no separators. For example, userId 7, secret S, start 0 and type 1 give 7 +
        // S + start0type1user_id7. A new parameter has to go both here, at its sorted position,
        // and into params below.
        String builder = userId +
                secret +
                "start" +
                start +
                "type" +
                orderType +
                "user_id" +
                userId;
        // The sign covers every sent parameter except key, secret and sign themselves, which are
        // appended afterwards.
        String sign = SignUtils.md5(builder).toUpperCase();

        RequestParams params = new RequestParams();
        params.add("user_id", userId);
        params.add("type", orderType);
        params.add("start", String.valueOf(start));

        // key repeats userId; every signed method in this class adds these three trailing fields
        // the same way.
        params.add("key", userId);
        params.add("secret", secret);
        params.add("sign", sign);
        XgshuoHttpClient.request(XgshuoHttpClient.Method.GET, "c.order.search", params, callback);
    }

    public void getOrderDetail(Context context, String userId, String orderSn,
                               HttpCallback callback) {
        String secret = UserPrefs.getEncryptPwd(context);
        StringBuilder builder = new StringBuilder();
        // Same layout as searchOrders, built with StringBuilder instead of +: userId, secret, then
        // order_sn and user_id with their values.
        builder.append(userId)
                .append(secret)
                .append("order_sn")
                .append(orderSn)
                .append("user_id")
                .append(userId);
        String sign = SignUtils.md5(builder.toString()).toUpperCase();
        RequestParams params = new RequestParams();
        params.add("user_id", userId);
        params.add("order_sn", orderSn);

        params.add("key", userId);
        params.add("secret", secret);
        params.add("sign", sign);
        XgshuoHttpClient.request(XgshuoHttpClient.Method.GET, "c.order.detail.get", params, callback);
    }

    /**
     * Takes the delivery address split into province, city and district ids and names. The int ids
     * become their decimal text for both the sign map and the request, so provinceId 11 is signed
     * and sent as 11.
     */
    public void addOrder(Context context, String user_id, String products, int provinceId, String provinceName,
                         int cityId, String cityName, int districtId, String districtName, String address,
                         String phone, String contact, String sendContact, String remark, String couponSn,
                         HttpCallback callback) {
        // Reads the secret through the application context rather than the caller's context,
        // unlike the other methods here.
        String secret = UserPrefs.getEncryptPwd(context.getApplicationContext());

        // The map holds exactly the fourteen fields sent below, without key, secret and sign, and
        // it goes to SignUtils.sign instead of a concatenated string.
        ArrayMap<String, String> paramMap = new ArrayMap<String, String>();
        paramMap.put("user_id", user_id);
        paramMap.put("products", products);
        // Spaces are stripped here and again in params, so the signed and the sent address match;
        // "No 5 Road" becomes "No5Road" in both.
        paramMap.put("address", address.replace(" ", ""));
        paramMap.put("contact", contact);
        paramMap.put("phone", phone);

        paramMap.put("province_id", String.valueOf(provinceId));
        paramMap.put("province_name", provinceName);
        paramMap.put("city_id", String.valueOf(cityId));
        paramMap.put("city_name", cityName);
        paramMap.put("district_id", String.valueOf(districtId));
        paramMap.put("district_name", districtName);
        paramMap.put("send_contact", sendContact);
        paramMap.put("remark", remark);
        paramMap.put("coupon_sn", couponSn);

        String sign = SignUtils.sign(secret, paramMap, user_id);

        // Every name added here except key, secret and sign also appears in paramMap with the same
        // value, so a field added to one must be added to the other.
        RequestParams params = new RequestParams();
        params.add("user_id", user_id);
        params.add("products", products);
        params.add("address", address.replace(" ", ""));
        params.add("phone", phone);
        params.add("send_contact", sendContact);
        params.add("contact", contact);

        params.add("province_id", String.valueOf(provinceId));
        params.add("province_name", provinceName);
        params.add("city_id", String.valueOf(cityId));
        params.add("city_name", cityName);
        params.add("district_id", String.valueOf(districtId));
        params.add("district_name", districtName);
        params.add("remark", remark);
        params.add("coupon_sn", couponSn);

        params.add("key", user_id);
        params.add("secret", secret);
        params.add("sign", sign);
        Log.i("take_order",sendContact);
        XgshuoHttpClient.request(XgshuoHttpClient.Method.POST, "c.order.add", params, callback);
    }

    /**
     * 取消订单
     */
    public void cancelOrder(Context context, String userId, String orderSn, String whyCancel,
                            HttpCallback callback) {
        // why_cancel comes after user_id in the sign string, which keeps the names in ascending
        // order: order_sn, user_id, why_cancel.
        String secret = UserPrefs.getEncryptPwd(context);
        String builder = userId +
                secret +
                "order_sn" +
                orderSn +
                "user_id" +
                userId +
                "why_cancel" +
                whyCancel;
        String sign = SignUtils.md5(builder).toUpperCase();

        RequestParams params = new RequestParams();
        params.add("user_id", userId);
        params.add("order_sn", orderSn);
        params.add("why_cancel", whyCancel);

        params.add("key", userId);
        params.add("secret", secret);
        params.add("sign", sign);
        XgshuoHttpClient.request(XgshuoHttpClient.Method.GET, "c.order.cancel", params, callback);
    }

    /**
     * 发起支付
     */
    public void payOrder(Context context, String userId, String orderSn, String payType,
                         HttpCallback callback) {
        String secret = UserPrefs.getEncryptPwd(context);
        // pay_source is always the literal app in both the sign string and the request. The names
        // run order_sn, pay_mode, pay_source, user_id.
        String builder = userId +
                secret +
                "order_sn" +
                orderSn +
                "pay_mode" +
                payType +
                "pay_source" +
                "app" +
                "user_id" +
                userId;
        String sign = SignUtils.md5(builder).toUpperCase();

        RequestParams params = new RequestParams();
        params.add("user_id", userId);
        params.add("order_sn", orderSn);
        // payType is sent under the name pay_mode, and the sign string uses that same name.
        params.add("pay_mode", payType);
        params.add("pay_source", "app");

        params.add("key", userId);
        params.add("secret", secret);
        params.add("sign", sign);
        XgshuoHttpClient.request(XgshuoHttpClient.Method.GET, "c.order.pay", params, callback);
    }

    /**
     * 发送评论订单
     */
    public void addOrderComment(Context context, String userId, String orderSn, int star,
                                String content, HttpCallback callback) {
        String secret = UserPrefs.getEncryptPwd(context);

        // star is an int concatenated directly, so a rating of 5 adds star5. content is appended
        // as given, spaces included, unlike the address in addOrder.
        String builder = userId +
                secret +
                "comment_content" +
                content +
                "order_sn" +
                orderSn +
                "star" +
                star +
                "user_id" +
                userId;
        String sign = SignUtils.md5(builder).toUpperCase();

        RequestParams params = new RequestParams();
        params.add("user_id", userId);
        params.add("order_sn", orderSn);
        params.add("star", String.valueOf(star));
        params.add("comment_content", content);

        params.add("key", userId);
        params.add("secret", secret);
        params.add("sign", sign);
        XgshuoHttpClient.request(XgshuoHttpClient.Method.GET, "c.order.comment.add", params, callback);
    }

    public void getFavorableOrders(Context context, String userId, String productIds, HttpCallback callback) {
        String secret = UserPrefs.getEncryptPwd(context);

        // productIds is one string, sent under products and signed as is, with no splitting or
        // joining here.
        String builder = userId +
                secret +
                "products" +
                productIds +
                "user_id" +
                userId;
        String sign = SignUtils.md5(builder).toUpperCase();

        RequestParams params = new RequestParams();
        params.add("user_id", userId);
        params.add("products", productIds);

        params.add("key", userId);
        params.add("secret", secret);
        params.add("sign", sign);

        XgshuoHttpClient.request(XgshuoHttpClient.Method.GET, "c.order.favorable.get", params, callback);
    }

    public void completeOrder(Context context, String userId, String orderSn, HttpCallback callback) {
        String secret = UserPrefs.getEncryptPwd(context);
        // Same sign layout as getOrderDetail; only the endpoint name differs.
        String builder = userId +
                secret +
                "order_sn" +
                orderSn +
                "user_id" +
                userId;
        String sign = SignUtils.md5(builder).toUpperCase();

        RequestParams params = new RequestParams();
        params.add("user_id", userId);
        params.add("order_sn", orderSn);

        params.add("key", userId);
        params.add("secret", secret);
        params.add("sign", sign);
        XgshuoHttpClient.request(XgshuoHttpClient.Method.GET, "c.order.complete", params, callback);
    }

    /**
     * 申请售后
     */
    public void applyAfterSale(Context context, String userId, String orderSn, String isRefund,
                               String refundMoney, HttpCallback callback) {
        String secret = UserPrefs.getEncryptPwd(context);
        // isRefund and refundMoney arrive as text, so they are signed and sent without conversion.
        // The names run is_refund, order_sn, refund_money, user_id.
        String builder = userId +
                secret +
                "is_refund" +
                isRefund +
                "order_sn" +
                orderSn +
                "refund_money" +
                refundMoney +
                "user_id" +
                userId;
        String sign = SignUtils.md5(builder).toUpperCase();

        RequestParams params = new RequestParams();
        params.add("user_id", userId);
        params.add("order_sn", orderSn);
        params.add("is_refund", isRefund);
        params.add("refund_money", refundMoney);

        params.add("key", userId);
        params.add("secret", secret);
        params.add("sign", sign);
        XgshuoHttpClient.request(XgshuoHttpClient.Method.GET, "c.order.after_sale", params, callback);
    }


}
