/*
 * Checks three runtime permissions and, when any is missing, shows a PermissionDialog and then
 * requests them one at a time through PermissionHelper. request() takes the next name off a work
 * queue, and every PermissionHelper callback calls request() again. The queue therefore advances
 * one permission per callback until it is empty, and the listener then gets the final
 * isAllPermitted() result. The owning activity must forward onActivityResult and
 * onRequestPermissionsResult here, or the callbacks never fire.
 */
package com.elvazo.pcp.parent.czsh_h5_parent.util;

import android.Manifest;
import android.content.Intent;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.util.Log;

import com.fastaccess.permission.base.PermissionHelper;
import com.fastaccess.permission.base.callback.OnPermissionCallback;
import com.elvazo.pcp.parent.czsh_h5_parent.R;
import com.elvazo.pcp.parent.czsh_h5_parent.activity.ActivityBase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PermissionDetector implements OnPermissionCallback {
    private static final String TAG = PermissionDetector.class.getSimpleName();
    private ActivityBase mActivity;
    private PermissionHelper mPermissionHelper;


    private OnDetectedListener mOnDetectedListener;
    public void setOnDetectedListener(OnDetectedListener onDetectedListener) {
        mOnDetectedListener = onDetectedListener;
    }
    private String[] mPermissionArray = new String[] {
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_FINE_LOCATION,
    };

    /**
     * Field initializers run in order, so this copy must stay below the array. It is a work queue
     * that request() consumes and nothing refills, so each instance walks the permissions only
     * once.
     */
    private List<String> mPermissions = new ArrayList<>(Arrays.asList(mPermissionArray));

    public PermissionDetector(ActivityBase activity) {
        mActivity = activity;
        mPermissionHelper = PermissionHelper.getInstance(mActivity, this);
    }

    public boolean isAllPermitted(){
        for(String p : mPermissionArray){
            if(!mPermissionHelper.isPermissionGranted(p)){
                return false;
            }
        }
        return true;
    }

    public void startDetect(){
        // When everything is already granted, no dialog is shown and the listener is told at once.
        if(isAllPermitted()){
            if(mOnDetectedListener != null){
                mOnDetectedListener.onAuthorized(true);
            }
        }else{
            PermissionDialog mDialog = new PermissionDialog(mActivity, mPermissionHelper) {
                @Override
                public void onClickNextStep() {
                    request();
                }
            };
            mDialog.show();
        }
    }

    public void request(){
        // An empty queue ends the walk. The listener gets the real grant state, which is false if
        // any permission was declined.
        if(mPermissions.isEmpty()){
            if(mOnDetectedListener != null){
                mOnDetectedListener.onAuthorized(isAllPermitted());
            }
            return;
        }
        String permission = mPermissions.remove(0);
        if(mPermissionHelper.isExplanationNeeded(permission)){
            mPermissionHelper.requestAfterExplanation(permission);
        }else{
            // An already-granted permission is skipped by recursing straight to the next one; with
            // three permissions the recursion is at most three deep.
            if(mPermissionHelper.isPermissionGranted(permission)){
                request();
            }else{
                mPermissionHelper.request(permission);
            }
        }
    }

    /**
     * Must be called from the activity's matching callback so PermissionHelper can deliver its
     * results.
     */
    public void onActivityResult(int requestCode, int resultCode,
                                 Intent data){
        mPermissionHelper.onActivityForResult(requestCode);
    }

    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[],
                                           @NonNull int[] grantResults){
        mPermissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    @Override
    public void onPermissionGranted(@NonNull String[] permissionName) {
        Log.d(TAG, "onPermissionNeedExplanation " + permissionName);
        // Granted or declined, the walk goes on; a decline only shows in the final
        // isAllPermitted() result.
        request();
    }

    @Override
    public void onPermissionDeclined(@NonNull String[] permissionName) {
        Log.d(TAG, "onPermissionNeedExplanation " + permissionName);
        request();
    }

    @Override
    public void onPermissionPreGranted(@NonNull String permissionsName) {
        Log.d(TAG, "onPermissionNeedExplanation " + permissionsName);
        request();
    }

    @Override
    public void onPermissionNeedExplanation(@NonNull String permissionName) {
        Log.d(TAG, "onPermissionNeedExplanation " + permissionName);
        request();
    }

    @Override
    public void onPermissionReallyDeclined(@NonNull String permissionName) {
        Log.d(TAG, "onPermissionReallyDeclined " + permissionName);

        // After the toast, a one-second delay opens the settings screen and empties the queue. The
        // following request() then ends the walk and reports the state at that moment. new
        // Handler() binds to the calling thread's Looper, so this callback must arrive on a thread
        // that has one.
        mActivity.showToastShort(mActivity.getString(R.string.permission_denied_tip));
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mPermissionHelper.openSettingsScreen();
                mPermissions.clear();
                request();
            }
        }, 1000);
    }

    @Override
    public void onNoPermissionNeeded() {
        Log.d(TAG, "onNoPermissionNeeded");
        request();
    }

    public interface OnDetectedListener {
        void onAuthorized(boolean isAuth);
    }
}
