/*
 * Builds the two address requests and sends each as a GET through XgshuoHttpClient to the given
 * callback. The address list is signed with the secret stored in UserPrefs; the region list
 * carries no parameters at all.
 */
package me.cytafen.customer.api;

import android.content.Context;

import com.loopj.android.http.RequestParams;

import me.cytafen.customer.http.HttpCallback;
import me.cytafen.customer.http.XgshuoHttpClient;
import me.cytafen.customer.util.SignUtils;
import me.cytafen.customer.util.UserPrefs;

public class AddressApi {

    public void getAddressList(Context context, String userId, HttpCallback callback) {
        String secret = UserPrefs.getEncryptPwd(context);
        // Sign input is userId, the secret, then each sent name followed by its value; userId 7
        // and secret S give 7 + S + user_id7.
        String builder = userId +
                secret +
                "user_id" +
                userId;
        String sign = SignUtils.md5(builder).toUpperCase();
        RequestParams params = new RequestParams();
        params.add("user_id", userId);

        params.add("key", userId);
        params.add("secret", secret);
        params.add("sign", sign);
        XgshuoHttpClient.request(XgshuoHttpClient.Method.GET, "c.user.address.list", params, callback);
    }

    public void getRegionList(Context context, HttpCallback callback) {
        XgshuoHttpClient.request(XgshuoHttpClient.Method.GET, "c.region.list.get", null, callback);
    }

}
