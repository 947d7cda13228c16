/*
 * Serializable form for one dead pig, the element type of ClaimsForm's dead-pig list: id, version,
 * problem and claim flags, and its face, whole-pig, group-photo and mark-part pictures and face
 * video as PicturesForm objects.
 */
package com.solbevik.pigface.model;

import java.io.Serializable;

public class DeadPigForm implements Serializable {


    private static final long serialVersionUID = -6755280164175570849L;

    private Long id;

    /**
     * The flags start as false, so a fresh form reads as neither problem nor claim; the setters
     * still accept null, after which unboxing would throw.
     */
    private Boolean isProblem = false;

    private Boolean isClaims = false;

    private Long entityVersion;

    /**
     * Each picture field holds one PicturesForm, stored by reference and null until set.
     */
    private PicturesForm pigFaceImg;

    private PicturesForm wholePigImg;

    private PicturesForm groupPhotoImg;

    private PicturesForm markPartImg;

    /**
     * The video uses the same PicturesForm type as the still images.
     */
    private PicturesForm pigFaceVideo;

    public Long getEntityVersion() {
        return entityVersion;
    }

    public void setEntityVersion(Long entityVersion) {
        this.entityVersion = entityVersion;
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

    public PicturesForm getPigFaceImg() {
        return pigFaceImg;
    }

    public void setPigFaceImg(PicturesForm pigFaceImg) {
        this.pigFaceImg = pigFaceImg;
    }

    public PicturesForm getWholePigImg() {
        return wholePigImg;
    }

    public void setWholePigImg(PicturesForm wholePigImg) {
        this.wholePigImg = wholePigImg;
    }

    public PicturesForm getGroupPhotoImg() {
        return groupPhotoImg;
    }

    public void setGroupPhotoImg(PicturesForm groupPhotoImg) {
        this.groupPhotoImg = groupPhotoImg;
    }

    public PicturesForm getMarkPartImg() {
        return markPartImg;
    }

    public void setMarkPartImg(PicturesForm markPartImg) {
        this.markPartImg = markPartImg;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public PicturesForm getPigFaceVideo() {
        return pigFaceVideo;
    }

    public void setPigFaceVideo(PicturesForm pigFaceVideo) {
        this.pigFaceVideo = pigFaceVideo;
    }
}
