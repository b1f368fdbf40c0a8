/*
 * One home-page advertisement: a name, a link url, a picture and the products it features, held in
 * plain fields with getters and setters. Unlike Product it is not Serializable, and products stays
 * null until it is set.
 */
package me.cytafen.customer.bean;

import java.util.List;

/**
 * 首页广告
 */

public class Advertisement {

    private String name;
    private String url;
    private String pic;
    private List<Product> products;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getPic() {
        return pic;
    }

    public void setPic(String pic) {
        this.pic = pic;
    }

    public List<Product> getProducts() {
        return products;
    }

    public void setProducts(List<Product> products) {
        this.products = products;
    }
}
