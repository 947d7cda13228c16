/*
 * Serializable view of one dead pig whose media are plain strings: face, whole-pig, group-photo
 * and mark-part images and a face video, plus problem and claim flags, timestamps and a version.
 * Unlike DeadPigVO, which holds PicturesVO objects, it carries no picture metadata, and its
 * accessors only store and return values.
 */
package com.solbevik.pigface.model;

import java.io.Serializable;
import java.util.Date;

/**
 * 理赔死猪视图
 */
public class DeadPigDataVO implements Serializable {

    private static final long serialVersionUID = 7759396417058974392L;

    private Long id;

    /**
     * Both flags are Boolean objects left null until set, not false as in DeadPigForm.
     */
    private Boolean isProblem;

    private Boolean isClaims;

    /**
     * The Date getters return the stored instance, so changing a returned Date changes this view.
     */
    private Date createTime;

    private Date lastUpdateTime;

    private Long entityVersion;

    /**
     * This class sets no format for the string; it is stored and returned unchanged.
     */
    private String pigFaceImg;

    private String wholePigImg;

    private String groupPhotoImg;

    private String markPartImg;

    /**
     * The video is held the same way as the images, as one string.
     */
    private String pigFaceVideo;


    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Boolean getIsProblem() {
        return isProblem;
    }

    public void setIsProblem(Boolean problem) {
        isProblem = problem;
    }

    public Boolean getIsClaims() {
        return isClaims;
    }

    public void setIsClaims(Boolean claims) {
        isClaims = claims;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public Date getLastUpdateTime() {
        return lastUpdateTime;
    }

    public void setLastUpdateTime(Date lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
    }

    public Long getEntityVersion() {
        return entityVersion;
    }

    public void setEntityVersion(Long entityVersion) {
        this.entityVersion = entityVersion;
    }

    public String getPigFaceImg() {
        return pigFaceImg;
    }

    public void setPigFaceImg(String pigFaceImg) {
        this.pigFaceImg = pigFaceImg;
    }

    public String getWholePigImg() {
        return wholePigImg;
    }

    public void setWholePigImg(String wholePigImg) {
        this.wholePigImg = wholePigImg;
    }

    public String getGroupPhotoImg() {
        return groupPhotoImg;
    }

    public void setGroupPhotoImg(String groupPhotoImg) {
        this.groupPhotoImg = groupPhotoImg;
    }

    public String getMarkPartImg() {
        return markPartImg;
    }

    public void setMarkPartImg(String markPartImg) {
        this.markPartImg = markPartImg;
    }

    public String getPigFaceVideo() {
        return pigFaceVideo;
    }

    public void setPigFaceVideo(String pigFaceVideo) {
        this.pigFaceVideo = pigFaceVideo;
    }
}
