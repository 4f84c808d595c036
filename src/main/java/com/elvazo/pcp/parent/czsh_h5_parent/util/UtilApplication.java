/*
 * Holds one process-wide Application reference for static helpers such as UtilDeviceUuid; it
 * returns null until setUtilApplication has run.
 */
package com.elvazo.pcp.parent.czsh_h5_parent.util;

import android.app.Application;

public class UtilApplication {
    private static Application sApplication;
    public static void setUtilApplication(Application application){
        sApplication = application;
    }
    public static Application getUtilApplication(){
        return sApplication;
    }
}
