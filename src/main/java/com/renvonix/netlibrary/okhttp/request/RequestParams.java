package com.renvonix.netlibrary.okhttp.request;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * des:请求参数和请求头
 */
public class RequestParams {

    public Map<String, Object> urlParams = new LinkedHashMap<>();
    public Map<String, String> headers = new LinkedHashMap<>();

    public RequestParams(Map<String, Object> source) {
        if (source != null) {
            urlParams.putAll(source);
        }
    }

    public void putHeader(String name, String value) {
        if (name != null) {
            headers.put(name, value == null ? "" : value);
        }
    }
}
