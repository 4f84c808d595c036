/*
 * Asserts the rules the example only prints: the device id keeps its value through a cleared cache
 * and cleared preferences and takes a value given to setDeviceUuid, and the date and password
 * helpers answer zero, empty, null and malformed input in fixed ways.
 */
package com.calrelix.pekallandroidutility;

import android.Manifest;
import android.app.Application;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.calrelix.pekallandroidutility.deviceinfo.UtilDeviceUUID;
import com.calrelix.pekallandroidutility.utility.DateUtil;
import com.calrelix.pekallandroidutility.utility.PasswordUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UtilityLibraryTest {

    @Test
    public void deviceUuidComesBackFromTheExternalFileWhenPreferencesAreEmpty() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        UtilityLibraryExample.clearCache();
        String uuid = UtilDeviceUUID.getDeviceUUID();
        // A generated id is 32 characters, the same length as the fixed ids set later.
        assertEquals(32, uuid.length());

        UtilityLibraryExample.clearCache();
        PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit();
        // Cache and preferences are both empty, yet the same id comes back.
        assertEquals(uuid, UtilDeviceUUID.getDeviceUUID());
        // copied back into preferences
        assertEquals(uuid, UtilDeviceUUID.getSavedDeviceUUID());

        UtilDeviceUUID.setDeviceUuid("feedfeedfeedfeedfeedfeedfeedfeed");
        // Clearing the cache after the set shows the new value is stored, not only held in the
        // static field.
        UtilityLibraryExample.clearCache();
        assertEquals("feedfeedfeedfeedfeedfeedfeedfeed", UtilDeviceUUID.getDeviceUUID());
        assertNotEquals(uuid, UtilDeviceUUID.getDeviceUUID());
    }

    @Test
    public void zeroAndEmptyInputs() {
        // Zero gives an empty string rather than a formatted epoch, in both DateUtil versions.
        assertEquals("", DateUtil.getHHmm(0));
        assertEquals("", DateUtil.getyyyyMMdd(0));
        assertEquals("", DateUtil.getyyyyMMddHHmm(0));
        assertEquals("", com.elvazo.pcp.parent.czsh_h5_parent.util.DateUtil.getyyyyMMddHHmm(0));
        // Empty and null headers both give null rather than an exception.
        assertNull(DateUtil.getHttpHeaderDate(""));
        assertNull(com.elvazo.pcp.parent.czsh_h5_parent.util.DateUtil.getHttpHeaderDate(null));
        // Empty input and four equal digits count as simple; 12345 does not.
        assertTrue(PasswordUtil.isPasswordSimply(""));
        assertTrue(PasswordUtil.isPasswordSimply("0000"));
        assertFalse(PasswordUtil.isPasswordSimply("12345"));
    }

    @Test
    public void malformedHttpDateIsNull() {
        // A non-header date and a header with a non-GMT zone both give null; the GMT form gives
        // the example's millisecond value.
        assertNull(DateUtil.getHttpHeaderDate("2026-01-01 00:00:00"));
        assertNull(com.elvazo.pcp.parent.czsh_h5_parent.util.DateUtil.getHttpHeaderDate("Thu, 01 Jan 2026 00:00:00 CET"));
        assertEquals(1767225600000L, DateUtil.getHttpHeaderDate("Thu, 01 Jan 2026 00:00:00 GMT").getTime());
    }
}
