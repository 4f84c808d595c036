/*
 * Tracks the device's active network and tells registered callbacks when it is lost or changes
 * type. init creates the single instance, which records the current type and registers itself for
 * connectivity broadcasts. getInstance returns null before init and again after release. Each
 * broadcast re-reads the active network, compares its type with the stored one, notifies the
 * callbacks of a disconnect or a switch, and stores the new type. release clears the callbacks,
 * unregisters the receiver and drops the singleton, so a later init builds a fresh one.
 */
package com.calrelix.pcp.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.calrelix.pcp.net.NetworkWatcher.NetworkStateChangeCallback.NetworkState;

import java.util.ArrayList;
import java.util.List;

public final class NetworkWatcher extends BroadcastReceiver {
    private static NetworkWatcher sNetworkWatcher;

    private final List<NetworkStateChangeCallback> mCallbackList;
    private Context mContext;
    private ConnectivityManager mConnectivityManager;
    /**
     * Type of the last connected active network as ConnectivityManager reports it, or -1 when none
     * is connected; onReceive compares against it to detect a switch.
     */
    private int mNetworkType = -1;

    public static synchronized void init(Context context) {
        if (sNetworkWatcher == null) {
            // While an instance exists, a later init call with another context is ignored.
            sNetworkWatcher = new NetworkWatcher(context);
        }
    }

    public static synchronized NetworkWatcher getInstance() {
        return sNetworkWatcher;
    }

    private NetworkWatcher(Context context) {
        mContext = context;
        mConnectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        // Read before registering so the first broadcast has a baseline; for example, starting on
        // Wi-Fi and then receiving a broadcast still on Wi-Fi gives no callback.
        mNetworkType = getNetworkType();
        //init mNetworkType value;
        mCallbackList = new ArrayList<>();

        IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        context.registerReceiver(this, intentFilter);
    }

    private int getNetworkType() {
        NetworkInfo info = mConnectivityManager.getActiveNetworkInfo();
        // A network that exists but is not connected counts as none and maps to -1.
        return (info != null && info.isConnected()) ? info.getType() : -1;
    }

    public final boolean hasNetworkCanConnected() {
        return getNetworkType() != -1;
    }

    public void addNetworkStateChangeCallback(NetworkStateChangeCallback callback) {
        synchronized (mCallbackList) {
            // Duplicates are ignored, so a callback added twice is still notified once per change.
            if (!mCallbackList.contains(callback)) {
                mCallbackList.add(callback);
            }
        }
    }

    public void removeNetworkStateChangeCallback(NetworkStateChangeCallback callback) {
        synchronized (mCallbackList) {
            mCallbackList.remove(callback);
        }
    }

    public void release() {
        synchronized (mCallbackList) {
            mCallbackList.clear();
        }

        mContext.unregisterReceiver(this);
        synchronized (NetworkWatcher.class) {
            sNetworkWatcher = null;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();

        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
            int currentNetworkType = getNetworkType();
            NetworkState networkState = NetworkState.STATE_NONE;

            // With no connected network this always reports a disconnect, even if the stored type
            // was already -1, so two such broadcasts in a row both notify.
            if (currentNetworkType == -1) {
                networkState = NetworkState.STATE_NETWORK_DISCONNECTED;
            } else if (mNetworkType != currentNetworkType){
                // A different type than before is a switch, for example mobile to Wi-Fi, or -1 to
                // Wi-Fi on reconnect; the same type leaves STATE_NONE and notifies no one.
                networkState = NetworkState.STATE_NETWORK_SWITCH;
            }

            // Stored whatever the outcome, so the next broadcast compares against this one.
            mNetworkType = currentNetworkType;

            if (networkState != NetworkState.STATE_NONE) {
                // Callbacks run while the list lock is held, so an add or remove from another
                // thread waits until every callback has been notified.
                synchronized (mCallbackList) {
                    for (NetworkStateChangeCallback callback : mCallbackList) {
                        callback.onNetworkStateChange(networkState);
                    }
                }
            }
        }
    }

    public interface NetworkStateChangeCallback {
        public static enum NetworkState {
            STATE_NONE, STATE_NETWORK_SWITCH, STATE_NETWORK_DISCONNECTED;
        }

        public void onNetworkStateChange(NetworkState networkState);
    }
}
