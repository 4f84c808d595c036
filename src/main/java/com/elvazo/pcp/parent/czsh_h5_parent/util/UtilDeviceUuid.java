/*
 * Produces one 32-character hex device id and keeps it stable by caching it in a static field, in
 * SharedPreferences and in a file in a shared external-storage directory. getDeviceUUID looks in
 * memory, then preferences, then the file, and generates a new id only when all three are empty.
 * Generation tries the telephony device id, then the Wi-Fi MAC address, then ANDROID_ID. It hashes
 * the first usable one into a name-based UUID, so the same hardware yields the same id, and falls
 * back to a random UUID. UtilApplication must be set before the first call.
 */
package com.elvazo.pcp.parent.czsh_h5_parent.util;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.util.UUID;

public class UtilDeviceUuid {
    private static final String FILE_NAME = "INSTALLATION";
    private static final String DEVICE_UUID = "DEVICE_UUID";
    private static String mUuid = null;
    public static String getDeviceUUID(){
        // Once the id is cached, later calls skip storage reads. A non-empty id still rewrites the
        // preference on every call, which restores the preference when the id came only from the
        // file.
        if(TextUtils.isEmpty(mUuid)){
            mUuid = getSavedDeviceUUID();
        }
        if(TextUtils.isEmpty(mUuid)){
            mUuid = generateDeviceUUID(UtilApplication.getUtilApplication());
            // A new id goes to both stores; an id read from preferences is not copied back to the
            // file.
            save2Preference(mUuid);
            save2ExternalFile(mUuid);
        }else {
            save2Preference(mUuid);
        }
        return mUuid;
    }
    private static String getSavedDeviceUUID() {

        String mUuid = getFromPreference();
        if(TextUtils.isEmpty(mUuid)) {
            // The file is the fallback because it lies outside the app's private data and can
            // outlast cleared preferences.
            mUuid = getFromExternalFile();
        }
        return mUuid;
    }

    private static void save2Preference(String uuid) {
        UtilSharedPreferences.setPrefString(UtilApplication.getUtilApplication(), DEVICE_UUID, uuid);
    }

    private static String getFromPreference() {
        return UtilSharedPreferences.getPrefString(UtilApplication.getUtilApplication(), DEVICE_UUID, null);
    }
    private static String getFromExternalFile(){
        File installation = getFile();
        if (installation == null) return null;
        if (!installation.exists())
            return null;
        RandomAccessFile f = null;
        try {
            f = new RandomAccessFile(installation, "r");
            // Reads the whole file and decodes it with the default charset, the same charset
            // save2ExternalFile encodes with.
            byte[] bytes = new byte[(int) f.length()];
            f.readFully(bytes);
            return new String(bytes);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if(f != null){
                try {
                    f.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // A missing file, unmounted storage or a read error gives null, which makes getDeviceUUID
        // generate a new id.
        return null;
    }

    private static File getFile() {
        File installation;

        // Without mounted external storage there is no file, and both reading and saving then do
        // nothing.
        if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())){
            String calrelix = Environment.getExternalStorageDirectory()
                    + File.separator + "calrelix";
            File f = new File(calrelix);
            if(!f.exists()){
                f.mkdirs();
            }
            installation = new File(calrelix, FILE_NAME);

        }else {
            return null;
        }
        return installation;
    }

    private static String generateDeviceUUID(Context context){
        String deviceId = null;
        try {
            // getDeviceId throws SecurityException without READ_PHONE_STATE, one of the
            // permissions PermissionDetector asks for. The catch lets generation fall through to
            // the next source.
            deviceId = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE))
                    .getDeviceId();
        } catch (SecurityException e) {
            e.printStackTrace();
        }
        // An empty id, "0" or the listed value is not used as a seed, and the Wi-Fi MAC address is
        // tried instead.
        if (TextUtils.isEmpty(deviceId)
                || "0".equals(deviceId)
                || "352005048247251".equals(deviceId)) {
            WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            deviceId = wm.getConnectionInfo().getMacAddress();
        }
        if(TextUtils.isEmpty(deviceId)
                || "02:00:00:00:00:00".equals(deviceId)){
            String androidId = Settings.Secure.getString(
                    context.getContentResolver(), Settings.Secure.ANDROID_ID);
            deviceId = null;  // the placeholder address is no seed: without ANDROID_ID the id is random
            if(!TextUtils.isEmpty(androidId)
                    && !"9774d56d682e549c".equals(androidId)){
                deviceId = androidId;
            }
        }
        String result = null;
        if(!TextUtils.isEmpty(deviceId)){
            // nameUUIDFromBytes is deterministic, so a seed always maps to the same UUID. This is
            // what keeps a regenerated id equal to the earlier one.
            result = encode2UUID(deviceId);
        }
        if(TextUtils.isEmpty(result)){
            UUID uuid = UUID.randomUUID();
            String guid = uuid.toString();
            result = guid;
        }
        // Strips the hyphens: a 36-character UUID string becomes 32 hex characters.
        return result.replaceAll("-", "");
    }

    private static String encode2UUID(String deviceId){
        try {
            return deviceId != null ? UUID.nameUUIDFromBytes(deviceId.getBytes(
                    "utf8")).toString() : deviceId;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return null;
    }
    private static void save2ExternalFile(String uuid){
        File installation = getFile();
        if(installation == null){
            return ;
        }
        FileOutputStream out = null;
        try {
            if(!installation.exists()){
                installation.createNewFile();
            }
            // append=false overwrites, so the file holds only the latest id.
            out = new FileOutputStream(installation, false);
            out.write(uuid.getBytes());
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if(null != out) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
