/*
 * Holds one saved delivery address: its id, the receiver's name and phone, the sender's name, and
 * the whole address as one string. The getters and setters do no checks, so any field may be null.
 * It is Serializable, so it can go through Java object serialization.
 */
package me.cytafen.customer.bean;

import java.io.Serializable;

/**
 * 收货地址(address 为完整地址文字)
 */

public class Address implements Serializable {

    private String address_id;
    private String contact;//收件人
    private String phone;
    private String address;
    private String send_contact;//发件人

    public String getAddress_id() {
        return address_id;
    }

    public void setAddress_id(String address_id) {
        this.address_id = address_id;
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

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getSend_contact() {
        return send_contact;
    }

    public void setSend_contact(String send_contact) {
        this.send_contact = send_contact;
    }
}
