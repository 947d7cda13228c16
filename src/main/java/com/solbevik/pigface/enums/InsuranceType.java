package com.solbevik.pigface.enums;

/**
 * 保险类型. The server sends and receives the constant names; the screens show getDesc().
 */
public enum InsuranceType {
    FATTEN("肥猪险"),
    FERTILE("能繁母猪险");

    private String desc;

    InsuranceType(String desc) {
        this.desc = desc;
    }

    public String getDesc() {
        return desc;
    }
}
