/*
 * Collects the choices on a delivery form: the chosen province, city and district objects, the
 * receiver's name and phone, the sender's name and the street-level detail. getFullAddress joins
 * these into one address string with no separators between the parts.
 */
package me.cytafen.customer.bean;

import java.io.Serializable;

/**
 * 收货人信息：省市区、联系人、电话、发件人和详细地址
 */

public class ReceiverInfo implements Serializable {

    private Province province;
    private City city;
    private District district;
    private String contact;
    private String phone;
    private String send_contact;
    private String detailAddress;

    public Province getProvince() {
        return province;
    }

    public void setProvince(Province province) {
        this.province = province;
    }

    public City getCity() {
        return city;
    }

    public void setCity(City city) {
        this.city = city;
    }

    public District getDistrict() {
        return district;
    }

    public void setDistrict(District district) {
        this.district = district;
    }

    public String getContact() {
        return contact;
    }

    public void setContact(String contact) {
        this.contact = contact;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getSend_contact() {
        return send_contact;
    }

    public void setSend_contact(String send_contact) {
        this.send_contact = send_contact;
    }

    public String getDetailAddress() {
        return detailAddress;
    }

    public void setDetailAddress(String detailAddress) {
        this.detailAddress = detailAddress;
    }

    /** Province, city and district names followed by the detail address, as the server stores it. */
    public String getFullAddress() {
        // Province must be set, because its name is read without a null check; a missing city or
        // district adds nothing. For example, 广东省, 广州市, no district and "某路1号" give "广东省广州市某路1号".
        return province.getProvince_name() + (city == null ? "" : city.getCity_name())
                + (district == null ? "" : district.getDistrict_name()) + detailAddress;
    }
}
