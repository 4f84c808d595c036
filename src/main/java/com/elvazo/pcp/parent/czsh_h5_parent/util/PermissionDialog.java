/*
 * Modal dialog that lists the permissions still missing and hands control back through
 * onClickNextStep. Rows for phone state, storage and fine location are hidden when already
 * granted; this is checked once, in onCreate, which runs on the first show. Back and outside
 * touches cannot cancel it, so the next-step button is the only way out. Subclasses, such as the
 * one in PermissionDetector, supply what happens next.
 */
package com.elvazo.pcp.parent.czsh_h5_parent.util;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.fastaccess.permission.base.PermissionHelper;
import com.elvazo.pcp.parent.czsh_h5_parent.R;

public abstract class PermissionDialog extends Dialog implements View.OnClickListener {
    private View nextStep;
    private TextView tvDeviceInfo;
    private TextView tvStorage;
    private TextView tvLocation;
    private PermissionHelper mPermissionHelper;
    public PermissionDialog(Context context, PermissionHelper permissionHelper) {
        super(context, R.style.AlertStyle);
        mPermissionHelper = permissionHelper;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_permission_dialog);
        nextStep = findViewById(R.id.tvNextStep);
        tvDeviceInfo = (TextView) findViewById(R.id.tvDeviceInfo);
        tvStorage = (TextView) findViewById(R.id.tvStorage);
        tvLocation = (TextView) findViewById(R.id.tvLocation);
        nextStep.setOnClickListener(this);

        if(mPermissionHelper.isPermissionGranted(Manifest.permission.READ_PHONE_STATE)){
            tvDeviceInfo.setVisibility(View.GONE);
        }
        if(mPermissionHelper.isPermissionGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE)){
            tvStorage.setVisibility(View.GONE);
        }
        if(mPermissionHelper.isPermissionGranted(Manifest.permission.ACCESS_FINE_LOCATION)){
            tvLocation.setVisibility(View.GONE);
        }
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }
    @Override
    public void onClick(View v) {
        // Dismissed before the callback, so the dialog is gone before any system permission prompt
        // appears.
        dismiss();
        onClickNextStep();
    }

    public abstract void onClickNextStep();
}
