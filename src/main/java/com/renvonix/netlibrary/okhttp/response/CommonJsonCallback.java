/*
 * Receives OkHttp results on OkHttp's thread and hands them, through a main-looper Handler, to the
 * DisposeDataListener taken from a DisposeDataHandle, so listener callbacks run on the UI thread.
 * I/O failures become an OkHttpException with NETWORK_ERROR. Successful responses are read to a
 * string, parsed with fastjson, and routed to onSuccess or onFailure by the presence and values of
 * the data and success keys.
 */
package com.renvonix.netlibrary.okhttp.response;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.alibaba.fastjson.JSONObject;
import com.renvonix.netlibrary.okhttp.exception.OkHttpException;
import com.renvonix.netlibrary.okhttp.listener.DisposeDataHandle;
import com.renvonix.netlibrary.okhttp.listener.DisposeDataListener;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * 此类根据需求自行进行修改
 */

public class CommonJsonCallback implements Callback {

    /**
     * the logic layer exception, may alter in different app
     */
    protected final String RESULT_STATUS = "status";
    /**
     * Used as a key name: handleResponse looks up a boolean stored under "success", not a status
     * value.
     */
    protected final String RESULT_STATUS_SUCCESS = "success";
    protected final String RESULT_STATUS_ERROR = "error";
    protected final String RESULT_ERROR_CODE="errorCode";
    protected final int RESULT_200 = 200;
    /**
     * the java layer exception, do not same to the logic error
     */
    protected final String RESULT_MESSAGE = "message";
    protected final String RESULT_DATA = "data";
    protected final String EMPTY_MSG="";

    /**
     * Negative codes passed to OkHttpException: NETWORK_ERROR for I/O failures and empty bodies,
     * OTHER_ERROR for server-reported and parsing failures.
     */
    protected final int NETWORK_ERROR = -1;//the network relative error
    protected final int JSON_ERROR = -2;//the JSON relative error
    protected final int OTHER_ERROR = -3;//the unknow error

    /**
     * 将其它线程的数据转发到UI线程
     */
    private Handler mDeliveryHandler;
    private DisposeDataListener mListener;
    private Class<?> mClass;

    public CommonJsonCallback(DisposeDataHandle handle) {
        this.mListener = handle.mListener;
        this.mClass = handle.mClass;
        this.mDeliveryHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    public void onFailure(@NonNull Call call, @NonNull final IOException e) {
        mDeliveryHandler.post(new Runnable() {//将请求的失败线程转发到UI线程，可以把所有回调线程集中处理
            @Override
            public void run() {
                mListener.onFailure(new OkHttpException(NETWORK_ERROR, "请求超时，请检查网络后重试"));
            }
        });
    }

    @Override
    public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
        // The body is read here, on OkHttp's thread, because string() blocks on I/O and consumes
        // the body; only the resulting text crosses to the UI thread.
        final String result = response.body().string();
        mDeliveryHandler.post(new Runnable() {
            @Override
            public void run() {
                handleResponse(result);
            }
        });
    }

    private void handleResponse(Object responseObj) {
        // A null or whitespace-only body is reported as NETWORK_ERROR with an empty message,
        // without any parsing.
        if (responseObj == null || responseObj.toString().trim().equals(EMPTY_MSG)) {
            mListener.onFailure(new OkHttpException(NETWORK_ERROR, EMPTY_MSG));
            return;
        }
        try {
            JSONObject result = JSONObject.parseObject(responseObj.toString());
            // data must exist and be non-empty. If a success flag is present it decides the
            // outcome: {"data":{"id":1},"success":true} delivers the JSONObject {"id":1}, while
            // success false delivers message as an OTHER_ERROR failure.
            if (result.containsKey(RESULT_DATA)&&!"".equals(result.getString(RESULT_DATA))) {
                if (result.containsKey(RESULT_STATUS_SUCCESS)) {
                    if (result.getBoolean(RESULT_STATUS_SUCCESS)) {
                        try {
                            mListener.onSuccess(result.getJSONObject(RESULT_DATA));
                        }catch (ClassCastException e){
                            // Reached when data cannot be read as an object, such as "data":true,
                            // so the value is delivered as a Boolean instead.
                            mListener.onSuccess(result.getBoolean(RESULT_DATA));
                        }
                    }else {
                        mListener.onFailure(new OkHttpException(OTHER_ERROR, result.getString(RESULT_MESSAGE)));
                    }
                } else {
                    // Without a success key, data is handed over as text, so an object value
                    // arrives as its JSON string.
                    mListener.onSuccess(result.getString(RESULT_DATA));
                }
            } else {
                mListener.onFailure(new OkHttpException(OTHER_ERROR, result.getString(RESULT_MESSAGE)));
            }
        } catch (Exception e) {
            e.printStackTrace();
            mListener.onFailure(new OkHttpException(OTHER_ERROR, e.getMessage()));
        }
    }

}
