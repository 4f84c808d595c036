/*
 * Gives the page the device UUID that UtilDeviceUuid returns, as a plain string.
 */
package com.elvazo.pcp.parent.czsh_h5_parent.jstoandroid;

import android.webkit.JavascriptInterface;

import com.elvazo.pcp.parent.czsh_h5_parent.util.UtilDeviceUuid;

/**
 * The page's "deviceInfo" object.
 */
public class JSDeviceInfo {

    @JavascriptInterface
    public String getDeviceUuid() {
        return UtilDeviceUuid.getDeviceUUID();
    }
}
