package com.renvonix.netlibrary.okhttp.listener;

/**
 * des:请求回调处理类接口
 */

public interface DisposeDataListener {

    /**
     * 请求成功回调事件处理接口
     */
    void onSuccess(Object responseObj);

    /**
     * 请求失败回调事件处理接口
     */

    void onFailure(Object responseObj);
}
