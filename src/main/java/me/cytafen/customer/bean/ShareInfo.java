/*
 * Holds the title, text, link URL and picture URL used when sharing a coupon, all as strings. It
 * is Serializable, so it can be put into an Intent or Bundle. It has only getters and setters with
 * no checks, and any field that is not set stays null.
 */
package me.cytafen.customer.bean;

import java.io.Serializable;

public class ShareInfo implements Serializable{
    private String share_coupon_title;
    private String share_coupon_content;
    private String share_coupon_url;
    private String share_coupon_pic;

    public String getShare_coupon_url() {
        return share_coupon_url;
    }

    public void setShare_coupon_url(String share_coupon_url) {
        this.share_coupon_url = share_coupon_url;
    }

    public String getShare_coupon_pic() {
        return share_coupon_pic;
    }

    public void setShare_coupon_pic(String share_coupon_pic) {
        this.share_coupon_pic = share_coupon_pic;
    }

    public String getShare_coupon_title() {
        return share_coupon_title;
    }

    public void setShare_coupon_title(String share_coupon_title) {
        this.share_coupon_title = share_coupon_title;
    }

    public String getShare_coupon_content() {
        return share_coupon_content;
    }

    public void setShare_coupon_content(String share_coupon_content) {
        this.share_coupon_content = share_coupon_content;
    }
}
