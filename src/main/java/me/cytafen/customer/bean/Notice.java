/*
 * One entry of the message list: a title, a creation time and the url of the message's detail. It
 * carries no content of its own; the detail is found through message_detail_url.
 */
package me.cytafen.customer.bean;

/**
 * 消息列表中的通知
 */

public class Notice {

    private String title;
    private String create_time;
    private String message_detail_url;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getCreate_time() {
        return create_time;
    }

    public void setCreate_time(String create_time) {
        this.create_time = create_time;
    }

    public String getMessage_detail_url() {
        return message_detail_url;
    }

    public void setMessage_detail_url(String message_detail_url) {
        this.message_detail_url = message_detail_url;
    }
}
