/*
 * Passes a URL from the page to whichever app handles ACTION_VIEW for it.
 */
package com.elvazo.pcp.parent.czsh_h5_parent.jstoandroid;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.JavascriptInterface;

/**
 * The page's "jsWebPreview" object: opens a website in the browser for preview.
 */
public class JsWebsitePreView {
    private Context mContext;

    public JsWebsitePreView(Context context) {
        mContext = context;
    }

    @JavascriptInterface
    public void preview(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Android requires FLAG_ACTIVITY_NEW_TASK when an activity is started from a context that
        // is not an Activity, such as the application context.
        if (!(mContext instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            mContext.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }
}
