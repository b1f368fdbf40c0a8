/*
 * Models one order as a flat, Serializable record: identifiers, contact number, money amounts,
 * times kept as strings, status, yes/no flags kept as strings, the product list, and nested
 * objects for delivery address, express info, comment and coupons. The class only holds values and
 * computes nothing. Amounts such as product_total_money, freight, use_coupon_money, real_pay_money
 * and unpaid_money are not checked against each other here. Serializing an Order succeeds only if
 * the products list and every non-null nested object are themselves serializable.
 */
package me.cytafen.customer.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 订单
 */

public class Order implements Serializable{
    private String order_sn;//订单编号
    private String mobile;//手机号
    private double order_money;//订单金额
    private double unpaid_money;//未支付金额
    /**
     * status and status_value are two separate fields, and nothing in this class keeps them in
     * step.
     */
    private String status;//订单状态
    /**
     * Starts as an empty list, so a freshly built Order reports no products rather than null.
     * setProducts replaces the reference, and passing null makes the getter return null.
     */
    private List<Product> products = new ArrayList<>();
    private String create_time;//订单创建时间
    private String paid_time;//订单支付时间
    /**
     * Kept as a string rather than a boolean, so callers compare it as text. This class does not
     * fix which values it may hold.
     */
    private String is_allow_cancel;//订单是否可以取消
    private String coupon_sn;//优惠券ID
    private double use_coupon_money;//优惠券金额
    private double favorable_money;//订单其他优惠金额
    private ExpressInfo express_info;//物流信息
    private String prepay_id;//预支付ＩＤ
    private Comment comment;//评价信息
    private String user_id;//用户ＩＤ
    /**
     * The order holds a Coupons object for the whole order and, separately, one Coupon in
     * delivery_coupon and a coupon_sn string. This class does not link the three.
     */
    private Coupons coupons;//该订单可用的优惠券列表
    private Address delivery_info;
    private Coupon delivery_coupon;
    private double freight;//运费
    private String delivery_time;
    private double product_total_money;//商品总金额
    private double real_pay_money;//实际支付金额
    /**
     * Stored next to freight, but this class does not apply the threshold. Any free-freight rule
     * is worked out elsewhere or by whoever sets freight.
     */
    private double freight_free_limit_money;//免运费金额门槛
    private String yunwang_groupid;//云网群ID
    private String status_value;//订单状态值
    /**
     * Like is_allow_cancel, a flag kept as a string whose allowed values are not fixed here.
     */
    private String is_allow_after_sale;//是否可申请售后

    public String getIs_allow_after_sale() {
        return is_allow_after_sale;
    }

    public void setIs_allow_after_sale(String is_allow_after_sale) {
        this.is_allow_after_sale = is_allow_after_sale;
    }

    public String getStatus_value() {
        return status_value;
    }

    public void setStatus_value(String status_value) {
        this.status_value = status_value;
    }

    public String getYunwang_groupid() {
        return yunwang_groupid;
    }

    public void setYunwang_groupid(String yunwang_groupid) {
        this.yunwang_groupid = yunwang_groupid;
    }

    public double getFavorable_money() {
        return favorable_money;
    }

    public void setFavorable_money(double favorable_money) {
        this.favorable_money = favorable_money;
    }

    public ExpressInfo getExpress_info() {
        return express_info;
    }

    public void setExpress_info(ExpressInfo express_info) {
        this.express_info = express_info;
    }

    public String getOrder_sn() {
        return order_sn;
    }

    public void setOrder_sn(String order_sn) {
        this.order_sn = order_sn;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public List<Product> getProducts() {
        return products;
    }

    public void setProducts(List<Product> products) {
        // Stores the list reference as given, so later changes made by the caller show up in this
        // order.
        this.products = products;
    }

    public double getOrder_money() {
        return order_money;
    }

    public void setOrder_money(double order_money) {
        this.order_money = order_money;
    }

    public double getUnpaid_money() {
        return unpaid_money;
    }

    public void setUnpaid_money(double unpaid_money) {
        this.unpaid_money = unpaid_money;
    }

    public String getCreate_time() {
        return create_time;
    }

    public void setCreate_time(String create_time) {
        this.create_time = create_time;
    }

    public String getPaid_time() {
        return paid_time;
    }

    public void setPaid_time(String paid_time) {
        this.paid_time = paid_time;
    }

    public String getIs_allow_cancel() {
        return is_allow_cancel;
    }

    public void setIs_allow_cancel(String is_allow_cancel) {
        this.is_allow_cancel = is_allow_cancel;
    }

    public String getCoupon_sn() {
        return coupon_sn;
    }

    public void setCoupon_sn(String coupon_sn) {
        this.coupon_sn = coupon_sn;
    }

    public double getUse_coupon_money() {
        return use_coupon_money;
    }

    public void setUse_coupon_money(double use_coupon_money) {
        this.use_coupon_money = use_coupon_money;
    }

    public String getPrepay_id() {
        return prepay_id;
    }

    public void setPrepay_id(String prepay_id) {
        this.prepay_id = prepay_id;
    }

    public Comment getComment() {
        return comment;
    }

    public void setComment(Comment comment) {
        this.comment = comment;
    }

    public String getUser_id() {
        return user_id;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }

    public Coupons getCoupons() {
        return coupons;
    }

    public void setCoupons(Coupons coupons) {
        this.coupons = coupons;
    }

    public Address getDelivery_info() {
        return delivery_info;
    }

    public void setDelivery_info(Address delivery_info) {
        this.delivery_info = delivery_info;
    }

    public Coupon getDelivery_coupon() {
        return delivery_coupon;
    }

    public void setDelivery_coupon(Coupon delivery_coupon) {
        this.delivery_coupon = delivery_coupon;
    }

    public double getFreight() {
        return freight;
    }

    public void setFreight(double freight) {
        this.freight = freight;
    }

    public String getDelivery_time() {
        return delivery_time;
    }

    public void setDelivery_time(String delivery_time) {
        this.delivery_time = delivery_time;
    }

    public double getProduct_total_money() {
        return product_total_money;
    }

    public void setProduct_total_money(double product_total_money) {
        this.product_total_money = product_total_money;
    }

    public double getReal_pay_money() {
        return real_pay_money;
    }

    public void setReal_pay_money(double real_pay_money) {
        this.real_pay_money = real_pay_money;
    }

    public double getFreight_free_limit_money() {
        return freight_free_limit_money;
    }

    public void setFreight_free_limit_money(double freight_free_limit_money) {
        this.freight_free_limit_money = freight_free_limit_money;
    }
}
