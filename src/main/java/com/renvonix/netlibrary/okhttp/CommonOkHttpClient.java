package com.renvonix.netlibrary.okhttp;

import com.renvonix.netlibrary.okhttp.listener.DisposeDataHandle;
import com.renvonix.netlibrary.okhttp.response.CommonJsonCallback;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * des:共用的OkHttpClient，异步发送请求，结果经CommonJsonCallback回到主线程
 */
public class CommonOkHttpClient {

    private static final int TIME_OUT = 30;
    private static final OkHttpClient mOkHttpClient = new OkHttpClient.Builder()
            .connectTimeout(TIME_OUT, TimeUnit.SECONDS)
            .readTimeout(TIME_OUT, TimeUnit.SECONDS)
            .writeTimeout(TIME_OUT, TimeUnit.SECONDS)
            .build();

    public static void post(Request request, DisposeDataHandle handle) {
        mOkHttpClient.newCall(request).enqueue(new CommonJsonCallback(handle));
    }

    public static void get(Request request, DisposeDataHandle handle) {
        mOkHttpClient.newCall(request).enqueue(new CommonJsonCallback(handle));
    }
}
