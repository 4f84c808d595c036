package com.calrelix.pekallandroidutility.deviceinfo;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.elvazo.pcp.parent.czsh_h5_parent.util.UtilApplication;
import com.elvazo.pcp.parent.czsh_h5_parent.util.UtilSharedPreferences;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.util.UUID;

/**
 * Device Info apis
 */
public class UtilDeviceUUID {

    /**
     * name of file to save device uuid
     */
	private static final String FILE_NAME = "INSTALLATION";

    /**
     * key of device uuid in preference
     */
    private static final String DEVICE_UUID = "DEVICE_UUID";
	/**
	 * Id cached for the process. Only getDeviceUUID and setDeviceUuid set it, and it is never
	 * cleared here.
	 */
	private static String mUuid = null;

    /**
     * get saved device uuid
     *
     * @return null cause read from shared preference and external file both failed.
     */
    public static String getSavedDeviceUUID(){
        // Shared preferences win. The external file is read only when the preference is null or
        // empty.
        String uuid = getFromPreference();

        log("read from shared preference : " + uuid);

        if (TextUtils.isEmpty(uuid)) { // prefer shared preference
            uuid = getFromExternalFile();
            log("read from external file : " + uuid);
        }

        return uuid;
    }

    /**
     * get device uuid
     *
     * @return saved device uuid, or a newly generated and saved one if none was saved
     */
	public static String getDeviceUUID() {
        // Storage is read only while the cache is empty. A cached value skips both reads.
        if (TextUtils.isEmpty(mUuid)) {
            mUuid = getSavedDeviceUUID();
        }

		// A new id is written to both stores. An existing id is written only to the preference, so
		// an id found only in the external file is copied back into preferences.
		if (TextUtils.isEmpty(mUuid)) {
            mUuid = generateDeviceUUID(UtilApplication.getUtilApplication());
            log("generated : " + mUuid);
			save2Preference(mUuid);
			save2ExternalFile(mUuid);
		} else {
			save2Preference(mUuid);
		}

        log("mUUID : " + mUuid);

		return mUuid;
	}

    /**
     * set device uuid
     *
     * @param pDeviceUuid
     */
	public static void setDeviceUuid(String pDeviceUuid) {
        log("setDeviceUuid : " + pDeviceUuid);
		// Replaces the cache and both stores, overriding any generated id.
		mUuid = pDeviceUuid;
		save2Preference(pDeviceUuid);
		save2ExternalFile(pDeviceUuid);
	}

    /**
     * 生成uuid
     * @param context
     */
	private static String generateDeviceUUID(Context context) {
		// Seed order is telephony device id, then Wi-Fi MAC, then ANDROID_ID, and the listed
		// constants count as no value. A seed gives a name-based UUID, so the same seed always
		// gives the same id. With no seed a random UUID is used.
		String uuid = null;
		String seed = null;

        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        try {
            seed = tm.getDeviceId();
        } catch (SecurityException e) {
            e.printStackTrace();
        }
        if (TextUtils.isEmpty(seed) ||
                "0".equals(seed) || "352005048247251".equals(seed)) {
            // not retrieve, try to get wifi mac address
            WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wi = wm.getConnectionInfo();
            seed = wi.getMacAddress();
        }

        if (TextUtils.isEmpty(seed) || "02:00:00:00:00:00".equals(seed)) {
            // get android local id
            String ANDROID_ID = Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            // If ANDROID_ID is empty or the listed value, there is no seed, so a random UUID is used
            // and such devices do not all share the placeholder address's id.
            seed = null;
            if (!TextUtils.isEmpty(ANDROID_ID) && !"9774d56d682e549c".equals(ANDROID_ID)) {
                seed = ANDROID_ID;
            }
        }

        if (!TextUtils.isEmpty(seed)) {
            uuid = encode2UUID(seed);
        }

		if (TextUtils.isEmpty(uuid)) {
			uuid = UUID.randomUUID().toString();
		}
		// The 36-character UUID text loses its four dashes, which leaves 32 hex characters.
		return uuid.replaceAll("-", "");
	}


	private static void log(String msg) {
		Log.d("UUID", msg);
	}


    /**
     * 将设备标识变成uuid格式
     *
     * @param deviceId
     */
    private static String encode2UUID(String deviceId){
        // Builds a name-based (MD5) UUID from the UTF-8 bytes, so equal inputs give equal UUIDs.
        // Returns null if the encoding fails.
        try {
            if (null != deviceId) {
                byte[] deviceIdBytes;
                deviceIdBytes = deviceId.getBytes("utf8");
                return UUID.nameUUIDFromBytes(deviceIdBytes).toString();
            }
        } catch (UnsupportedEncodingException pE) {
            pE.printStackTrace();
            return null;
        }

        return deviceId;
    }


    private static String getFromPreference(){
        return UtilSharedPreferences.getPrefString(UtilApplication.getUtilApplication(), DEVICE_UUID, null);
    }

    /**
     * save uuid
     *
     * @param pDeviceId
     */
    private static void save2Preference(String pDeviceId){
        UtilSharedPreferences.setPrefString(UtilApplication.getUtilApplication(), DEVICE_UUID, pDeviceId);
    }

    /**
     * read from sdcard
     */
    private static String getFromExternalFile() {
        File file = getFile();
        RandomAccessFile r = null;
        String uuid = null;
        if (file != null) {
            if (!file.exists()) {
                return null;
            }

            try {
                r = new RandomAccessFile(file, "r");
                // Reads the whole file as one string with the platform default charset, which
                // matches the getBytes() used when writing.
                byte[] bytes = new byte[(int) r.length()];
                r.readFully(bytes);
                uuid = new String(bytes);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (r != null) {
                    try {
                        r.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        return uuid;
    }

    /**
     * write to /sdcard/calrelix/INSTALLATION
     * @param pDeviceId
     */
    private static void save2ExternalFile(String pDeviceId) {
        File file = getFile();
        FileOutputStream out = null;
        if (file != null) {
            try {
                if (!file.exists()){
                    file.createNewFile();
                }
                // false truncates the file, so it holds only the latest id.
                out = new FileOutputStream(file, false);
                out.write(pDeviceId.getBytes());
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * get /sdcard/calrelix/INSTALLATION
     */
    private static File getFile() {
        File file = null;
        // Returns null when external storage is not mounted, and both callers then skip the file.
        // The calrelix directory is created on demand.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            String path = Environment.getExternalStorageDirectory() + File.separator + "calrelix";

            File suggest = new File(path);
            if (!suggest.exists()) {
                suggest.mkdirs();
            }

            file = new File(path, FILE_NAME);
        }

        return file;
    }


}
