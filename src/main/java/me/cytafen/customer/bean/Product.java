/*
 * Describes a product as it appears on the home page, in the cart and in an order: its identity
 * and display text, prices and freight in fen, stock, a chosen quantity, tier prices and detail
 * pictures. Besides plain getters and setters, it is Comparable, so a product list can be sorted
 * into a fixed order by id. The tier prices in more_price are ProductPrice objects, which sort by
 * their starting quantity.
 */
package me.cytafen.customer.bean;

import java.io.Serializable;
import java.util.List;

/**
 * 商品。价格和运费以分为单位；num 是购物车或订单里的数量
 */

public class Product implements Serializable, Comparable<Product> {

    private String product_id;//商品ID
    private String product_title;//标题
    private String product_name;//名称
    private String pic;//图片
    private String size;//规格
    private String unit;//单位
    private String tips;//促销提示
    private String yunwang_groupid;//客服群ID
    /**
     * All money fields are int counts of fen, so 1999 means 19.99 yuan, and adding prices involves
     * no floating-point rounding.
     */
    private int price;//单价(分)
    private int original_price;//市场价(分)
    private int freight;//运费(分)
    private int add_freight;//续件运费(分)
    /**
     * num is the chosen quantity, apart from stock_num, the amount left in stock; nothing here
     * keeps num within stock_num.
     */
    private int num;//数量
    private int stock_num;//库存
    private int freight_free_limit_num;//满多少件免运费
    /**
     * Each entry is a ProductPrice range; sorting this list orders it by min_num, lowest tier
     * first.
     */
    private List<ProductPrice> more_price;//阶梯价
    private List<String> desc_pics;//详情图片

    public String getProduct_id() {
        return product_id;
    }

    public void setProduct_id(String product_id) {
        this.product_id = product_id;
    }

    public String getProduct_title() {
        return product_title;
    }

    public void setProduct_title(String product_title) {
        this.product_title = product_title;
    }

    public String getProduct_name() {
        return product_name;
    }

    public void setProduct_name(String product_name) {
        this.product_name = product_name;
    }

    public String getPic() {
        return pic;
    }

    public void setPic(String pic) {
        this.pic = pic;
    }

    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public String getTips() {
        return tips;
    }

    public void setTips(String tips) {
        this.tips = tips;
    }

    public String getYunwang_groupid() {
        return yunwang_groupid;
    }

    public void setYunwang_groupid(String yunwang_groupid) {
        this.yunwang_groupid = yunwang_groupid;
    }

    public int getPrice() {
        return price;
    }

    public void setPrice(int price) {
        this.price = price;
    }

    public int getOriginal_price() {
        return original_price;
    }

    public void setOriginal_price(int original_price) {
        this.original_price = original_price;
    }

    public int getFreight() {
        return freight;
    }

    public void setFreight(int freight) {
        this.freight = freight;
    }

    public int getAdd_freight() {
        return add_freight;
    }

    public void setAdd_freight(int add_freight) {
        this.add_freight = add_freight;
    }

    public int getNum() {
        return num;
    }

    public void setNum(int num) {
        this.num = num;
    }

    public int getStock_num() {
        return stock_num;
    }

    public void setStock_num(int stock_num) {
        this.stock_num = stock_num;
    }

    public int getFreight_free_limit_num() {
        return freight_free_limit_num;
    }

    public void setFreight_free_limit_num(int freight_free_limit_num) {
        this.freight_free_limit_num = freight_free_limit_num;
    }

    public List<ProductPrice> getMore_price() {
        return more_price;
    }

    public void setMore_price(List<ProductPrice> more_price) {
        this.more_price = more_price;
    }

    public List<String> getDesc_pics() {
        return desc_pics;
    }

    public void setDesc_pics(List<String> desc_pics) {
        this.desc_pics = desc_pics;
    }

    /**
     * Ascending by product id, numerically for ids made of digits (shorter id first, then text
     * order), so the cart lists products in a fixed order.
     */
    @Override
    public int compareTo(Product product) {
        // A null id counts as the empty string, so a product without an id sorts before every
        // product that has one, and two such products compare equal.
        String a = product_id == null ? "" : product_id;
        String b = product.product_id == null ? "" : product.product_id;
        // Comparing lengths first gives numeric order for digit ids without parsing them, so a
        // long id cannot overflow: "9" sorts before "12" because it is one character shorter.
        if (a.length() != b.length()) {
            return a.length() < b.length() ? -1 : 1;
        }
        // At equal length, text order of digit strings is the same as numeric order, so "105"
        // comes before "120".
        return a.compareTo(b);
    }
}
