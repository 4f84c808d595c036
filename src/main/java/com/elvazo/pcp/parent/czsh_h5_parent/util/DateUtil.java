/*
 * Formats epoch milliseconds as display strings and parses HTTP header dates. The three formatters
 * treat 0 as no time and return an empty string. They use the device's default time zone and build
 * a new SimpleDateFormat on each call, so threads never share a formatter.
 */
package com.elvazo.pcp.parent.czsh_h5_parent.util;

import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateUtil {


    public static String getHHmm(long time){
        if(time == 0)
            return "";

        return new SimpleDateFormat("HH:mm").format(new Date(time));
    }

    public static String getyyyyMMdd(long time){
        if(time == 0)
            return "";

        return new SimpleDateFormat("yyyy年MM月dd日").format(new Date(time));
    }

    public static String getyyyyMMddHHmm(long time){
        if(time == 0)
            return "";

        return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(time));
    }

    public static Date getHttpHeaderDate(String time){
        if(TextUtils.isEmpty(time)){
            return null;
        }
        try {
            // Locale.US keeps day and month names English whatever the device language, and the
            // GMT zone gives an absolute instant. Empty or unparsable input yields null.
            SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("GMT"));
            return format.parse(time);
        } catch (ParseException e) {
            return null;
        }
    }

}
