/*
 * Keeps a global debug-log switch that survives restarts by storing it in the settings preferences
 * under user_debug_open_setting. init loads the stored value and keeps the context that
 * changeDebugMode later needs for writing, so init has to run first. clickCount flips the switch
 * on every tenth call.
 */
package com.solbevik.pigface;

import android.content.Context;
import android.util.Log;

public class DebugUtil {
    public static boolean DEBUG_OPEN = false;//调试日志显示隐藏
    private static final String TAG = DebugUtil.class.getSimpleName();
    private static final String USER_DEBUG_OPEN_SETTING = "user_debug_open_setting";
    private static Context mContext;
    private static int mCount = 0;

    public static void init(Context context) {
        mContext = context;
        DEBUG_OPEN = SettingSharePreferenceUtils.readSthPreferenceBoolean(context, USER_DEBUG_OPEN_SETTING,false);
        Log.i(TAG, "DebugUtil_DEBUG_OPEN:" + DEBUG_OPEN);
    }

    /**
     * 开启调试模式存到SP里面
     */
    public static void changeDebugMode(boolean open) {
        SettingSharePreferenceUtils.writeSthPreference(mContext,USER_DEBUG_OPEN_SETTING,open);
        DEBUG_OPEN = open;
        Log.i(TAG, "DebugUtil_CHANGE_DEBUG_MODE:" + DEBUG_OPEN);
    }

    /**
     * 在界面点击十次之后开启（关闭）日志
     */
    public static void clickCount() {
        mCount++;
        // For example, starting from off, the 10th call turns logging on and the 20th turns it off
        // again, because the counter resets after each flip.
        if (mCount == 10) {
            changeDebugMode(!DebugUtil.DEBUG_OPEN);// 在界面点击十次之后开启调试
            mCount = 0;
        }
    }
}
