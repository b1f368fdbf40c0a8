/*
 * Builds the unsigned catalogue requests: home page data, one product's detail, base data for
 * several products, and the products of a column. None reads UserPrefs or adds key, secret or
 * sign. Each puts its arguments into RequestParams and sends a GET through XgshuoHttpClient.
 */
package me.cytafen.customer.api;

import com.loopj.android.http.RequestParams;

import me.cytafen.customer.http.HttpCallback;
import me.cytafen.customer.http.XgshuoHttpClient;

public class ProductApi {

    public void getAppIndex(String channel, HttpCallback callback) {
        RequestParams params = new RequestParams();
        // The channel argument travels under the name version.
        params.add("version", channel);

        XgshuoHttpClient.request(XgshuoHttpClient.Method.GET, "c.app.index", params, callback);
    }

    public void getProductDetail(String productId, HttpCallback callback) {
        RequestParams params = new RequestParams();
        // String.valueOf leaves a String unchanged, but a null productId becomes the text null.
        params.add("product_id", String.valueOf(productId));
        XgshuoHttpClient.request(XgshuoHttpClient.Method.GET, "c.product.detail.get", params, callback);
    }

    public void getProductBaseList(String productIds, HttpCallback callback) {
        RequestParams params = new RequestParams();
        params.add("product_ids", String.valueOf(productIds));
        XgshuoHttpClient.request(XgshuoHttpClient.Method.GET, "c.product.base.list.get", params, callback);
    }

    public void getProductList(int columnId, HttpCallback callback) {
        RequestParams params = new RequestParams();
        params.add("column_id", String.valueOf(columnId));

        XgshuoHttpClient.request(XgshuoHttpClient.Method.GET, "c.product.list.get", params, callback);
    }

}
