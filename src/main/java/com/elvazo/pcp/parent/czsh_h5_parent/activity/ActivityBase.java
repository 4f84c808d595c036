/*
 * Base screen whose onCreate runs four subclass setup steps in a fixed order. It then starts a
 * PermissionDetector and forwards permission and activity results to it.
 */
package com.elvazo.pcp.parent.czsh_h5_parent.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.widget.Toast;

import com.calrelix.pcp.version.VersionActivity;
import com.elvazo.pcp.parent.czsh_h5_parent.util.PermissionDetector;

public abstract class ActivityBase extends VersionActivity {
    private PermissionDetector mPermissionDetector;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initVariable();
        initView();
        initListeners();
        bindData();

        // The detector is created after the four steps, so it is still null while they run. The
        // forwarding callbacks below depend on onCreate having finished.
        mPermissionDetector = new PermissionDetector(this);
        mPermissionDetector.startDetect();
    }

    protected abstract void initVariable();

    protected abstract void initView();

    protected abstract void initListeners();

    protected abstract void bindData();

    public void showToastShort(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The superclass handles the result first, then the detector sees it.
        mPermissionDetector.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        mPermissionDetector.onActivityResult(requestCode, resultCode, data);
    }
}
