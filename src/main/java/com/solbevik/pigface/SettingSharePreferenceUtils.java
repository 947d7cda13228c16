/*
 * Stores and reads boolean and string settings in one private SharedPreferences file named by
 * Constants.PREFERENCES_NAME. Every method returns early on a null context: writes are then
 * dropped, and reads return false or an empty string. Otherwise each call reopens the same file by
 * name.
 */
package com.solbevik.pigface;

import android.content.Context;
import android.content.SharedPreferences;

/**
 *
 * Setting相关
 * 
 */
public class SettingSharePreferenceUtils {


    public static void writeSthPreference(Context context, String whatkey, boolean whatvalue) {
        if (context == null)
            return;
        SharedPreferences sharedPreferences = context.getSharedPreferences(
                Constants.PREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(whatkey, whatvalue);
        // apply() updates the in-memory values at once and writes to disk in the background, so a
        // later read in this process sees the value before the disk write ends.
        editor.apply();
    }

    public static void writeSthPreference(Context context, String whatkey, String whatvalue) {
        if (context == null)
            return;
        SharedPreferences sharedPreferences = context.getSharedPreferences(
                Constants.PREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(whatkey, whatvalue);
        editor.apply();
    }

    public static String readSthPreferenceString(Context context, String whatkey) {
        if (context == null)
            return "";
        SharedPreferences sharedPreferences = context.getSharedPreferences(
                Constants.PREFERENCES_NAME, Context.MODE_PRIVATE);
        // An absent key yields an empty string, the same result as a null context.
        return sharedPreferences.getString(whatkey, "");
    }

    public static boolean readSthPreferenceBoolean(Context context, String whatkey) {
        if (context == null)
            return false;
        SharedPreferences sharedPreferences = context.getSharedPreferences(
                Constants.PREFERENCES_NAME, Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean(whatkey, false);
    }

    public static boolean readSthPreferenceBoolean(Context context, String whatkey, Boolean defaultvalue) {
        // A null context returns false even when defaultvalue is true; a null defaultvalue throws
        // NullPointerException when it is unboxed for getBoolean.
        if (context == null)
            return false;
        SharedPreferences sharedPreferences = context.getSharedPreferences(
                Constants.PREFERENCES_NAME, Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean(whatkey, defaultvalue);
    }
}
