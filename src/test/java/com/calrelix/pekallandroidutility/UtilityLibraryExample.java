/*
 * Runs the utility library's public calls once and prints each call with its result, so the output
 * reads as a worked example. The device id part clears the static id cache, and then the default
 * preferences, between calls to show the id survives both; its one assertion checks the id read
 * back after both clears. The package, date and password parts feed fixed inputs, and the date
 * calls go to both the library's DateUtil and the h5 one through an empty subclass.
 */
package com.calrelix.pekallandroidutility;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.calrelix.pekallandroidutility.deviceinfo.UtilDeviceUUID;
import com.calrelix.pekallandroidutility.utility.CommonApplicationInfo;
import com.calrelix.pekallandroidutility.utility.DateUtil;
import com.calrelix.pekallandroidutility.utility.PasswordUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The README's example of the utility library: each call on input it makes, with its result printed.
 */
@RunWith(RobolectricTestRunner.class)
public class UtilityLibraryExample {

    @Test
    public void example() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Phone-state access is granted and external storage marked mounted before any id call, so
        // the id code runs with both available.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Empties the static id cache first, so the next call has to produce an id rather than
        // return whatever the field held.
        clearCache();

        String uuid = UtilDeviceUUID.getDeviceUUID();
        print("UtilDeviceUUID.getDeviceUUID() generated", uuid);
        clearCache();
        print("after the cache is cleared, from preferences", UtilDeviceUUID.getDeviceUUID());
        clearCache();
        // With preferences cleared as well as the cache, only other stored copies can supply the
        // id; commit() writes synchronously, so the clear is done before the next call.
        PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit();
        String fromFile = UtilDeviceUUID.getDeviceUUID();
        print("after the cache and preferences are cleared, from the external file", fromFile);
        assertEquals(uuid, fromFile);
        // The test class shows this value is still returned after the cache is cleared.
        UtilDeviceUUID.setDeviceUuid("0123456789abcdef0123456789abcdef");
        print("after setDeviceUuid", UtilDeviceUUID.getDeviceUUID());

        PackageInfo other = new PackageInfo();
        other.packageName = "com.example.other";
        other.versionCode = 3;
        other.applicationInfo = new android.content.pm.ApplicationInfo();
        other.applicationInfo.packageName = other.packageName;
        other.applicationInfo.nonLocalizedLabel = "Other App";
        // Registers the package with Robolectric's package manager so the label and existence
        // lookups below find it; the label comes from nonLocalizedLabel.
        shadowOf(app.getPackageManager()).installPackage(other);
        print("getApplicationLable(com.example.other)", CommonApplicationInfo.getApplicationLable("com.example.other"));
        print("getVersionCode()", CommonApplicationInfo.getVersionCode());
        print("checkApkExist(com.example.other)", CommonApplicationInfo.checkApkExist("com.example.other"));
        print("checkApkExist(com.example.missing)", CommonApplicationInfo.checkApkExist("com.example.missing"));

        // One fixed instant feeds both DateUtil versions so their outputs line up.
        long time = 1767225600000L; // 2026-01-01 00:00 UTC
        print("DateUtil.getHHmm", DateUtil.getHHmm(time));
        print("DateUtil.getyyyyMMdd", DateUtil.getyyyyMMdd(time));
        print("DateUtil.getyyyyMMddHHmm", DateUtil.getyyyyMMddHHmm(time));
        // getHttpHeaderDate gives null on input it cannot parse, so getTime() here relies on the
        // header being well formed.
        print("DateUtil.getHttpHeaderDate", DateUtil.getHttpHeaderDate("Thu, 01 Jan 2026 00:00:00 GMT").getTime());
        print("h5 DateUtil.getHHmm", H5DateUtil.getHHmm(time));
        print("h5 DateUtil.getyyyyMMdd", H5DateUtil.getyyyyMMdd(time));
        print("h5 DateUtil.getyyyyMMddHHmm", H5DateUtil.getyyyyMMddHHmm(time));
        print("h5 DateUtil.getHttpHeaderDate", H5DateUtil.getHttpHeaderDate("Thu, 01 Jan 2026 00:00:00 GMT").getTime());

        print("PasswordUtil.isPasswordSimply(1234)", PasswordUtil.isPasswordSimply("1234"));
        print("PasswordUtil.isPasswordSimply(7777)", PasswordUtil.isPasswordSimply("7777"));
        print("PasswordUtil.isPasswordSimply(8351)", PasswordUtil.isPasswordSimply("8351"));
    }

    /** The h5 version's DateUtil, beside the library's. */
    private static class H5DateUtil extends com.elvazo.pcp.parent.czsh_h5_parent.util.DateUtil {
    }

    /**
     * Package-private so UtilityLibraryTest reuses it. Renaming mUuid makes getDeclaredField throw
     * NoSuchFieldException; the null target works because the field is static.
     */
    static void clearCache() throws Exception {
        Field cache = UtilDeviceUUID.class.getDeclaredField("mUuid");
        cache.setAccessible(true);
        cache.set(null, null);
    }

    /**
     * Prints "call -> result"; a null result prints as null.
     */
    private static void print(String call, Object result) {
        System.out.println(call + " -> " + result);
    }
}
