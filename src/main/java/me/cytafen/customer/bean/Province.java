/*
 * Holds one province's int id, its name and its cities, the top of the Province, City and District
 * tree that ReceiverInfo takes the chosen place from. The list field is named citys and stays null
 * until it is set.
 */
package me.cytafen.customer.bean;

import java.io.Serializable;
import java.util.List;

/**
 * 省份及其城市
 */

public class Province implements Serializable {

    private int province_id;
    private String province_name;
    private List<City> citys;

    public int getProvince_id() {
        return province_id;
    }

    public void setProvince_id(int province_id) {
        this.province_id = province_id;
    }

    public String getProvince_name() {
        return province_name;
    }

    public void setProvince_name(String province_name) {
        this.province_name = province_name;
    }

    public List<City> getCitys() {
        return citys;
    }

    public void setCitys(List<City> citys) {
        this.citys = citys;
    }
}
