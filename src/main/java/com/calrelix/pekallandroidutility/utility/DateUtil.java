/*
 * Converts epoch milliseconds into display strings using the device's default locale and time
 * zone, and parses HTTP header dates. A value of 0 is treated as "no time" and gives an empty
 * string, so the epoch itself can never be formatted. Each call creates its own SimpleDateFormat,
 * so no formatter is shared between threads.
 */
package com.calrelix.pekallandroidutility.utility;

import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateUtil {

    /**
     * 获取指定时间的时分, 格式：HH:mm
     */
    public static String getHHmm(final long pCurrentTimeMillis) {

        if (pCurrentTimeMillis == 0) {
            return "";
        }

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm");
        return simpleDateFormat.format(new Date(pCurrentTimeMillis));
    }

    /**
     * 获取指定时间的日期, 格式：yyyy年MM月dd日
     */
    public static String getyyyyMMdd(final long pCurrentTimeMillis) {

        if (pCurrentTimeMillis == 0) {
            return "";
        }

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy年MM月dd日");
        return simpleDateFormat.format(new Date(pCurrentTimeMillis));
    }

    /**
     * 获取指定时间的日期, 格式：yyyy-MM-dd HH:mm
     */
    public static String getyyyyMMddHHmm(final long pCurrentTimeMillis) {

        if (pCurrentTimeMillis == 0) {
            return "";
        }

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        return simpleDateFormat.format(new Date(pCurrentTimeMillis));
    }

    /**
     * 根据Http头返回的日期格式转换为系统时间
     * @param dateStr
     */
    public static java.util.Date getHttpHeaderDate(String dateStr){
        if(TextUtils.isEmpty(dateStr))
            return null;

        SimpleDateFormat df;
        try {
            // Locale.US makes English day and month names parse on any device locale, and the GMT
            // zone is pinned so the literal suffix is read as UTC. Any text that does not match
            // the pattern returns null.
            df = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
            df.setTimeZone(TimeZone.getTimeZone("GMT"));
            Date httpDate = null;
            httpDate = df.parse(dateStr);
            return httpDate;
        } catch (ParseException e) {
            return null;
        }
    }
}
