// Stand-in for the PermissionHelper library (not served by any registry), for util.PermissionDetector and
// util.PermissionDialog: checks and requests runtime permissions through the Activity and reports the
// results to the OnPermissionCallback.
package com.fastaccess.permission.base;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.fastaccess.permission.base.callback.OnPermissionCallback;

import java.util.ArrayList;
import java.util.List;

public class PermissionHelper {
    private static final int REQUEST_PERMISSIONS = 1;

    private final Activity mActivity;
    private final OnPermissionCallback mCallback;

    private PermissionHelper(Activity activity, OnPermissionCallback callback) {
        mActivity = activity;
        mCallback = callback;
    }

    public static PermissionHelper getInstance(@NonNull Activity activity, @NonNull OnPermissionCallback callback) {
        return new PermissionHelper(activity, callback);
    }

    public boolean isPermissionGranted(@NonNull String permission) {
        return ContextCompat.checkSelfPermission(mActivity, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /** True when the user declined the permission before and the system would explain it. */
    public boolean isExplanationNeeded(@NonNull String permission) {
        return ActivityCompat.shouldShowRequestPermissionRationale(mActivity, permission);
    }

    /** Asks for a permission whose explanation was shown. */
    public void requestAfterExplanation(@NonNull String permission) {
        if (isPermissionGranted(permission)) {
            mCallback.onPermissionPreGranted(permission);
        } else {
            ActivityCompat.requestPermissions(mActivity, new String[] {permission}, REQUEST_PERMISSIONS);
        }
    }

    public void request(@NonNull String permission) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            mCallback.onNoPermissionNeeded();
        } else if (isPermissionGranted(permission)) {
            mCallback.onPermissionPreGranted(permission);
        } else if (isExplanationNeeded(permission)) {
            mCallback.onPermissionNeedExplanation(permission);
        } else {
            ActivityCompat.requestPermissions(mActivity, new String[] {permission}, REQUEST_PERMISSIONS);
        }
    }

    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        if (requestCode != REQUEST_PERMISSIONS) {
            return;
        }
        List<String> declined = new ArrayList<>();
        for (int i = 0; i < permissions.length; i++) {
            if (i >= grantResults.length || grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                declined.add(permissions[i]);
            }
        }
        if (permissions.length > 0 && declined.isEmpty()) {
            mCallback.onPermissionGranted(permissions);
            return;
        }
        // Declined with "don't ask again": the system will not explain it any more.
        for (String permission : declined) {
            if (!isExplanationNeeded(permission)) {
                mCallback.onPermissionReallyDeclined(permission);
                return;
            }
        }
        mCallback.onPermissionDeclined(declined.toArray(new String[0]));
    }

    /**
     * The library handles results of screens it opened for a result here. This stand-in opens none
     * (the settings screen is opened without a result), so there is nothing to handle.
     */
    public void onActivityForResult(int requestCode) {
    }

    public void openSettingsScreen() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + mActivity.getPackageName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mActivity.startActivity(intent);
    }
}
