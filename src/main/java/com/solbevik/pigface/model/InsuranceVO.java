/*
 * Holds one insurance record as a plain mutable bean: the insured peasant's identity and contact
 * details, the insurance type, the three counts, the policy number and date range, the operator's
 * details, picture counts, the effective days, audit times, the entity version, the step and a
 * nested list of ColonyHouseVO entries. Every field is a boxed or reference type with a getter
 * that returns it and a setter that assigns it directly, with no validation and no copying. Any
 * field read before its setter is called is therefore null, and callers must check before
 * unboxing.
 */
package com.solbevik.pigface.model;

import com.solbevik.pigface.enums.InsuranceType;

import java.util.Date;
import java.util.List;

public class InsuranceVO {
    /**
     * Null until set, so code unboxing it to a primitive long must check first.
     */
    private Long id;
    private Long peasantUserId;
    private String peasantName;
    private String peasantIdNumber;
    private String peasantPhone;
    private String peasantAddress;
    /**
     * Enum value from InsuranceType; null when the type was never assigned.
     */
    private InsuranceType type;
    private Integer insuredNumber;
    /**
     * Kept separately from insuredNumber, and nothing here keeps the two consistent, so whoever
     * sets one must update the other.
     */
    private Integer surplusInsuredNumber;
    private Integer aiNumber;
    private String policyNo;
    /**
     * The start and end dates are not checked against each other, so an end before the start is
     * stored as given.
     */
    private Date startDate;
    private Date endDate;
    private Long operationUserId;
    private String operationName;
    private String operationUserPhone;
    private Integer farmPictureNum;
    private Integer environmentPictureNum;
    private Integer effectiveDays;
    private Date createTime;
    private Date lastUpdateTime;
    /**
     * Stored and returned unchanged; this class never increments or compares it.
     */
    private Long entityVersion;
    private Integer step;
    /**
     * Nested entries stored by reference, so the list may be null or shared with whoever supplied
     * it.
     */
    private List<ColonyHouseVO> colonyHouseVOList;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getPeasantUserId() {
        return peasantUserId;
    }

    public void setPeasantUserId(Long peasantUserId) {
        this.peasantUserId = peasantUserId;
    }

    public String getPeasantName() {
        return peasantName;
    }

    public void setPeasantName(String peasantName) {
        this.peasantName = peasantName;
    }

    public String getPeasantIdNumber() {
        return peasantIdNumber;
    }

    public void setPeasantIdNumber(String peasantIdNumber) {
        this.peasantIdNumber = peasantIdNumber;
    }

    public String getPeasantPhone() {
        return peasantPhone;
    }

    /**
     * Step accessors sit between the peasantPhone getter and setter; their position has no effect
     * on behaviour.
     */
    public Integer getStep() {
        return step;
    }

    public void setStep(Integer step) {
        this.step = step;
    }

    public void setPeasantPhone(String peasantPhone) {
        this.peasantPhone = peasantPhone;
    }

    public String getPeasantAddress() {
        return peasantAddress;
    }

    public void setPeasantAddress(String peasantAddress) {
        this.peasantAddress = peasantAddress;
    }

    public InsuranceType getType() {
        return type;
    }

    public void setType(InsuranceType type) {
        this.type = type;
    }

    public Integer getInsuredNumber() {
        return insuredNumber;
    }

    public void setInsuredNumber(Integer insuredNumber) {
        this.insuredNumber = insuredNumber;
    }

    public Integer getSurplusInsuredNumber() {
        return surplusInsuredNumber;
    }

    public void setSurplusInsuredNumber(Integer surplusInsuredNumber) {
        this.surplusInsuredNumber = surplusInsuredNumber;
    }

    public Integer getAiNumber() {
        return aiNumber;
    }

    public void setAiNumber(Integer aiNumber) {
        this.aiNumber = aiNumber;
    }

    public String getPolicyNo() {
        return policyNo;
    }

    public void setPolicyNo(String policyNo) {
        this.policyNo = policyNo;
    }

    public Date getStartDate() {
        return startDate;
    }

    /**
     * The Date object is kept, not copied, so later changes to it by the caller show up here.
     */
    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public Long getOperationUserId() {
        return operationUserId;
    }

    public void setOperationUserId(Long operationUserId) {
        this.operationUserId = operationUserId;
    }

    public String getOperationName() {
        return operationName;
    }

    public void setOperationName(String operationName) {
        this.operationName = operationName;
    }

    public String getOperationUserPhone() {
        return operationUserPhone;
    }

    public void setOperationUserPhone(String operationUserPhone) {
        this.operationUserPhone = operationUserPhone;
    }

    public Integer getFarmPictureNum() {
        return farmPictureNum;
    }

    public void setFarmPictureNum(Integer farmPictureNum) {
        this.farmPictureNum = farmPictureNum;
    }

    public Integer getEnvironmentPictureNum() {
        return environmentPictureNum;
    }

    public void setEnvironmentPictureNum(Integer environmentPictureNum) {
        this.environmentPictureNum = environmentPictureNum;
    }

    public Integer getEffectiveDays() {
        return effectiveDays;
    }

    public void setEffectiveDays(Integer effectiveDays) {
        this.effectiveDays = effectiveDays;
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

    /**
     * Returns the live list, so adding or removing entries through it changes this record.
     */
    public List<ColonyHouseVO> getColonyHouseVOList() {
        return colonyHouseVOList;
    }

    /**
     * Assigns the caller's list directly; passing null clears the nested entries.
     */
    public void setColonyHouseVOList(List<ColonyHouseVO> colonyHouseVOList) {
        this.colonyHouseVOList = colonyHouseVOList;
    }
}
