/*
 * Gathers in one object what the home page shows: a product list, advertisements that each carry
 * their own products, and column entries. All three lists stay null until they are set, and the
 * class is not Serializable.
 */
package me.cytafen.customer.bean;

import java.util.List;

/**
 * 首页数据：商品、广告和栏目
 */

public class HomeInfo {

    private List<Product> products;
    private List<Advertisement> ads;
    private List<Column> columns;

    public List<Product> getProducts() {
        return products;
    }

    public void setProducts(List<Product> products) {
        this.products = products;
    }

    public List<Advertisement> getAds() {
        return ads;
    }

    public void setAds(List<Advertisement> ads) {
        this.ads = ads;
    }

    public List<Column> getColumns() {
        return columns;
    }

    public void setColumns(List<Column> columns) {
        this.columns = columns;
    }
}
