/*
 * Static helpers that write debug logs tagged with the calling file and line, keep small values in
 * the private "mode_settings" preferences file, and build and report a device identifier. Every
 * log overload writes to logcat only while ENABLE_DEBUG is set. Messages tagged "PcpService" also
 * go to System.out, which configLog can point at a file, each stamped by now(). getDeviceUuid
 * returns the stored identifier; on first use it derives one through createDeviceUuid and stores
 * it, so later reads return the same string. upLoadDeviceInfo collects an identifier from
 * Configuration, the stored username, the model, the app version and the brand, and passes them to
 * Transaction.login.
 */
package com.calrelix.pcp.parent;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.calrelix.pcp.mdm.Transaction;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.UUID;

public class Util {

    public static final boolean DEBUG_PUSH_LOG = true;

    private static final String TAG = "PCP : ";
    /**
     * Gates all three log overloads; it is public and not final, so callers can switch logging off
     * at runtime.
     */
    public static boolean ENABLE_DEBUG = true;
    private static Context sContext;

    /**
     * The formatter and calendar are shared, mutable objects, so they are only touched inside the
     * synchronized now().
     */
    private static final SimpleDateFormat sSimpleDataFormat = new SimpleDateFormat("MM-dd HH:mm:ss");
    private static final Calendar sCALENDAR = Calendar.getInstance();

    public static void log(String msg) {
        if (ENABLE_DEBUG) {
            // Index 3 is taken as the frame that called log, so the file and line shown are the
            // caller's; wrapping log in another helper would report the wrapper instead. A JVM's
            // stack has one frame less, so a thread's run() calling log takes the last frame.
            StackTraceElement[] trace = Thread.currentThread().getStackTrace();
            StackTraceElement caller = trace[Math.min(3, trace.length - 1)];
            Log.d(TAG, "[" + caller.getFileName() + ":"
                    + caller.getLineNumber() + "]->" + msg);
        }
    }

    public static void setContext(Context context) {

    }

    /**
     * Autoflush is on, so each println reaches the file without an explicit flush. If the file
     * cannot be opened, System.out is left unchanged and only the stack trace is printed.
     */
    public static void configLog() {
        try {

            // FileOutputStream without an append flag truncates the file, so each call starts the
            // log afresh.
            PrintStream out = new PrintStream(new FileOutputStream("/sdcard/pcp.log"), true);
            System.setOut(out);
            System.out.println(now() + "------------------------- LOG START -------------------------------- ");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Synchronized because it sets the shared calendar and then formats it; two threads
     * interleaving could format each other's time.
     */
    private static synchronized String now() {
        long now = System.currentTimeMillis();
        sCALENDAR.setTimeInMillis(now);
        return sSimpleDataFormat.format(sCALENDAR.getTime());
    }

    public static void log(String tag, String msg) {
        if (ENABLE_DEBUG) {
            StackTraceElement[] trace = Thread.currentThread().getStackTrace();
            StackTraceElement caller = trace[Math.min(3, trace.length - 1)];
            // A null or empty tag falls back to TAG, so every message still carries a tag.
            if (TextUtils.isEmpty(tag)) {
                tag = TAG;
            }
            Log.d(tag, "[" + caller.getFileName() + ":" + caller.getLineNumber() + "]->" + msg);

            // Only this tag is copied to System.out. The copy drops the caller's file and line,
            // keeping just the timestamp and message.
            if ("PcpService".equals(tag)) {
                System.out.println(now() + "    " + msg);
            }
        }
    }

    /**
     * Passes the throwable to Log.d, which appends its stack trace. Unlike the two-argument form,
     * nothing is copied to System.out, even for the "PcpService" tag.
     */
    public static void log(String tag, String msg, Throwable tr) {
        if (ENABLE_DEBUG) {
            StackTraceElement[] trace = Thread.currentThread().getStackTrace();
            StackTraceElement caller = trace[Math.min(3, trace.length - 1)];
            if (TextUtils.isEmpty(tag)) {
                tag = TAG;
            }
            Log.d(tag, "[" + caller.getFileName() + ":" + caller.getLineNumber() + "]->" + msg, tr);
        }
    }

    private static Toast sToast;

    public static final int WEB_INDEX = 1;
    public static final int WEB_LOGIN = 2;
    public static final int WEB_LOGOUT = 3;
    public static final int WEB_WELCOME = 4;
    public static final int WEB_CHPWD = 5;

    /**
     * Returns 0 when nothing has been stored, a value that matches none of the WEB_ constants
     * above.
     */
    public static int getWebState(Context ctx) {
        SharedPreferences pref = ctx.getSharedPreferences("mode_settings",
                Context.MODE_PRIVATE);
        return pref.getInt("webstate", 0);
    }

    public static void setWebState(Context ctx, int state) {
        SharedPreferences pref = ctx.getSharedPreferences("mode_settings", Context.MODE_PRIVATE);
        // commit writes synchronously, so the state is on disk by the time this returns, at the
        // cost of disk I/O on the calling thread.
        pref.edit().putInt("webstate", state).commit();
    }

    public static String getPreviouseUrl(Context ctx) {
        SharedPreferences pref = ctx.getSharedPreferences("mode_settings", Context.MODE_PRIVATE);
        return pref.getString("previous_url", "");
    }

    public static void setPreviouseUrl(Context ctx, String url) {
        SharedPreferences pref = ctx.getSharedPreferences("mode_settings", Context.MODE_PRIVATE);
        pref.edit().putString("previous_url", url).commit();
    }

    public static String getUsername(Context ctx) {
        SharedPreferences pref = ctx.getSharedPreferences("mode_settings",
                Context.MODE_PRIVATE);
        String value = pref.getString("username", "");
        return value;
    }

    public static void setUsername(Context ctx, String username) {
        // The value is mirrored into PcpApp.mAccount before it is persisted, so it is set even if
        // the preferences write does not succeed.
        PcpApp.mAccount = username;
        SharedPreferences pref = ctx.getSharedPreferences("mode_settings", Context.MODE_PRIVATE);
        pref.edit().putString("username", username).commit();
    }

    public static String getAccessToken(Context ctx) {
        SharedPreferences pref = ctx.getSharedPreferences("mode_settings",
                Context.MODE_PRIVATE);
        // Defaults to null, unlike the other getters here, which default to an empty string;
        // callers must check for null.
        String value = pref.getString("access_token", null);
        return value;
    }

    public static void setAccessToken(Context ctx, String accessToken) {
        SharedPreferences pref = ctx.getSharedPreferences("mode_settings", Context.MODE_PRIVATE);
        pref.edit().putString("access_token", accessToken).commit();
    }

    public static String getDeviceUuid(Context ctx) {
        SharedPreferences pref = ctx.getSharedPreferences("mode_settings",
                Context.MODE_PRIVATE);
        String du = pref.getString("deviceuuid", "");
        // A missing or empty value counts as absent. The generated identifier is saved straight
        // away, so later calls reuse it.
        if (TextUtils.isEmpty(du)) {
            du = Util.createDeviceUuid(ctx);
            Util.setDeviceUuid(ctx, du);
        }
        return du;
    }

    public static void setDeviceUuid(Context ctx, String uuid) {
        SharedPreferences pref = ctx.getSharedPreferences("mode_settings", Context.MODE_PRIVATE);
        pref.edit().putString("deviceuuid", uuid).commit();
    }

    public static void getLocation(Context ctx, String latitude, String longitude) {
        // Reads both coordinates as strings, defaulting each to "0", and logs only the latitude.
        SharedPreferences pref = ctx.getSharedPreferences("mode_settings", Context.MODE_PRIVATE);
        String lat = pref.getString("latitude", "0");
        String lng = pref.getString("longitude", "0");
        Log.d("Location", "lat: " + lat);
    }

    public static void setLocation(Context ctx, String latitude, String longitude) {
        SharedPreferences pref = ctx.getSharedPreferences("mode_settings", Context.MODE_PRIVATE);
        // Latitude and longitude are stored as strings, each with its own synchronous commit.
        pref.edit().putString("latitude", latitude).commit();
        pref.edit().putString("longitude", longitude).commit();

    }

    /**
     * 将null 或者 "null" 字符串变为  ""
     */
    public static String toSafeString(String value) {

        // Trimming comes first, so " Null " becomes "Null", matches "NULL" case-insensitively and
        // returns ""; " abc " returns "abc".
        if (value != null) {
            value = value.trim();
        }

        if (TextUtils.isEmpty(value)) {
            value = "";
        } else if (value.toUpperCase().equals("NULL")) {
            value = "";
        }

        return value;
    }


    public static String getCurrentLanguage() {
        return "zh-cn";
    }

    /**
     * When no MAC is available, this turns Wi-Fi on and polls up to 10 times, 500 ms apart, so it
     * can block the calling thread for about five seconds. Wi-Fi is left enabled.
     */
    public static String getWifiMac(Context ctx) {
        WifiManager wifiManager = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);

        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        String macSerial = wifiInfo.getMacAddress();

        if (TextUtils.isEmpty(macSerial)) {
            wifiManager.setWifiEnabled(true);
            int count = 0;
            while (TextUtils.isEmpty(macSerial) && count < 10) {
                WifiInfo info = wifiManager.getConnectionInfo();
                macSerial = info.getMacAddress();
                count++;

                try {
                    // The sleep follows every read, including one that succeeds, so a read that
                    // succeeds within the loop still costs 500 ms. An interrupt is printed and the
                    // loop carries on.
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

            }
        }

        return macSerial;
    }

    public static String createDeviceUuid(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String IMEI = null;
        String serialStr = null;
        try {
            // Without the telephony permission this throws SecurityException, and both values stay
            // null and take the fixed fallbacks below.
            IMEI = telephonyManager.getDeviceId();
            serialStr = telephonyManager.getSimSerialNumber();
        } catch (SecurityException e) {
            e.printStackTrace();
        }
        String wifiMac = getWifiMac(context);
        // Each empty input is replaced by a fixed string, so the hashCode calls below never see
        // null.
        if (TextUtils.isEmpty(IMEI)) {
            IMEI = "paddaada";
        }

        if (TextUtils.isEmpty(serialStr)) {
            serialStr = "asdfefe";
        }

        if (TextUtils.isEmpty(wifiMac)) {
            wifiMac = "dadafdaf";
        }

        // The high 64 bits are the IMEI hash widened with its sign, so a hash of -1 gives all
        // ones. The low 64 bits put the serial hash in the top half. The mask keeps the MAC hash
        // in the bottom half: -1 becomes 0x00000000FFFFFFFF, whereas without the mask sign
        // extension would overwrite the serial bits with ones.
        final UUID uuid = new UUID((IMEI.hashCode()), ((long) serialStr.hashCode() << 32) | (wifiMac.hashCode() & 0xffffffffL));

        // Removing the hyphens leaves 32 hexadecimal characters.
        String deviceUuid = uuid.toString().replace("-", "");

        return deviceUuid;
    }

    //--------------------post device info---------------------
    public static void upLoadDeviceInfo(Context context) {
        // The identifier comes from Configuration, not from getDeviceUuid in this class.
        String uuid = Configuration.getDeviceUuid();
        String account = Util.getUsername(context);
        String os_type = Build.MODEL;
        PackageManager pm = context.getPackageManager();
        PackageInfo pi = null;
        try {
            // Flags of 0 request only basic package info; versionName is taken from the result
            // below.
            pi = pm.getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        String agent_version = pi.versionName;
        String name = Build.BRAND;

        // The five values are passed in this order: identifier, account, model, app version,
        // brand.
        Transaction.login(uuid,account,os_type,agent_version,name);
    }


}
