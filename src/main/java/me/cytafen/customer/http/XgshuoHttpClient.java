/*
 * Sends GET or POST calls to one API endpoint, naming the remote method as a query parameter, and
 * turns each reply into a call on an HttpCallback. request picks get or post, whose text handler
 * sends failures to notifyFailure and bodies to handleResponse; handleResponse parses the body as
 * a Response and picks success, server message or error. One static AsyncHttpClient is shared by
 * every call, so its timeout and cancel act on all requests.
 */
package me.cytafen.customer.http;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.conn.ConnectTimeoutException;

import java.net.ConnectException;
import java.net.SocketTimeoutException;

import me.cytafen.customer.bean.Response;

public class XgshuoHttpClient {
    private static AsyncHttpClient client = new AsyncHttpClient();

    static {
        // Set once before any request; 8000 ms applies to every call made through this class.
        client.setTimeout(8000);
    }

    public static void get(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        client.get(buildUrl(url), params, responseHandler);
        Log.i("get_request", buildUrl(url));
    }

    public static void post(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        client.post(buildUrl(url), params, responseHandler);
    }

    /**
     * A method value other than Method.GET or Method.POST sends nothing, so the callback is never
     * called.
     */
    public static void request(int method, String url, RequestParams params, final HttpCallback callback) {
        if (method == Method.GET) {
            get(url, params, new TextHttpResponseHandler() {
                @Override
                public void onFailure(int statusCode, Header[] headers, String response, Throwable e) {
                    notifyFailure(e, statusCode, callback);
                    Log.i("do_request", statusCode + response + e.getCause());
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, String response) {
                    handleResponse(response, callback);
                }
            });
        } else if (method == Method.POST) {
            post(url, params, new TextHttpResponseHandler() {
                @Override
                public void onFailure(int statusCode, Header[] headers, String response, Throwable e) {
                    notifyFailure(e, statusCode, callback);
                    Log.i("do_request", statusCode + response + e.getCause());
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, String response) {
                    handleResponse(response, callback);
                }
            });
        }

    }

    /**
     * Only the first matching branch reports, so a timeout or refused connection wins over the
     * status code; 500 is checked only when the cause is neither, and every other status gets the
     * general message.
     */
    private static void notifyFailure(Throwable e, int statusCode, HttpCallback callback) {
        if (e instanceof SocketTimeoutException || e instanceof ConnectTimeoutException) {
            callback.onError("网络连接超时,请重试");
        } else if (e instanceof ConnectException) {
            callback.onError("网络异常,请重试");
        } else if (statusCode == 500) {
            callback.onError("系统异常");
        } else {
            callback.onError("网络异常，连接失败");
        }
    }

    public static void cancel(Context context) {
        // Passing true lets requests that are already running be interrupted.
        client.cancelRequests(context, true);
    }

    private static void handleResponse(String response, HttpCallback callback) {
        Gson g = new Gson();
        Response data;
        try {
            data = g.fromJson(response, Response.class);
        } catch (JsonParseException e) {
            data = null;
        }
        // An empty or non-JSON body is no answer; it is told as the server's failure.
        if (data == null) {
            callback.onError("系统异常");
        } else if (data.getIs_success() == 1) {
            callback.onSuccess(data.getData());
        } else {
            callback.onMessage(data.getError_code(), data.getMessage());
        }
    }

    /**
     * Takes the API method name, not an HTTP method; the system property shop.api.url replaces the
     * default base when set, so "x" becomes the base followed by "?method=x".
     */
    private static String buildUrl(String method) {
        return System.getProperty("shop.api.url", "https://api.shop.example/api.php") + "?method=" + method;
    }

    public interface Method {
        int GET = 1;
        int POST = 2;
    }

}
