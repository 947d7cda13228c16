/*
 * Serializable view of one dead pig: flags, timestamps, version, two picture lists, and single
 * face, whole-pig, group-photo, mark-part and face-video pictures, all as PicturesVO. ClaimsVO
 * holds these in its claims and non-claims lists. Accessors store and return references as given,
 * with no derived values.
 */
package com.solbevik.pigface.model;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

public class DeadPigVO implements Serializable {

    private static final long serialVersionUID = 1504234254542016026L;

    private Long id;

    /**
     * Unlike DeadPigForm, the flags have no initializer and stay null until set; unboxing them
     * without a check throws NullPointerException.
     */
    private Boolean isProblem;

    private Boolean isClaims;

    /**
     * The getters hand back the stored Date, so modifying the result modifies this view.
     */
    private Date createTime;

    private Date lastUpdateTime;

    private Long entityVersion;

    /**
     * Each list holds several pictures, while the fields below hold one picture apiece; either
     * kind stays null until set.
     */
    private List<PicturesVO> deadPigPictureList;

    /**
     * Kept separate from deadPigPictureList; nothing here compares or merges the two.
     */
    private List<PicturesVO> similarDeadPigPictureList;

    private PicturesVO pigFacePicture;

    private PicturesVO wholePigPicture;

    private PicturesVO groupPhotoPicture;

    private PicturesVO markPartPicture;

    /**
     * The video is a PicturesVO like the still pictures, so one type describes both media.
     */
    private PicturesVO pigFaceVideo;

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

    public List<PicturesVO> getDeadPigPictureList() {
        return deadPigPictureList;
    }

    public void setDeadPigPictureList(List<PicturesVO> deadPigPictureList) {
        this.deadPigPictureList = deadPigPictureList;
    }

    /**
     * Returns the stored list itself, so edits through it change this view.
     */
    public List<PicturesVO> getSimilarDeadPigPictureList() {
        return similarDeadPigPictureList;
    }

    public void setSimilarDeadPigPictureList(List<PicturesVO> similarDeadPigPictureList) {
        this.similarDeadPigPictureList = similarDeadPigPictureList;
    }

    public PicturesVO getPigFacePicture() {
        return pigFacePicture;
    }

    public void setPigFacePicture(PicturesVO pigFacePicture) {
        this.pigFacePicture = pigFacePicture;
    }

    public PicturesVO getWholePigPicture() {
        return wholePigPicture;
    }

    public void setWholePigPicture(PicturesVO wholePigPicture) {
        this.wholePigPicture = wholePigPicture;
    }

    public PicturesVO getGroupPhotoPicture() {
        return groupPhotoPicture;
    }

    public void setGroupPhotoPicture(PicturesVO groupPhotoPicture) {
        this.groupPhotoPicture = groupPhotoPicture;
    }

    public PicturesVO getMarkPartPicture() {
        return markPartPicture;
    }

    public void setMarkPartPicture(PicturesVO markPartPicture) {
        this.markPartPicture = markPartPicture;
    }

    public PicturesVO getPigFaceVideo() {
        return pigFaceVideo;
    }

    public void setPigFaceVideo(PicturesVO pigFaceVideo) {
        this.pigFaceVideo = pigFaceVideo;
    }
}
