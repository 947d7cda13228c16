package com.renvonix.netlibrary.okhttp.request;

import com.alibaba.fastjson.JSON;

import java.util.Map;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.Request;

/**
 * des:生成okhttp的Request：POST用表单，GET用查询串；嵌套的值以JSON文本传
 */
public class CommonRequest {

    public static Request createPostRequest(String url, RequestParams params) {
        FormBody.Builder body = new FormBody.Builder();
        for (Map.Entry<String, Object> entry : params.urlParams.entrySet()) {
            if (entry.getValue() != null) {
                body.add(entry.getKey(), valueOf(entry.getValue()));
            }
        }
        Request.Builder builder = new Request.Builder().url(url).post(body.build());
        addHeaders(builder, params);
        return builder.build();
    }

    public static Request createGetRequest(String url, RequestParams params) {
        HttpUrl.Builder urlBuilder = HttpUrl.get(url).newBuilder();
        for (Map.Entry<String, Object> entry : params.urlParams.entrySet()) {
            if (entry.getValue() != null) {
                urlBuilder.addQueryParameter(entry.getKey(), valueOf(entry.getValue()));
            }
        }
        Request.Builder builder = new Request.Builder().url(urlBuilder.build()).get();
        addHeaders(builder, params);
        return builder.build();
    }

    private static void addHeaders(Request.Builder builder, RequestParams params) {
        for (Map.Entry<String, String> header : params.headers.entrySet()) {
            builder.addHeader(header.getKey(), header.getValue());
        }
    }

    private static String valueOf(Object value) {
        if (value instanceof String || value instanceof Number || value instanceof Boolean) {
            return String.valueOf(value);
        }
        return JSON.toJSONString(value);
    }
}
