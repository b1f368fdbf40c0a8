/*
 * Carries a shipment's tracking number and its carrier name as two plain strings, both null until
 * set. It is Serializable like the other order beans.
 */
package me.cytafen.customer.bean;

import java.io.Serializable;

/**
 * 物流信息
 */

public class ExpressInfo implements Serializable {

    private String express_sn;//快递单号
    private String express_name;//快递公司

    public String getExpress_sn() {
        return express_sn;
    }

    public void setExpress_sn(String express_sn) {
        this.express_sn = express_sn;
    }

    public String getExpress_name() {
        return express_name;
    }

    public void setExpress_name(String express_name) {
        this.express_name = express_name;
    }
}
