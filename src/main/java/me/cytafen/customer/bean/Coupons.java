/*
 * Splits the coupons for an order into a usable list and an unusable list. Both lists stay null
 * until they are set, and nothing here moves a coupon from one list to the other.
 */
package me.cytafen.customer.bean;

import java.io.Serializable;
import java.util.List;

/**
 * 订单可用和不可用的优惠券
 */

public class Coupons implements Serializable {

    private List<Coupon> usable;
    private List<Coupon> unusable;

    public List<Coupon> getUsable() {
        return usable;
    }

    public void setUsable(List<Coupon> usable) {
        this.usable = usable;
    }

    public List<Coupon> getUnusable() {
        return unusable;
    }

    public void setUnusable(List<Coupon> unusable) {
        this.unusable = unusable;
    }
}
