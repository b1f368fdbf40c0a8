/*
 * Pairs a delivery date as shown to the user with the value stored for it, both as strings. It is
 * Serializable and has only getters and setters.
 */
package me.cytafen.customer.bean;

import java.io.Serializable;

public class DeliveryDate implements Serializable{

    private String delivery_date_view;//配送日期视图
    private String delivery_date_value;//配送日期值

    public String getDelivery_date_view() {
        return delivery_date_view;
    }

    public void setDelivery_date_view(String delivery_date_view) {
        this.delivery_date_view = delivery_date_view;
    }

    public String getDelivery_date_value() {
        return delivery_date_value;
    }

    public void setDelivery_date_value(String delivery_date_value) {
        this.delivery_date_value = delivery_date_value;
    }
}
