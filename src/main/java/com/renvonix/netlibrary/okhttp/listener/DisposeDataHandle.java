package com.renvonix.netlibrary.okhttp.listener;

/**
 * des:包装请求回调，交给CommonJsonCallback
 */
public class DisposeDataHandle {

    public DisposeDataListener mListener = null;
    public Class<?> mClass = null;

    public DisposeDataHandle(DisposeDataListener listener) {
        this.mListener = listener;
    }
}
