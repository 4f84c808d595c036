/*
 * Connects PcpLocationManager to the page. The constructor registers this object as the manager's
 * callback, getLocation asks for a fix, and the success and error callbacks pass on to the
 * JsLocationListener. release hands teardown to the manager.
 */
package com.elvazo.pcp.parent.czsh_h5_parent.jstoandroid;

import android.content.Context;
import android.webkit.JavascriptInterface;

import com.calrelix.pcp.location.PcpLocationManager;

/**
 * The page's "locations" object: asks PcpLocationManager for a fix and hands it (or the failure) to
 * the JsLocationListener.
 */
public class JSBDLocation implements PcpLocationManager.PcpLocationCallback {
    private PcpLocationManager mLocationManager;
    private JsLocationListener mListener;

    public JSBDLocation(Context context) {
        mLocationManager = new PcpLocationManager(context);
        mLocationManager.registerLocationCallback(this);
    }

    public void setListener(JsLocationListener listener) {
        mListener = listener;
    }

    @JavascriptInterface
    public void getLocation() {
        mLocationManager.requestLocation();
    }

    public void release() {
        mLocationManager.release();
    }

    @Override
    public void onPositioningCallback(double latitude, double lontitude) {
        // A fix or an error that arrives before setListener is called is lost.
        if (mListener != null) {
            // The manager reports latitude first and the listener takes longitude first, so the
            // arguments are swapped. For example, latitude 31.2 and longitude 121.5 reach the
            // listener as (121.5, 31.2).
            mListener.onJsLocationSuccess(lontitude, latitude);
        }
    }

    @Override
    public void onPositioningError() {
        if (mListener != null) {
            mListener.onJsLocationFailed();
        }
    }

    public interface JsLocationListener {
        void onJsLocationSuccess(double pLongitude, double pLatitude);

        void onJsLocationFailed();
    }
}
