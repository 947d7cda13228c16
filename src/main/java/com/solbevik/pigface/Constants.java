/*
 * Holds shared key names and settings as static fields, used across the app. The only value
 * computed here is the external storage path, built once when the class loads by appending
 * StroeCenter to the external storage root. The user keys from USER_ID to ADDRESS are the ones
 * HomeFragment reads from the default shared preferences for avatar, real name and role. TOKEN is
 * the key HomeFragment removes on logout.
 */
package com.solbevik.pigface;

import android.os.Environment;

import java.io.File;

/*
 * 文件说明 - 常量类
 */
public class Constants {

    /**
     * sharedPreferences 的name
     */
    public static final String PREFERENCES_NAME = "com.solbevik.pettool";

    /**
     * 日志标记
     */
    public static final String TAG = "StroeCenter";

    /**
     * 最大线程数
     */
    public static final int THREAD_POOL_SIZE = 5;

    /**
     * SDCARD的根目录 /StroeCenter
     */
    public static final String SDCARD_HOME_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "StroeCenter";

    public static final String P_PET_NAME = "P_PET_NAME";
    public static final String P_PET_ICON = "P_PET_ICON";
    public static String P_CLOSE = "CLOSE";
    public static final String P_PET_ID = "P_PET_ID";
    public static final String P_PET_UUID = "P_PET_UUID";
    public static final String P_PET_REMIND_TITLE = "P_PET_REMIND_TITLE";
    public static final String P_TYPE = "P_TYPE";
    public static String SETTING_VERSION = "SETTING_VERSION";
    public static String SETTING_REMIND_LIST = "SETTING_REMIND_LIST";
    public static String SETTING_USER_NAME = "SETTING_USER_NAME";
    public static String SETTING_USER_AVATAR = "SETTING_USER_AVATAR";
    public static String SETTING_USER_SIGNATURE = "SETTING_USER_SIGNATURE";
    public static String SETTING_MY_VPET = "SETTING_MY_VPET";

    /**
     * Stored entries are found by these literal strings, so changing a value makes entries saved
     * under the old string unreachable.
     */
    public static final String USER_ID = "id";
    public static final String TOKEN = "token";
    public static final String ROLE = "role";
    public static final String REAL_NAME = "realName";
    public static final String PASSWORD_PREF = "password";
    public static final String USERNAME_PREF = "username";
    public static final String REMEMBER_PWD_PREF = "rememberPwd";
    public static final String AVATAR = "avatar";
    public static final String PHONE_NUMBER = "phone";
    public static final String ID_NUMBER_NO = "idNumber";
    public static final String ADDRESS = "address";
    public static String TOKEN_HEADER = "Auth-User-Token";

    // cos
    public static final String COS_APP_ID = "YOUR_COS_APP_ID";
    public static final String COS_REGION = "ap-guangzhou";
    public static final String COS_SECRET_ID = "YOUR_COS_SECRET_ID";
    public static final String COS_SECRET_KEY = "YOUR_COS_SECRET_KEY";
    public static final String COS_BUCKET = "YOUR_COS_BUCKET";

    /**
     * preferences权限
     */
    public static final String PREFERENCES_PERMISSION = "preferences_permission";

    /**
     * 用户登入后的token
     */
    public static final String PREFERENCES_USER_TOKEN = "preferences_user_token";

    /**
     * 公共参数 用户id
     */
    public static final String PREFERENCES_USER_UUID = "preferences_user_uuid";

    /**
     * 用户名称
     */
    public static final String PREFERENCES_USER_NAME = "preferences_user_name";

    /**
     * 用户头像
     */
    public static final String PREFERENCES_USER_LOGO = "preferences_user_logo";

    /**
     * 用户角色
     */
    public static final String PREFERENCES_USER_ROLE = "preferences_user_role";

    // WX
    public static final String APP_ID = "YOUR_WX_APP_ID"; //APPID

}
