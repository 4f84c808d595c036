/*
 * Wraps a Baidu LocationClient so callers get positions as latitude and longitude through a small
 * callback interface. The constructor creates the client, attaches the inner listener, applies the
 * options and starts the client. requestLocation asks for a fix and restarts the client first if
 * it is stopped. Results arrive in the listener, which checks the location type and then calls the
 * registered callback with either coordinates or an error. The callback field is shared by
 * registerLocationCallback, release and the listener, so a result that arrives before registration
 * or after release is dropped.
 */
package com.calrelix.pcp.location;

import android.content.Context;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;

public class PcpLocationManager {

    private static final String TAG = "PcpLocationManager";
    public LocationClient mLocationClient = null;
    /**
     * Created once per manager; this same instance is registered in init and unregistered in
     * release, so replacing it would leave the old one attached.
     */
    private PcpLocationListener mLocationListener = new PcpLocationListener();
    private PcpLocationCallback mCallback = null;

    public PcpLocationManager(final Context context) {
        init(context);
    }

    private void init(final Context ctx) {
        mLocationClient = new LocationClient(ctx);
        mLocationClient.registerLocationListener(mLocationListener);
        setLocationOption();
        mLocationClient.start();
    }
    public void registerLocationCallback(final PcpLocationCallback callback) {
        mCallback = callback;
    }


    private void setLocationOption() {
        // Coordinates are requested in the bd09ll system, so the latitude and longitude passed to
        // the callback use that datum.
        String tempcoor = "bd09ll";
        LocationClientOption option = new LocationClientOption();
        option.setCoorType(tempcoor);
        // A scan span of 0 asks the SDK for a single fix per start or request, with no repeating
        // interval.
        option.setScanSpan(0);
        option.setIsNeedAddress(true);
        mLocationClient.setLocOption(option);
    }

    public void release() {
        mCallback = null;
        mLocationClient.unRegisterLocationListener(mLocationListener);
        mLocationClient.stop();
    }

    public int requestLocation() {
        int ret = 0;
        // Restarts the client if it was stopped, for example by release, before asking for a fix;
        // the SDK's request code is returned unchanged.
        if (false == mLocationClient.isStarted()) {
            mLocationClient.start();
        }
        ret = mLocationClient.requestLocation();
        return ret;
    }

    public class PcpLocationListener implements BDLocationListener {
        @Override
        public void onReceiveLocation(final BDLocation location) {
            // Results are dropped when no callback is registered, including after release has
            // cleared it.
            if ((null != location) && (null != mCallback)) {
                if (isLocationValid(location.getLocType())) {
                    mCallback.onPositioningCallback(location.getLatitude(),
                            location.getLongitude());
                } else {
                    mCallback.onPositioningError();
                }
            }
        }

        //locType values that count as a usable positioning result
        private boolean isLocationValid(final int locType) {
            boolean ret = false;
            // Four type codes return true; every other code falls to default, and
            // onReceiveLocation then calls onPositioningError.
            switch (locType) {
                case BDLocation.TypeGpsLocation:
                    ret = true;
                    break;
                case 65:
                    ret = true;
                    break;
                case BDLocation.TypeNetWorkLocation:
                    ret = true;
                    break;
                case 66:
                    ret = true;
                    break;
                default:
                    ret = false;
                    break;
            }
            return ret;
        }
    }

    public interface PcpLocationCallback {
        void onPositioningCallback(final double latitude,
                                   final double lontitude);

        void onPositioningError();
    }

}
