/*
 * Holds one price tier of a product: the quantity range from min_num to max_num and the unit price
 * in fen that applies inside it. Product keeps a list of these, and compareTo lets that list be
 * sorted by starting quantity.
 */
package me.cytafen.customer.bean;

import java.io.Serializable;

/**
 * 阶梯价：购买数量在 min_num 到 max_num 之间时的单价(分)
 */

public class ProductPrice implements Serializable, Comparable<ProductPrice> {

    private int min_num;//起始数量
    private int max_num;//最大数量
    private int price;//单价(分)

    public int getMin_num() {
        return min_num;
    }

    public void setMin_num(int min_num) {
        this.min_num = min_num;
    }

    public int getMax_num() {
        return max_num;
    }

    public void setMax_num(int max_num) {
        this.max_num = max_num;
    }

    public int getPrice() {
        return price;
    }

    public void setPrice(int price) {
        this.price = price;
    }

    /**
     * Ascending by min_num, so the lowest tier comes first and the open-ended one last.
     */
    @Override
    public int compareTo(ProductPrice productPrice) {
        if (this.min_num < productPrice.min_num) {
            return -1;
        } else if (this.min_num > productPrice.min_num) {
            return 1;
        } else {
            // Tiers with the same min_num count as equal, so a stable sort such as
            // Collections.sort keeps them in their existing order.
            return 0;
        }
    }
}
