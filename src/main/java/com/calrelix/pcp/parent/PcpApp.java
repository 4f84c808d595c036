/*
 * Sets up the process when the Application starts: it passes itself to UtilApplication, calls
 * NetworkWatcher.init, fills the static mAccount from Util.getUsername and configures
 * VersionUpdateUtil's server url, update type, platform list and Qiniu address. The platform array
 * lists the maintenance platform first and then Qiniu.
 */
package com.calrelix.pcp.parent;

import android.app.Application;

import com.calrelix.pcp.net.NetworkWatcher;
import com.calrelix.pcp.version.VersionConstants;
import com.calrelix.pcp.version.VersionUpdateUtil;
import com.calrelix.pekallandroidutility.deviceinfo.UtilDeviceUUID;
import com.elvazo.pcp.parent.czsh_h5_parent.BuildConfig;
import com.elvazo.pcp.parent.czsh_h5_parent.util.UtilApplication;

public class PcpApp extends Application {

    /**
     * The parent account that is logged in on this phone.
     */
    public static String mAccount;

    @Override
    public void onCreate() {
        super.onCreate();
        UtilApplication.setUtilApplication(this);
        NetworkWatcher.init(this);
        mAccount = Util.getUsername(this);

        VersionUpdateUtil.setServerUrl(Constant.URL_ROOT);
        VersionUpdateUtil.setUpdateType(VersionConstants.DEV_TYPE);
        VersionUpdateUtil.setUpdateArray(new int[] {VersionConstants.PLATEFORM_MAINTENENCE, VersionConstants.PLATEFORM_QINIU});
        VersionUpdateUtil.setQiniuUpdateUrl(BuildConfig.PARENT_CLIENT_ADDRESS);
    }

    /**
     * Delegates directly to UtilDeviceUUID and needs no instance.
     */
    public static String getDeviceUuid() {
        return UtilDeviceUUID.getDeviceUUID();
    }
}
