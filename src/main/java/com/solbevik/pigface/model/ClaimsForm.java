/*
 * Serializable claim form carrying ids, the claim count, a step, an entity version, the insurance
 * type, the dead-pig entries, datum pictures and a large-claims flag. Accessors store and return
 * values as given, with no validation, and every field starts null.
 */
package com.solbevik.pigface.model;

import com.solbevik.pigface.enums.InsuranceType;

import java.io.Serializable;
import java.util.List;

/**
 * 理赔申请表单
 */
public class ClaimsForm implements Serializable {

    /**
     * A fixed value keeps previously serialized forms readable after compatible field changes;
     * changing it makes those streams fail to deserialize.
     */
    private static final long serialVersionUID = -6826091030488223911L;

    private Long id;
    private Long insuranceId;
    private Long peasantUserId;
    private Integer claimNumber;
    private Integer step;
    private Long entityVersion;
    /**
     * The setter keeps the caller's list itself, not a copy, so later changes to that list show
     * through this form.
     */
    private List<DeadPigForm> deadPigList;
    private InsuranceType type;
    private List<PicturesForm> datumPictureList;
    /**
     * As a Boolean this is null when unset, and unboxing it in a condition would then throw
     * NullPointerException.
     */
    private Boolean isLargeClaims;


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

    public Long getPeasantUserId() {
        return peasantUserId;
    }

    public void setPeasantUserId(Long peasantUserId) {
        this.peasantUserId = peasantUserId;
    }

    public Integer getClaimNumber() {
        return claimNumber;
    }

    public void setClaimNumber(Integer claimNumber) {
        this.claimNumber = claimNumber;
    }

    public Integer getStep() {
        return step;
    }

    public void setStep(Integer step) {
        this.step = step;
    }

    public Long getEntityVersion() {
        return entityVersion;
    }

    public void setEntityVersion(Long entityVersion) {
        this.entityVersion = entityVersion;
    }

    public List<DeadPigForm> getDeadPigList() {
        return deadPigList;
    }

    public void setDeadPigList(List<DeadPigForm> deadPigList) {
        this.deadPigList = deadPigList;
    }

    public InsuranceType getType() {
        return type;
    }

    public void setType(InsuranceType type) {
        this.type = type;
    }

    public List<PicturesForm> getDatumPictureList() {
        return datumPictureList;
    }

    public void setDatumPictureList(List<PicturesForm> datumPictureList) {
        this.datumPictureList = datumPictureList;
    }

    public Boolean getIsLargeClaims() {
        return isLargeClaims;
    }

    public void setIsLargeClaims(Boolean largeClaims) {
        isLargeClaims = largeClaims;
    }
}
