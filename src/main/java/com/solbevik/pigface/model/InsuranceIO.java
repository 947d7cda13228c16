/*
 * Serializable bean holding the insurance a claim belongs to: its id, policy number, insured count
 * and surplus insured count, each with a getter and setter.
 */
package com.solbevik.pigface.model;

import java.io.Serializable;

/**
 * 理赔所属的保险
 */
public class InsuranceIO implements Serializable {

    private static final long serialVersionUID = -1520937246014437859L;

    private Long id;

    private String policyNo;

    /**
     * Boxed, so this and the surplus count can be null when unset; unboxing a null into int
     * throws.
     */
    private Integer insuredNumber;

    private Integer surplusInsuredNumber;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getPolicyNo() {
        return policyNo;
    }

    public void setPolicyNo(String policyNo) {
        this.policyNo = policyNo;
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
}
