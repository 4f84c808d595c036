/*
 * Read-only lookups against the PackageManager of the application context: a label by package
 * name, this app's version code, and whether a package is installed. Each method catches the
 * lookup failure and returns a fallback of null, 0 or false, so callers never see an exception
 * from it.
 */
package com.calrelix.pekallandroidutility.utility;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.elvazo.pcp.parent.czsh_h5_parent.util.UtilApplication;

public class CommonApplicationInfo {
    /**
     * 根据应用包名获取应用名称
     *
     * @param pPackageName 应用包名
     */
    public static String getApplicationLable(String pPackageName) {
        String applicationLabel = null;
        try {
            PackageManager packageManager = UtilApplication.getUtilApplication().getPackageManager();
            // An unknown package throws NameNotFoundException, and the method then returns null
            // after printing the stack trace.
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(pPackageName, 0);
            applicationLabel = packageManager.getApplicationLabel(applicationInfo).toString();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return applicationLabel;
    }

    /**
     * 获取当前应用的VersionCode
     */
    public static int getVersionCode() {
        // Stays 0 when any exception occurs, so a caller cannot tell a failed lookup from a
        // version code of 0.
        int verCode = 0;
        try {
            PackageInfo pi = UtilApplication.getUtilApplication().getPackageManager()
                    .getPackageInfo(UtilApplication.getUtilApplication().getPackageName(), 0);
            verCode = pi.versionCode;
        } catch (Exception e) {
        }
        return verCode;
    }

    /**
     * 返回指定包名的安装状态
     *
     * @param pPackageName 应用的包名
     * @return true应用已经安装, false应用未安装
     */
    public static boolean checkApkExist(String pPackageName) {
        PackageInfo packageInfo = null;
        try {
            packageInfo = UtilApplication.getUtilApplication().getPackageManager().
                    getPackageInfo(pPackageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        return packageInfo != null;
    }
}
