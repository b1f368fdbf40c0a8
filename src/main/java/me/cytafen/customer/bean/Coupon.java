/*
 * Describes one coupon: its name, serial, status, type, money value, an order limit amount, start
 * date, expiry date or available days, and string lists for usable range and use conditions. It is
 * Serializable and comparable. Its natural ordering puts larger coupon_money first, so
 * Collections.sort on a list of coupons leaves the highest-value coupon at index 0.
 */
package me.cytafen.customer.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 优惠券
 */

public class Coupon implements Serializable,Comparable<Coupon> {

    private String coupon_name;//优惠券名称
    private String start_use_date;//起始使用时间
    private String status;//优惠券状态
    /**
     * Starts as an empty ArrayList, so the getter returns an empty list rather than null unless
     * the setter is given null. The setter keeps the caller's list itself, so later changes to
     * that list show here.
     */
    private List<String> usable_range = new ArrayList<String>();//适用范围
    private String coupon_sn;// 优惠券编号
    private int available_days;
    private double order_limit_money;
    private String coupon_type;
    private double coupon_money;
    private String date_of_expiry;
    /**
     * Like usable_range, starts empty and is replaced by reference through the setter.
     */
    private List<String> use_conditions = new ArrayList<String>();//使用限制

    public List<String> getUse_conditions() {
        return use_conditions;
    }

    public void setUse_conditions(List<String> use_conditions) {
        this.use_conditions = use_conditions;
    }

    public String getStart_use_date() {
        return start_use_date;
    }

    public void setStart_use_date(String start_use_date) {
        this.start_use_date = start_use_date;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public List<String> getUsable_range() {
        return usable_range;
    }

    public void setUsable_range(List<String> usable_range) {
        this.usable_range = usable_range;
    }

    public String getCoupon_sn() {
        return coupon_sn;
    }

    public void setCoupon_sn(String coupon_sn) {
        this.coupon_sn = coupon_sn;
    }

    public String getCoupon_name() {
        return coupon_name;
    }

    public void setCoupon_name(String coupon_name) {
        this.coupon_name = coupon_name;
    }

    public int getAvailable_days() {
        return available_days;
    }

    public void setAvailable_days(int available_days) {
        this.available_days = available_days;
    }

    public double getOrder_limit_money() {
        return order_limit_money;
    }

    public void setOrder_limit_money(double order_limit_money) {
        this.order_limit_money = order_limit_money;
    }

    public String getCoupon_type() {
        return coupon_type;
    }

    public void setCoupon_type(String coupon_type) {
        this.coupon_type = coupon_type;
    }

    public double getCoupon_money() {
        return coupon_money;
    }

    public void setCoupon_money(double coupon_money) {
        this.coupon_money = coupon_money;
    }

    public String getDate_of_expiry() {
        return date_of_expiry;
    }

    public void setDate_of_expiry(String date_of_expiry) {
        this.date_of_expiry = date_of_expiry;
    }

    @Override
    public int compareTo(Coupon coupon) {
        // Reversed order: a smaller coupon_money sorts after a larger one. Example: this at 5.0
        // and the other at 20.0 gives 1, so the 20.0 coupon comes first. Equal amounts give 0, and
        // so does NaN on either side, because both comparisons are then false. A null argument
        // throws NullPointerException.
        if(this.coupon_money < coupon.coupon_money){
            return 1;
        }else if(this.coupon_money > coupon.coupon_money){
            return -1;
        }else {
            return 0;
        }
    }
}
