/*
 * Represents a customer record: user id, mobile number, a password_encrypt string, a last order
 * time and two counters, one for unpaid orders and one for usable coupons. It is Serializable and
 * stores every value exactly as given.
 */
package me.cytafen.customer.bean;

import java.io.Serializable;

/**
 *用户对象
 */

public class User implements Serializable{


    private String user_id;
    private String mobile;
    private String password_encrypt;
    /**
     * A plain long. This class fixes no unit or epoch for it, and an unset value reads as 0.
     */
    private long last_add_order_time;
    /**
     * Both counters default to 0, and nothing here keeps them from going negative.
     */
    private int not_paying_order_num;
    private int usable_coupon_num;

    public long getLast_add_order_time() {
        return last_add_order_time;
    }

    public void setLast_add_order_time(long last_add_order_time) {
        this.last_add_order_time = last_add_order_time;
    }

    public int getNot_paying_order_num() {
        return not_paying_order_num;
    }

    public void setNot_paying_order_num(int not_paying_order_num) {
        this.not_paying_order_num = not_paying_order_num;
    }

    public int getUsable_coupon_num() {
        return usable_coupon_num;
    }

    public void setUsable_coupon_num(int usable_coupon_num) {
        this.usable_coupon_num = usable_coupon_num;
    }

    public String getUser_id() {
        return user_id;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getPassword_encrypt() {
        return password_encrypt;
    }

    public void setPassword_encrypt(String password_encrypt) {
        this.password_encrypt = password_encrypt;
    }
}
