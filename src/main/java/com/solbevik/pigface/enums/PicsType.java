/*
 * Enumerates picture categories, each pairing a numeric code from 1 to 12 with a Chinese label.
 */
package com.solbevik.pigface.enums;

public enum PicsType {
    ID_CARD(1, "身份证"),
    BANK_CARD(2, "银行卡"),
    PIG_FARM(3, "圈舍照片"),
    PIG_ENVIRONMENT(4, "环境照片"),
    DEAD_PIG(5, "死猪"),
    SIMILAR_DEAD_PIG(6, "相似死猪"),
    CLAIMS_PIG_FACE(7, "理赔猪脸照片"),
    CLAIMS_PIG_FACE_VIDEO(8, "理赔死猪视频"),
    CLAIMS_WHOLE_PIG(9, "理赔全猪照片"),
    CLAIMS_GROUP_PHOTO(10, "理赔合影照片"),
    CLAIMS_MARK_PART(11, "理赔标记部位照片"),
    CLAIMS_DATUM(12, "理赔资料照片");


    /**
     * Codes are set explicitly, so reordering the constants leaves them unchanged; the enum offers
     * no lookup from a code back to its constant.
     */
    private Integer value;
    private String desc;

    PicsType(Integer value, String desc) {
        this.value = value;
        this.desc = desc;
    }

    public Integer getValue() {
        return value;
    }

    public String getDesc() {
        return desc;
    }
}
