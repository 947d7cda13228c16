/*
 * Serializable insurance form: id, farmer user id, insurance type, the numbers insuredNumber and
 * aiNumber, version, step and a list of colony house forms. Accessors store and return values as
 * given.
 */
package com.solbevik.pigface.model;

import com.solbevik.pigface.enums.InsuranceType;

import java.io.Serializable;
import java.util.List;

/**
 * 保险表单
 */
public class InsuranceForm implements Serializable {

    /**
     * Fixed so stored serialized forms stay readable after compatible changes.
     */
    private static final long serialVersionUID = -3394649987757894896L;
    private Long id;

    private Long peasantUserId;

    private InsuranceType type;

    /**
     * insuredNumber and aiNumber are independent fields; nothing here compares them or keeps
     * either non-negative.
     */
    private Integer insuredNumber;

    private Integer aiNumber;

    private Long entityVersion;

    /**
     * An unchecked Integer that stays null until set.
     */
    private Integer step;

    /**
     * Stored by reference, not copied, and null until set, so an empty list and a missing one are
     * different states.
     */
    private List<ColonyHouseForm> colonyHouseFormList;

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

    public Integer getAiNumber() {
        return aiNumber;
    }

    public void setAiNumber(Integer aiNumber) {
        this.aiNumber = aiNumber;
    }

    public Long getEntityVersion() {
        return entityVersion;
    }

    public void setEntityVersion(Long entityVersion) {
        this.entityVersion = entityVersion;
    }

    public Integer getStep() {
        return step;
    }

    public void setStep(Integer step) {
        this.step = step;
    }

    public List<ColonyHouseForm> getColonyHouseFormList() {
        return colonyHouseFormList;
    }

    public void setColonyHouseFormList(List<ColonyHouseForm> colonyHouseFormList) {
        this.colonyHouseFormList = colonyHouseFormList;
    }
}
