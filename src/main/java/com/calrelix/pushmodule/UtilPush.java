/*
 * Static helpers for the push module. They provide a debug logger that prefixes the caller's file
 * and line, read and write pairs over one private SharedPreferences file, and connectivity checks.
 * The stored values are the device id, push server URL, refresh URL and last refresh time. Writes
 * use commit, so each blocks until the value is stored and the next read sees it. Missing values
 * read as empty strings or 0.
 */
package com.calrelix.pushmodule;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

public class UtilPush {

    /**
     * Gates every log call.
     */
    private static boolean enableDebug = true;

    public static void log(String pTag, String pMessage) {
        if (enableDebug) {
            StackTraceElement[] sElements = Thread.currentThread().getStackTrace();
            // index 3 is the caller of log()
            StackTraceElement st = sElements[3];
            // Output takes the form [File.java:N]->message, naming the calling file and line.
            Log.d(pTag, "[" + st.getFileName() + ":" + st.getLineNumber() + "]->" + pMessage);
        }
    }

    public static void setLastAutoUpdatePushUrlTime(Context pContext) {
        SharedPreferences sharedPreferences =
                pContext.getSharedPreferences(PushConstant.PUSH_SHAREPRE_NAME, pContext.MODE_PRIVATE);
        // Stores the current wall-clock time in milliseconds; KeepAliveWithPushServer compares
        // against it to decide whether a refresh is due.
        sharedPreferences.edit().putLong(PushConstant.UPDATE_PUSH_URL_TIME, System.currentTimeMillis()).commit();
    }

    public static long getLastUpdatePushUrlTime(Context pContext) {
        SharedPreferences sharedPreferences =
                pContext.getSharedPreferences(PushConstant.PUSH_SHAREPRE_NAME, pContext.MODE_PRIVATE);
        // Returns 0 when nothing was ever stored, which makes a refresh due.
        return sharedPreferences.getLong(PushConstant.UPDATE_PUSH_URL_TIME, 0);
    }

    public static String getDeviceUuid(Context pContext) {
        SharedPreferences sharedPreferences =
                pContext.getSharedPreferences(PushConstant.PUSH_SHAREPRE_NAME, pContext.MODE_PRIVATE);
        // Returns an empty string when no id was stored.
        return sharedPreferences.getString(PushConstant.DEVICE_UUID, "");
    }

    public static void setDeviceUuid(Context pContext, String pDeviceUuid) {
        SharedPreferences sharedPreferences =
                pContext.getSharedPreferences(PushConstant.PUSH_SHAREPRE_NAME, pContext.MODE_PRIVATE);
        sharedPreferences.edit().putString(PushConstant.DEVICE_UUID, pDeviceUuid).commit();
    }

    public static boolean isNetworkConnected(Context ctx) {
        // True if either Wi-Fi or mobile data reports CONNECTED; other network types count as
        // disconnected.
        return isWifiConnected(ctx) || isMobileConnected(ctx);
    }

    public static boolean isWifiConnected(Context context) {
        // A null state, returned when the device has no network of that type, compares unequal and
        // gives false.
        if (getNetworkState(context, ConnectivityManager.TYPE_WIFI) == NetworkInfo.State.CONNECTED) {
            return true;
        }
        return false;
    }

    public static boolean isMobileConnected(Context context) {
        if (getNetworkState(context, ConnectivityManager.TYPE_MOBILE) == NetworkInfo.State.CONNECTED) {
            return true;
        }
        return false;
    }

    public static NetworkInfo.State getNetworkState(Context context, int networkType) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getNetworkInfo(networkType);
        // Returns null when the device reports no network of the requested type.
        return info == null ? null : info.getState();
    }

    public static String getPushServer(Context pContext) {
        SharedPreferences sharedPreferences =
                pContext.getSharedPreferences(PushConstant.PUSH_SHAREPRE_NAME, pContext.MODE_PRIVATE);
        // Empty when unset, which checkAndUpdatePushServer treats as needing a refresh.
        return sharedPreferences.getString(PushConstant.PUSH_SREVER_URL, "");

    }

    public static void setPushServer(Context pContext, String pPushServer) {
        SharedPreferences sharedPreferences =
                pContext.getSharedPreferences(PushConstant.PUSH_SHAREPRE_NAME, pContext.MODE_PRIVATE);
        // Also called with an empty string to clear the address after a failed refresh.
        sharedPreferences.edit().putString(PushConstant.PUSH_SREVER_URL, pPushServer).commit();
    }

    public static String getRefreshPushServer(Context pContext) {
        SharedPreferences sharedPreferences =
                pContext.getSharedPreferences(PushConstant.PUSH_SHAREPRE_NAME, pContext.MODE_PRIVATE);
        // The HTTP endpoint that HttpRefreshPushServer queries; startPushClient sets it.
        return sharedPreferences.getString(PushConstant.UPDATE_PUSH_SERVER_URL, "");
    }

    public static void setRefreshPushServer(Context pContext, String pPushServer) {
        SharedPreferences sharedPreferences =
                pContext.getSharedPreferences(PushConstant.PUSH_SHAREPRE_NAME, pContext.MODE_PRIVATE);
        sharedPreferences.edit().putString(PushConstant.UPDATE_PUSH_SERVER_URL, pPushServer).commit();
    }
}
