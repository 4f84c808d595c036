/*
 * Shows a full-screen overlay that asks the user to turn on accessibility, and forwards the
 * separate guide view to AccessibilityTipsServer. The static view, window manager and isShown flag
 * are shared by the show and hide paths. isShown stops the view from being added twice, and hiding
 * does nothing unless the view is shown. The title setter only takes effect the next time the
 * overlay is built, and the drawable setter only stores a value for the getter to return. Both
 * check methods do nothing below Jelly Bean or when accessibility is already enabled.
 */
package com.calrelix.pekallandroidutility.utility;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.calrelix.pekallandroidutility.Application.UtilApplication;
import com.calrelix.pekallandroidutility.R;
import com.calrelix.pekallandroidutility.accessibility.service.AccessibilityTipsServer;

/**
 * 此工具类提供应用层弹出全局popupwindow方法.
 */
public class CommonWindowUtil {
    private static final String LOG_TAG = "WindowUtils";
    private static View mView = null;
    private static WindowManager mWindowManager = null;
    /**
     * Shared guard between showPopupWindow and hidePopupWindow. It is true only while mView is
     * attached to the window manager.
     */
    public static Boolean isShown = false;
    /**
     * When this is null, the title text from the layout is left unchanged.
     */
    private static String mOpenAccessibilityTitle = null;
    /**
     * -1 means that no drawable has been set.
     */
    private static int mAccessibilityTipsDrawable = -1;

    /**
     * 检查辅助功能是否打开，如果没打开，则弹出全局popwindow
     */
    public static void checkAndShowOpenAccessibilityDialog() {
        // api < 16 没有辅助功能
        if (CommonDeviceInfoPlus.isAndroidSdkIntLessJellyBean()) {
            return;
        }
        if (!CommonAccessibilty.isAccessibilityEnable(UtilApplication.getUtilApplication())) {
            showPopupWindow();
        }
    }

    /**
     * 弹出全局popwindow
     */
    public static void showPopupWindow() {
        if (isShown) {
            Log.e(LOG_TAG, "return cause already shown");
            return;
        }

        Log.e(LOG_TAG, "showPopupWindow");

        mWindowManager = (WindowManager) UtilApplication.getUtilApplication().getSystemService(Context.WINDOW_SERVICE);
        mView = setUpView();

        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        // The window type depends on the ROM: TYPE_TOAST on MIUI, Flyme, YunOS and dido OS, and
        // TYPE_PHONE everywhere else.
        params.type = RomTypeUtil.getWindowDialogType();
        // Only FLAG_ALT_FOCUSABLE_IM is set, and the MATCH_PARENT sizes make the overlay cover the
        // whole screen.
        params.flags = WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM;
        params.format = PixelFormat.TRANSLUCENT;
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        params.gravity = Gravity.CENTER;
        mWindowManager.addView(mView, params);
        // Set only once the view is added, so a failed add leaves later calls free to try again.
        isShown = true;
        Log.e(LOG_TAG, "addView");
    }

    /**
     * 设置popwindow的view.
     */
    private static View setUpView() {
        Log.e(LOG_TAG, "setUpView");
        // Inflated with a null root, so the size comes from the window LayoutParams set in
        // showPopupWindow and not from the layout root.
        View view = LayoutInflater.from(UtilApplication.getUtilApplication()).inflate(R.layout.open_accesibility_popup_window, null);
        TextView tipTitle = (TextView) view.findViewById(R.id.pcpRemindTitleTv);
        if (mOpenAccessibilityTitle != null) {
            tipTitle.setText(mOpenAccessibilityTitle);
        }
        Button positiveBtn = (Button) view.findViewById(R.id.positiveBtn);
        // The overlay is removed first, then accessibility settings are opened, then the guide
        // broadcast is sent with -1.
        positiveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hidePopupWindow();
                CommonAccessibilty.openAccessibilitySetting();
                CommonAccessibilty.sendOpenAccessibilityTipsBroadCast(-1);
            }
        });
        Button negativeBtn = (Button) view.findViewById(R.id.negativeBtn);
        negativeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hidePopupWindow();
            }
        });
        return view;
    }

    private static void hidePopupWindow() {
        Log.e(LOG_TAG, "hide:" + isShown + "," + mView);
        // A second hide, or a hide before any show, is skipped by this check instead of calling
        // removeView on a view that is not attached.
        if (isShown && null != mView) {
            Log.e(LOG_TAG, "hide popupwindow");
            mWindowManager.removeView(mView);
            isShown = false;
        }
    }

    /**
     * 检查辅助功能是否打开，如果没打开，则弹出系统的使用辅助功能引导视图.
     */
    public static void checkAndOpenAccTips() {
        // api < 16 没有辅助功能
        if (CommonDeviceInfoPlus.isAndroidSdkIntLessJellyBean()) {
            return;
        }
        if (!CommonAccessibilty.isAccessibilityEnable(UtilApplication.getUtilApplication())) {
            // Unlike checkAndShowOpenAccessibilityDialog, this path shows no overlay and only
            // sends the broadcast for the guide view.
            CommonAccessibilty.sendOpenAccessibilityTipsBroadCast(-1);
        }
    }

    /**
     * 隐藏系统的使用辅助功能引导视图.
     */
    public static void hideAccTips() {
        // The service must handle this action string for the guide view to be removed.
        Intent tipsServerIntent = new Intent(UtilApplication.getUtilApplication(), AccessibilityTipsServer.class).
                setAction("action.remove_open_tips_view");
        UtilApplication.getUtilApplication().startService(tipsServerIntent);
    }

    /**
     * 设置系统的使用辅助功能引导视图title.
     *
     * @param pTitle
     */
    public static void setTipsTitle(String pTitle) {
        mOpenAccessibilityTitle = pTitle;
    }

    /**
     * 设置系统的使用辅助功能引导视图的drawable.
     *
     * @param pDrawable
     */
    public static void setAccessibilityTipsDrawable(int pDrawable) {
        mAccessibilityTipsDrawable = pDrawable;
    }

    /**
     * 获取当前系统的使用辅助功能引导视图的drawable.
     */
    public static int getAccessibilityTipsDrawable() {
        return mAccessibilityTipsDrawable;
    }
}
