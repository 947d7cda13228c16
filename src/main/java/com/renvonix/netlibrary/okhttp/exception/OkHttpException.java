package com.renvonix.netlibrary.okhttp.exception;

/**
 * des:请求失败时交给监听器的异常，带错误码和错误信息
 */
public class OkHttpException extends Exception {

    private final int ecode;
    private final Object emsg;

    public OkHttpException(int ecode, Object emsg) {
        this.ecode = ecode;
        this.emsg = emsg;
    }

    public int getEcode() {
        return ecode;
    }

    public Object getEmsg() {
        return emsg;
    }
}
