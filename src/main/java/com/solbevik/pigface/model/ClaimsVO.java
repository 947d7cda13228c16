/*
 * Serializable view of one claim as read back: ids, the farmer's name, ID number, phone and
 * address, the claim, dead-pig and problem counts, the operating user, timestamps, version, step,
 * large-claims flag, the full insurance record and type, and dead pigs split into two lists.
 * Accessors store and return references as given. No value is derived from another, so the counts
 * are not computed from the lists here.
 */
package com.solbevik.pigface.model;

import com.solbevik.pigface.enums.InsuranceType;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

public class ClaimsVO implements Serializable {

    /**
     * Fixed so serialized instances stay readable across compatible class changes.
     */
    private static final long serialVersionUID = 2099480306621804763L;
    private Long id;

    private Long insuranceId;

    private Long peasantUserId;

    private String peasantName;

    private String peasantIdNumber;

    private String peasantPhone;

    private String peasantAddress;

    private Integer claimNumber;

    /**
     * Stored independently of claimsDeadPigList and notClaimsDeadPigList; nothing in this class
     * keeps it equal to their sizes.
     */
    private Integer deadPigNumber;

    /**
     * Likewise a stored number, not counted from the isProblem flags of the dead-pig entries.
     */
    private Integer problemNumber;

    private Long operationUserId;

    private String operationName;

    private String operationUserPhone;

    /**
     * Date is mutable and the getter returns this same instance, so a caller that modifies it
     * changes this view.
     */
    private Date createTime;

    private Date lastUpdateTime;

    /**
     * Carried as received; nothing here increments or compares it.
     */
    private Long entityVersion;

    /**
     * A bare Integer with no range enforced here.
     */
    private Integer step;

    private Boolean isLargeClaims;

    /**
     * Held alongside insuranceId; the two are set separately, and nothing here checks that they
     * refer to the same insurance.
     */
    private InsuranceIO insurance;

    private InsuranceType type;

    /**
     * The two dead-pig lists are separate fields; this class does not check that a pig appears in
     * only one of them.
     */
    private List<DeadPigVO> claimsDeadPigList;

    private List<DeadPigVO> notClaimsDeadPigList;

    /**
     * Datum pictures sit at claim level rather than on any dead pig.
     */
    private List<PicturesVO> datumPictureList;

    public InsuranceIO getInsurance() {
        return insurance;
    }

    public void setInsurance(InsuranceIO insurance) {
        this.insurance = insurance;
    }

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

    public Integer getClaimNumber() {
        return claimNumber;
    }

    public void setClaimNumber(Integer claimNumber) {
        this.claimNumber = claimNumber;
    }

    public Integer getDeadPigNumber() {
        return deadPigNumber;
    }

    public void setDeadPigNumber(Integer deadPigNumber) {
        this.deadPigNumber = deadPigNumber;
    }

    public Integer getProblemNumber() {
        return problemNumber;
    }

    public void setProblemNumber(Integer problemNumber) {
        this.problemNumber = problemNumber;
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
     * Returns the stored list itself, possibly null, not a copy.
     */
    public List<DeadPigVO> getClaimsDeadPigList() {
        return claimsDeadPigList;
    }

    public void setClaimsDeadPigList(List<DeadPigVO> claimsDeadPigList) {
        this.claimsDeadPigList = claimsDeadPigList;
    }

    public List<DeadPigVO> getNotClaimsDeadPigList() {
        return notClaimsDeadPigList;
    }

    public void setNotClaimsDeadPigList(List<DeadPigVO> notClaimsDeadPigList) {
        this.notClaimsDeadPigList = notClaimsDeadPigList;
    }

    public Integer getStep() {
        return step;
    }

    public void setStep(Integer step) {
        this.step = step;
    }

    public List<PicturesVO> getDatumPictureList() {
        return datumPictureList;
    }

    public void setDatumPictureList(List<PicturesVO> datumPictureList) {
        this.datumPictureList = datumPictureList;
    }

    /**
     * Returns null when never set, so callers that unbox it must check first.
     */
    public Boolean getIsLargeClaims() {
        return isLargeClaims;
    }

    public void setIsLargeClaims(Boolean largeClaims) {
        isLargeClaims = largeClaims;
    }
}
