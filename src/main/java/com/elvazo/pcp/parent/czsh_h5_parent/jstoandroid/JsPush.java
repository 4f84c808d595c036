/*
 * Starts and stops the push service for the page by sending action Intents to ServiceParent. Both
 * methods use the application context, so they do not depend on any activity being alive.
 * startPush also carries the parent account as an extra.
 */
package com.elvazo.pcp.parent.czsh_h5_parent.jstoandroid;

import android.content.Context;
import android.content.Intent;
import android.webkit.JavascriptInterface;

import com.elvazo.pcp.parent.czsh_h5_parent.PushConstants;
import com.elvazo.pcp.parent.czsh_h5_parent.service.ServiceParent;
import com.elvazo.pcp.parent.czsh_h5_parent.util.UtilApplication;

/**
 * The page's "jsPush" object: starts the push service for the logged-in parent account and stops it.
 */
public class JsPush {

    @JavascriptInterface
    public void startPush(String account) {
        Context context = UtilApplication.getUtilApplication();
        Intent intent = new Intent(context, ServiceParent.class);
        intent.setAction(PushConstants.ACTION_START_PUSH);
        intent.putExtra(PushConstants.ACCOUNT, account);
        // startService delivers the Intent to the service's onStartCommand, so a repeated call
        // reaches the service that is already running instead of creating a second one.
        context.startService(intent);
    }

    @JavascriptInterface
    public void stopPush() {
        Context context = UtilApplication.getUtilApplication();
        Intent intent = new Intent(context, ServiceParent.class);
        intent.setAction(PushConstants.ACTION_STOP_PUSH);
        // Stopping is sent as a start command carrying the stop action, which leaves the service
        // itself to decide how to shut down.
        context.startService(intent);
    }
}
