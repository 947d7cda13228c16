// Stand-in for the Tencent COS SDK string helper, the one check the app uses.
package com.tencent.cos.xml.utils;

public class StringUtils {
    /**
     * True for null and for "".
     */
    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }
}
