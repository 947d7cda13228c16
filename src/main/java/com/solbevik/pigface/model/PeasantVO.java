/*
 * Serializable bean holding one peasant's id, real name, id number, phone and address, each with a
 * plain getter and setter.
 */
package com.solbevik.pigface.model;

import java.io.Serializable;

/**
 * 农户视图
 */
public class PeasantVO implements Serializable {

    /**
     * Fixed so serialized copies stay readable across compatible changes to the fields.
     */
    private static final long serialVersionUID = 6346283105862571130L;

    /**
     * Boxed Long, so an unsaved or unknown peasant can carry a null id.
     */
    private Long id;

    private String realName;

    private String idNumber;

    private String phone;

    private String address;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getRealName() {
        return realName;
    }

    public void setRealName(String realName) {
        this.realName = realName;
    }

    public String getIdNumber() {
        return idNumber;
    }

    public void setIdNumber(String idNumber) {
        this.idNumber = idNumber;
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
}
