// Stand-in for the Alipay SDK's PayTask (not served by any registry), for MainActivity's H5 pay links.
// Billing stand-in: it answers unpaid. It recognises Alipay H5 pay URLs and takes them over (returns
// true), but no payment is made: the callback gets an empty return URL, so the page stays as it is.
// Other URLs are not intercepted (false). No loading dialog is shown.
package com.alipay.sdk.app;

import android.app.Activity;
import android.net.Uri;

import com.alipay.sdk.util.H5PayResultModel;

public class PayTask {

    private final Activity mActivity;

    public PayTask(Activity activity) {
        mActivity = activity;
    }

    public boolean payInterceptorWithUrl(String url, boolean showLoading, final H5PayCallback callback) {
        if (!isAlipayH5PayUrl(url)) {
            return false;
        }
        // Like the SDK, the result comes from another thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onPayResult(new H5PayResultModel(""));
                }
            }
        }, "PayTask").start();
        return true;
    }

    private static boolean isAlipayH5PayUrl(String url) {
        Uri uri = Uri.parse(url);
        String host = uri.getHost();
        String path = uri.getPath();
        if (host == null || path == null) {
            return false;
        }
        host = host.toLowerCase();
        return (host.equals("mclient.alipay.com")
                && (path.startsWith("/cashier/mobilepay.htm") || path.startsWith("/home/exterfaceAssign.htm")))
                || (host.equals("openapi.alipay.com") && path.startsWith("/gateway.do"));
    }
}
