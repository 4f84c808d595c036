/*
 * On a boot-completed broadcast, starts PcpService unless Util.getUsername returns null or an
 * empty name.
 */
package com.calrelix.pcp.parent;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

public class PcpBootReceiver extends BroadcastReceiver {

    private static final String TAG = "PcpBootReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        Util.log(TAG, "receive a boot completed broadcast!");

        // A null intent becomes an empty action, which fails the check below and returns.
        String action = intent != null ? intent.getAction() : "";

        if (!Intent.ACTION_BOOT_COMPLETED.equals(action)) {
            return;
        }
        String usename = Util.getUsername(context);
        if (TextUtils.isEmpty(usename)) {
            return;
        }

        //Starting PcpService
        Intent service = new Intent(context, PcpService.class);
        context.startService(service);
    }
}
