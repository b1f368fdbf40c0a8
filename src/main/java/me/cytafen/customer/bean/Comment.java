/*
 * Holds one order review: its text, a star rating and the time it was written, all set through
 * plain setters.
 */
package me.cytafen.customer.bean;

import java.io.Serializable;

/**
 * 订单评价
 */

public class Comment implements Serializable {

    private String comment_content;//评价内容
    /**
     * setStar stores any int, so the 1 to 5 range holds only if whoever fills the bean keeps it;
     * create_time stays a String and is never parsed here.
     */
    private int star;//星级 1-5
    private String create_time;//评价时间

    public String getComment_content() {
        return comment_content;
    }

    public void setComment_content(String comment_content) {
        this.comment_content = comment_content;
    }

    public int getStar() {
        return star;
    }

    public void setStar(int star) {
        this.star = star;
    }

    public String getCreate_time() {
        return create_time;
    }

    public void setCreate_time(String create_time) {
        this.create_time = create_time;
    }
}
