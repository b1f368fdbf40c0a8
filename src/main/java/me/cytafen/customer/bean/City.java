/*
 * Holds one city's int id, its name and its districts, the middle level of the Province, City and
 * District tree that ReceiverInfo refers to. Nothing is checked, and districts stays null until it
 * is set.
 */
package me.cytafen.customer.bean;

import java.io.Serializable;
import java.util.List;

/**
 * 城市及其区县
 */

public class City implements Serializable {

    private int city_id;
    private String city_name;
    private List<District> districts;

    public int getCity_id() {
        return city_id;
    }

    public void setCity_id(int city_id) {
        this.city_id = city_id;
    }

    public String getCity_name() {
        return city_name;
    }

    public void setCity_name(String city_name) {
        this.city_name = city_name;
    }

    public List<District> getDistricts() {
        return districts;
    }

    public void setDistricts(List<District> districts) {
        this.districts = districts;
    }
}
