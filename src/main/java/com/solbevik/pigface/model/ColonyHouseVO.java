/*
 * Serializable view of one colony house tied to an insurance id, holding three separate picture
 * lists: farm, environment and a general picturesVOList.
 */
package com.solbevik.pigface.model;

import java.io.Serializable;
import java.util.List;

/**
 * <p>Title: ColonyHouseVO</p>
 */
public class ColonyHouseVO implements Serializable {

    /**
     * Fixed so serialized instances remain readable after compatible changes.
     */
    private static final long serialVersionUID = 7888163021771547328L;
    private Long id;
    private Long insuranceId;
    private List<PicturesVO> farmPictureList;
    private List<PicturesVO> environmentPictureList;
    /**
     * Nothing here fills this list from the other two or checks for overlap with them.
     */
    private List<PicturesVO> picturesVOList;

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

    public List<PicturesVO> getFarmPictureList() {
        return farmPictureList;
    }

    public void setFarmPictureList(List<PicturesVO> farmPictureList) {
        this.farmPictureList = farmPictureList;
    }

    public List<PicturesVO> getEnvironmentPictureList() {
        return environmentPictureList;
    }

    public void setEnvironmentPictureList(List<PicturesVO> environmentPictureList) {
        this.environmentPictureList = environmentPictureList;
    }

    /**
     * Returns the stored reference, which stays null until set, so callers cannot assume an empty
     * list.
     */
    public List<PicturesVO> getPicturesVOList() {
        return picturesVOList;
    }

    public void setPicturesVOList(List<PicturesVO> picturesVOList) {
        this.picturesVOList = picturesVOList;
    }
}
