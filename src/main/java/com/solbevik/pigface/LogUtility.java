package com.solbevik.pigface;

import android.util.Log;

/**
 * 日志: written to logcat only while debug mode (DebugUtil.DEBUG_OPEN) is on; errors also go to the day's log file.
 */
public class LogUtility {

    public static void e(String tag, String msg) {
        if (DebugUtil.DEBUG_OPEN) {
            Log.e(tag, String.valueOf(msg));
            Log2FileUtil.appendLog(tag, String.valueOf(msg), true);
        }
    }

    public static void d(String tag, String msg) {
        if (DebugUtil.DEBUG_OPEN) {
            Log.d(tag, String.valueOf(msg));
        }
    }

    public static void i(String tag, String msg) {
        if (DebugUtil.DEBUG_OPEN) {
            Log.i(tag, String.valueOf(msg));
        }
    }
}
