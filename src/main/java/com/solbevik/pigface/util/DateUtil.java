/*
 * Turns dates into text; the one-argument form uses a year-month-day pattern with zero-padded
 * month and day.
 */
package com.solbevik.pigface.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 日期工具
 */
public class DateUtil {

    public static String date2Str(Date date) {
        return date2Str(date, "yyyy-MM-dd");
    }

    /**
     * Returns null for a null date.
     */
    public static String date2Str(Date date, String pattern) {
        if (date == null) {
            return null;
        }
        // A new formatter is made for each call, because SimpleDateFormat holds mutable state.
        return new SimpleDateFormat(pattern, Locale.CHINA).format(date);
    }
}
