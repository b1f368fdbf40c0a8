/*
 * Holds one message's title, creation time and body as plain strings. Unlike Notice, which carries
 * only a link to the detail, this class holds the full content itself.
 */
package me.cytafen.customer.bean;

/**
 * 消息
 */

public class Message {

    private String title;
    private String create_time;
    private String content;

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

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
