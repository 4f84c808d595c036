package com.elvazo.pcp.parent.czsh_h5_parent.jstoandroid;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.elvazo.pcp.parent.czsh_h5_parent.Constants;
import com.elvazo.pcp.parent.czsh_h5_parent.util.UtilApplication;

/**
 * The page's "jsCleanCache" object: clears the WebView cache, then asks the main screen to reload the
 * page (Constants.ACTION_RELOAD_PAGE).
 */
public class JsCleanCacheData {

    @JavascriptInterface
    public void cleanCache() {
        final Context context = UtilApplication.getUtilApplication();
        // WebViews are made on the main thread; the page calls from its own thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // The cache is shared by all the app's WebViews.
                WebView webView = new WebView(context);
                webView.clearCache(true);
                webView.destroy();
                context.sendBroadcast(new Intent(Constants.ACTION_RELOAD_PAGE));
            }
        });
    }
}
