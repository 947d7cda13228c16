/*
 * Holds one picture as the app reads it back. It has the same fields as PicturesForm except
 * remarks, plus createTime. Each field has a plain getter and setter with no checks, so a blank
 * instance has every field null. Because it is Serializable, it can travel in an Intent extra, and
 * ClaimsConfirmTest reads one back with getSerializableExtra.
 */
package com.solbevik.pigface.model;

import com.solbevik.pigface.enums.PicsType;

import java.io.Serializable;
import java.util.Date;

/**
 * 图片视图. A blank instance is used as the empty "take photo" slot of a grid.
 */
public class PicturesVO implements Serializable {

    private static final long serialVersionUID = 4153406278212297416L;

    private Long id;

    private String url;

    private PicsType type;

    private String latitude;

    private String longitude;

    private String address;

    private Integer sort;

    /**
     * AI 点数结果 of a farm photo.
     */
    private Integer pigAiNumber;

    /**
     * Id of the earlier picture the AI matched this pig face with.
     */
    private Long aiPictureId;

    /**
     * A mutable java.util.Date, and the setter keeps the caller's own object, so later changes to
     * that object show here.
     */
    private Date createTime;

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

    /**
     * Null when the AI found no earlier match, and ClaimsConfirmTest expects null for a face the
     * AI has not seen.
     */
    public Long getAiPictureId() {
        return aiPictureId;
    }

    public void setAiPictureId(Long aiPictureId) {
        this.aiPictureId = aiPictureId;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }
}
