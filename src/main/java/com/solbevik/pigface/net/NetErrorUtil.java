/*
 * Reports whether a failed response carries the library's unauthorized error code.
 */
package com.solbevik.pigface.net;

import android.app.Activity;

import com.renvonix.netlibrary.okhttp.exception.OkHttpException;
import com.renvonix.netlibrary.okhttp.https.HttpsUtils;

public class NetErrorUtil {

    public static boolean checkLoginStatus(Activity activity, Object responseObj) {
        // The cast throws ClassCastException for any other type; a null argument passes and
        // returns false.
        OkHttpException e = (OkHttpException) responseObj;
        if (e != null) {
            if (e.getEcode() == HttpsUtils.ERROR_UNAUTHORIZED) {
                return true;
            }
        }
        return false;
    }
}
