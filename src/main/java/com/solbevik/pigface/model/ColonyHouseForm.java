/*
 * Serializable bean holding one colony house's id, the id of its insurance and two lists of
 * picture forms, with a getter and setter for each field.
 */
package com.solbevik.pigface.model;

import java.io.Serializable;
import java.util.List;

/**
 * 圈舍表单. Built from ColonyHouseVO by a JSON round trip, so the property names match its.
 */
public class ColonyHouseForm implements Serializable {

    /**
     * Keeping this value fixed lets serialized copies be read back after compatible field changes.
     * Changing it makes older serialized data fail to load.
     */
    private static final long serialVersionUID = -4829510371538230468L;

    private Long id;

    private Long insuranceId;

    /**
     * May be null when the source carried no such list; callers should check before iterating.
     */
    private List<PicturesForm> farmPictureList;

    private List<PicturesForm> environmentPictureList;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getInsuranceId() {
        return insuranceId;
    }

    public void setInsuranceId(Long insuranceId) {
        this.insuranceId = insuranceId;
    }

    public List<PicturesForm> getFarmPictureList() {
        return farmPictureList;
    }

    public void setFarmPictureList(List<PicturesForm> farmPictureList) {
        this.farmPictureList = farmPictureList;
    }

    public List<PicturesForm> getEnvironmentPictureList() {
        return environmentPictureList;
    }

    public void setEnvironmentPictureList(List<PicturesForm> environmentPictureList) {
        this.environmentPictureList = environmentPictureList;
    }
}
