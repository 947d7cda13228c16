package com.solbevik.pigface;

import android.content.Context;
import android.content.SharedPreferences;

/**
 *
 * Setting相关
 * 
 */
public class SettingSharePreferenceUtils {


    /**
     * Stores a boolean under whatkey. A null context is ignored and nothing is written. apply()
     * saves in the background, so this returns before the value reaches disk.
     */
    public static void writeSthPreference(Context mContext, String whatkey, boolean whatvalue) {
        if (mContext == null)
            return;
        // Every method here uses the same preferences file name, so a key written by one method
        // can be read by another.
        SharedPreferences mSharePreferences = mContext.getSharedPreferences(
                Constants.PREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = mSharePreferences.edit();
        editor.putBoolean(whatkey, whatvalue);
        editor.apply();
    }

    public static void writeSthPreference(Context mContext, String whatkey, String whatvalue) {
        if (mContext == null)
            return;
        SharedPreferences mSharePreferences = mContext.getSharedPreferences(
                Constants.PREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = mSharePreferences.edit();
        editor.putString(whatkey, whatvalue);
        editor.apply();
    }

    /**
     * Returns "" when the key is absent or the context is null, so callers cannot tell a missing
     * value from a stored empty string.
     */
    public static String readSthPreferenceString(Context mContext, String whatkey) {
        if (mContext == null)
            return "";
        SharedPreferences mSharePreferences = mContext.getSharedPreferences(
                Constants.PREFERENCES_NAME, Context.MODE_PRIVATE);
        return mSharePreferences.getString(whatkey, "");
    }

    public static boolean readSthPreferenceBoolean(Context mContext, String whatkey) {
        if (mContext == null)
            return false;
        SharedPreferences mSharePreferences = mContext.getSharedPreferences(
                Constants.PREFERENCES_NAME, Context.MODE_PRIVATE);
        return mSharePreferences.getBoolean(whatkey, false);
    }

    /**
     * The default is used only when the key is absent.
     */
    public static boolean readSthPreferenceBoolean(Context mContext, String whatkey, Boolean defaultvalue) {
        if (mContext == null)
            return false;
        SharedPreferences mSharePreferences = mContext.getSharedPreferences(
                Constants.PREFERENCES_NAME, Context.MODE_PRIVATE);
        return mSharePreferences.getBoolean(whatkey, defaultvalue);
    }
}
