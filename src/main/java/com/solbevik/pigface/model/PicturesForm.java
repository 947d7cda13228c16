/*
 * Carries one picture's data for sending to the server: the stored file's URL, its PicsType, where
 * it was taken, its order value and the pig-face AI fields. It is a plain bean of private fields,
 * each with a getter and a setter. Setters keep the given object as it is, and nothing is checked
 * or defaulted, so any field may be null.
 */
package com.solbevik.pigface.model;

import com.solbevik.pigface.enums.PicsType;

import java.io.Serializable;

/**
 * 图片表单. Its property names match PicturesVO's, so a JSON round trip copies one into the other.
 */
public class PicturesForm implements Serializable {

    /**
     * Fixed, so that Java serialization still accepts stored or passed instances after compatible
     * changes to the class.
     */
    private static final long serialVersionUID = -2281371523318829035L;

    private Long id;

    private String url;

    private PicsType type;

    /**
     * Latitude and longitude are kept as text, so no parsing or range check happens here.
     */
    private String latitude;

    private String longitude;

    private String address;

    private Integer sort;

    /**
     * Sent so a reloaded house photo still carries its AI count.
     */
    private Integer pigAiNumber;

    /**
     * In PicturesVO, a null here means the AI matched no earlier picture.
     */
    private Long aiPictureId;

    /**
     * The claimed pig's face is entered into the AI under this text.
     */
    private String remarks;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public PicsType getType() {
        return type;
    }

    public void setType(PicsType type) {
        this.type = type;
    }

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public Integer getSort() {
        return sort;
    }

    public void setSort(Integer sort) {
        this.sort = sort;
    }

    public Integer getPigAiNumber() {
        return pigAiNumber;
    }

    public void setPigAiNumber(Integer pigAiNumber) {
        this.pigAiNumber = pigAiNumber;
    }

    public Long getAiPictureId() {
        return aiPictureId;
    }

    public void setAiPictureId(Long aiPictureId) {
        this.aiPictureId = aiPictureId;
    }

    public String getRemarks() {
        return remarks;
    }

    public void setRemarks(String remarks) {
        this.remarks = remarks;
    }
}
