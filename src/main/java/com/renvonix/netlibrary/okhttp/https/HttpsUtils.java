package com.renvonix.netlibrary.okhttp.https;

/**
 * des:网络请求的公共常量
 */
public class HttpsUtils {

    /**
     * 未登录或登录已失效
     */
    public static final int ERROR_UNAUTHORIZED = 401;
}
