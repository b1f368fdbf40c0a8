/*
 * Receives a request's outcome: data, a failure text, or a server error code with its message.
 */
package me.cytafen.customer.http;

public interface HttpCallback {
    void onSuccess(Object data);

    void onError(String msg);

    void onMessage(String errorCode, String msg);
}
