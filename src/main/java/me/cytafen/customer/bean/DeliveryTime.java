/*
 * Pairs a delivery time as shown to the user with the value stored for it, both as strings. It is
 * Serializable and has only getters and setters.
 */
package me.cytafen.customer.bean;

import java.io.Serializable;

public class DeliveryTime implements Serializable{
    private String delivery_time_view;//配送时间视图
    private String delivery_time_value;//配送时间值

    public String getDelivery_time_view() {
        return delivery_time_view;
    }

    public void setDelivery_time_view(String delivery_time_view) {
        this.delivery_time_view = delivery_time_view;
    }

    public String getDelivery_time_value() {
        return delivery_time_value;
    }

    public void setDelivery_time_value(String delivery_time_value) {
        this.delivery_time_value = delivery_time_value;
    }
}
