/*
 * Builds the ordered list of step titles for the accessibility guide. It loads every title from a
 * string-array resource, then drops steps that are already done or do not apply, based on the step
 * passed to the constructor, device-admin state, default-launcher state and usage-access
 * permission. Steps are removed by exact text match, so the resource strings must match these
 * literals, and removing a text that is absent changes nothing. The transaction uuid is only
 * stored for callers and is not read when the list is built.
 */
package com.calrelix.pekallandroidutility.accessibility.tips;

import android.annotation.TargetApi;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.calrelix.pekallandroidutility.Application.UtilApplication;
import com.calrelix.pekallandroidutility.DeviceManager.DeviceManagerState;
import com.calrelix.pekallandroidutility.R;
import com.calrelix.pekallandroidutility.utility.CommonIntent;

import java.util.ArrayList;
import java.util.Collections;

/**
 * 辅助功能引导视图数据源的工厂类
 */
public class AccessibilityTipsFactory {
	private String mAccessibilityTransactionUuid;
	/**
	 * Step index given by the caller: 0 keeps the first device-admin step, and 1 keeps the second
	 * one whatever the buddy admin state is.
	 */
	private int mStep;

	public AccessibilityTipsFactory(int pStep) {
		mStep = pStep;
	}

	public String getAccessibilityTransactionUuid() {
		return mAccessibilityTransactionUuid;
	}

	public void setAccessibilityTransactionUuid(String pAccessibilityTransactionUuid) {
		mAccessibilityTransactionUuid = pAccessibilityTransactionUuid;
	}

    /**
     * 根据参数生成显示的step list
     */
	public ArrayList<String> createTipsList(){
		ArrayList<String> tipsList = new ArrayList<String>();

		Collections.addAll(tipsList, UtilApplication.getUtilApplication().
				getResources().getStringArray(R.array.tips_array));

		if(mStep != 0){
            tipsList.remove("激活第一个设备管理器");
		}

		boolean isActiveBuddyDevice = DeviceManagerState.isBuddyAdminActive();

		// The second admin step is dropped only when the caller is not at step 1 and the buddy
		// admin is already active.
		if(mStep != 1 && isActiveBuddyDevice){
            tipsList.remove("激活第二个设备管理器");
		}

		boolean isDefaultLauncher = CommonIntent.isMyLauncherDefaultValid();

		if(isDefaultLauncher){
            tipsList.remove("准备设置默认启动器");
            tipsList.remove("设置默认启动器");
		}

        boolean isNeedClearDefaultLauncher = CommonIntent.isNeedClearDefaultLauncher();
        String currentHomePackage = CommonIntent.getDefaultValidLauncherPackageName();
        // Because of short-circuiting, equals runs only when a clear is needed, and then the
        // launcher package name must be non-null.
        if(!isNeedClearDefaultLauncher || currentHomePackage.equals("com.miui.home")){
            tipsList.remove("准备清除默认启动器");
            tipsList.remove("清除默认启动器");

        }

        // Both branches remove the same pair, so the permission steps stay only when the
        // usage-access screen exists and the permission is not yet granted.
        if (!CommonIntent.isHasUsageAccessSettings()) {
            tipsList.remove("准备设置权限");
            tipsList.remove("设置权限");
        } else {
            if (isUsageAccessPermission()) {
                tipsList.remove("准备设置权限");
                tipsList.remove("设置权限");
            }
        }

		return tipsList;
	}

    /**
     * 获取当前应用是否有权限
     *
     * @return true：有权限；false：没有权限；
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static boolean isUsageAccessPermission() {
        boolean isUsageAccessPermission = false;
        try {
            PackageManager packageManager = UtilApplication.getUtilApplication().getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(UtilApplication.getUtilApplication().getPackageName(), 0);
            AppOpsManager appOpsManager = (AppOpsManager) UtilApplication.getUtilApplication().getSystemService(Context.APP_OPS_SERVICE);
            // Only MODE_ALLOWED counts as granted, so MODE_DEFAULT, MODE_IGNORED and the other
            // modes all give false.
            int mode = appOpsManager.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, applicationInfo.uid, applicationInfo.packageName);
            isUsageAccessPermission = (mode == AppOpsManager.MODE_ALLOWED);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        return isUsageAccessPermission;
    }


}
