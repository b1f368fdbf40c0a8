/*
 * Wraps a server answer in one shape: an int success flag, a result, and an error code with a
 * message. data is typed as Object, so a caller must cast or convert it to the bean it expects,
 * such as HomeInfo or a list of Product.
 */
package me.cytafen.customer.bean;

/**
 * 服务器应答：is_success 为 1 时 data 是结果，否则 error_code 和 message 说明原因
 */

public class Response {

    private int is_success;
    private Object data;
    private String error_code;
    private String message;

    public int getIs_success() {
        return is_success;
    }

    public void setIs_success(int is_success) {
        this.is_success = is_success;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public String getError_code() {
        return error_code;
    }

    public void setError_code(String error_code) {
        this.error_code = error_code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
