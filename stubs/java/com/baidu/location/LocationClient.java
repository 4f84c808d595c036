// Stand-in for the Baidu location SDK (not served by any registry), for com.calrelix.pcp.location.PcpLocationManager.
// requestLocation() reads Android's LocationManager (the GPS provider's last fix, then the network
// provider's) and hands a BDLocation to the registered listeners on the main thread: locType 61 for GPS,
// 161 for network, 62 (no usable fix) when neither has one or the location permission is missing.
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {
    private final Context mContext;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<BDLocationListener> mListeners = new ArrayList<>();
    private LocationClientOption mOption = new LocationClientOption();
    private boolean mStarted;

    public LocationClient(Context context) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public synchronized void registerLocationListener(BDLocationListener listener) {
        if (listener != null && !mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public synchronized void unRegisterLocationListener(BDLocationListener listener) {
        mListeners.remove(listener);
    }

    public void setLocOption(LocationClientOption option) {
        mOption = option;
    }

    public void start() {
        mStarted = true;
    }

    public void stop() {
        mStarted = false;
    }

    public boolean isStarted() {
        return mStarted;
    }

    /** 0: the request is made and its result goes to the listeners; 1: the client is not started. */
    public int requestLocation() {
        if (!mStarted) {
            return 1;
        }
        final BDLocation location = readLocation();
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                List<BDLocationListener> listeners;
                synchronized (LocationClient.this) {
                    listeners = new ArrayList<>(mListeners);
                }
                for (BDLocationListener listener : listeners) {
                    listener.onReceiveLocation(location);
                }
            }
        });
        return 0;
    }

    private BDLocation readLocation() {
        LocationManager manager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        if (manager != null) {
            try {
                Location gps = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                if (gps != null) {
                    return new BDLocation(BDLocation.TypeGpsLocation, gps.getLatitude(), gps.getLongitude());
                }
                Location network = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                if (network != null) {
                    return new BDLocation(BDLocation.TypeNetWorkLocation, network.getLatitude(),
                            network.getLongitude());
                }
            } catch (SecurityException e) {
                // no location permission: no usable fix
            }
        }
        return new BDLocation(BDLocation.TypeCriteriaException, 0, 0);
    }
}
