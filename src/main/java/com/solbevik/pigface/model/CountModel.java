/*
 * Pairs an image held as a Base64 string with a pig count; pigCount starts at 0, and neither field
 * is checked.
 */
package com.solbevik.pigface.model;

/**
 * 猪只计数模型
 *
 */
public class CountModel {
    private String base64Img;
    private int pigCount;

    public String getBase64Img() {
        return base64Img;
    }

    public void setBase64Img(String base64Img) {
        this.base64Img = base64Img;
    }

    public int getPigCount() {
        return pigCount;
    }

    public void setPigCount(int pigCount) {
        this.pigCount = pigCount;
    }
}
