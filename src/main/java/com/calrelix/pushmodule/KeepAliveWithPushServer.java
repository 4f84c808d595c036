/*
 * Keeps one WebSocket connection to the push server alive and turns its traffic into app
 * callbacks. Three handlers, all on the thread that builds the instance, drive it. mPushHandler
 * gets socket events from CalrelixPushClient, mRefreshHandler gets the result of an HTTP address
 * refresh, and mHandler runs the timers for retries, timeouts, pings and refreshes. A connect or
 * ping arms a timeout that an open or pong cancels; if it fires, the address is refreshed and a
 * retry is scheduled. Outgoing JSON goes out on one background thread, and a connectivity
 * broadcast restarts the connect check when the network returns.
 */
package com.calrelix.pushmodule;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import java.net.URI;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class KeepAliveWithPushServer {
    private static final String TAG = "KeepAliveWithPushServer";
    /**
     * Shared instance for getInstance; destroy clears it so the next call builds a new one.
     */
    private static KeepAliveWithPushServer mKeepAliveWithPushServer;
    private Context mContext;
    private CalrelixPushClient mPushClient;
    private IPushMessageListner mPushMsgListner;
    private Handler mCallBackHandler;

    /**
     * Milliseconds between a confirmed open or pong and the next ping; setHeartTime changes it.
     */
    private long mHeartBeatPeriod = PushConstant.DEFAULT_HEART_BEAT_PERIOD;
    /**
     * Set after a connect() call that does not throw and cleared only by a retry or destroy; while
     * it is true, connectPushServer does nothing.
     */
    private boolean mPushConnecting = false;
    private Object mPushConnectLock = new Object();
    public static final int THREAD_COUNT = 1;
    /**
     * A single thread keeps outgoing messages in submission order and off the handler thread.
     */
    private final ExecutorService mExecutorService = Executors.newFixedThreadPool(THREAD_COUNT);
    /**
     * Counts closes since the last received message; once it reaches MAX_RETRY_TIME, the next
     * close triggers an address refresh.
     */
    private int mPushRetryTime = 0;
    private boolean mDestroyed = false;

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case PushConstant.MSG_UPGRADE_PUSH_CLIENT_URL: {
                    updatePushServer();
                    break;
                }
                case PushConstant.MSG_CONNECT_PUSH_RETRY: {
                    // Clears the connecting flag first so connectPushServer will act; without
                    // network nothing happens and the connectivity receiver restarts things later.
                    changePushConnectState(false);
                    if (UtilPush.isNetworkConnected(mContext)) {
                        checkAndUpdatePushServer();
                    }
                    break;
                }
                case PushConstant.MSG_CONNECT_PUSH_TIMEOUT: {
                    // No open or pong arrived in time: drop any pending retry, refresh the address
                    // now, and retry after PUSH_TIME_OUT_PERIOD. If the flag is still set, the
                    // refresh only stores the address, and the delayed retry clears the flag and
                    // connects.
                    mHandler.removeMessages(PushConstant.MSG_CONNECT_PUSH_RETRY);
                    mHandler.sendEmptyMessage(PushConstant.MSG_UPGRADE_PUSH_CLIENT_URL);
                    mHandler.sendEmptyMessageDelayed(PushConstant.MSG_CONNECT_PUSH_RETRY, PushConstant.PUSH_TIME_OUT_PERIOD);
                    break;
                }
                case PushConstant.MSG_PING_CHECK:
                    sendPing();
                    break;
                default:
                    break;
            }
        }
    };

    private Handler mRefreshHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Ignores a refresh result that arrives after destroy, which would otherwise open a
            // new connection.
            if (mDestroyed) {
                return;
            }
            if (msg.what == 1) {
                // Recording the time keeps isNeedUpdatePushServer false for a day, so later
                // retries reuse this address.
                UtilPush.setLastAutoUpdatePushUrlTime(mContext);
                connectPushServer(UtilPush.getPushServer(mContext));
            } else if (msg.what == 0) {
                // Failed refresh: try again after RETRY_DELAY (30 s).
                mHandler.sendEmptyMessageDelayed(PushConstant.MSG_UPGRADE_PUSH_CLIENT_URL, PushConstant.RETRY_DELAY);
            }
        }
    };

    private Handler mPushHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case PushConstant.MSG_WEBSOCKET_OPEN: {
                    // Connected: cancel the connect timeout and any retry, send the handshake, and
                    // start the ping cycle.
                    mHandler.removeMessages(PushConstant.MSG_CONNECT_PUSH_TIMEOUT);
                    mHandler.removeMessages(PushConstant.MSG_CONNECT_PUSH_RETRY);
                    shakeHandWithPushServer();
                    mHandler.sendEmptyMessageDelayed(PushConstant.MSG_PING_CHECK, mHeartBeatPeriod);
                    break;
                }
                case PushConstant.MSG_WEBSOCKET_CLOSE: {
                    mHandler.removeMessages(PushConstant.MSG_CONNECT_PUSH_RETRY);
                    mHandler.removeMessages(PushConstant.MSG_CONNECT_PUSH_TIMEOUT);
                    // after too many failed reconnects, fetch a fresh push server address
                    if (mPushRetryTime >= PushConstant.MAX_RETRY_TIME) {
                        mPushRetryTime = 0;
                        mHandler.sendEmptyMessage(PushConstant.MSG_UPGRADE_PUSH_CLIENT_URL);
                    } else {
                        // Example with MAX_RETRY_TIME 10: closes 1 to 10 only count up; the 11th
                        // resets the count and refreshes the address, and a retry is still
                        // scheduled below.
                        mPushRetryTime++;
                    }
                    mHandler.sendEmptyMessageDelayed(PushConstant.MSG_CONNECT_PUSH_RETRY, PushConstant.RETRY_DELAY);
                    break;
                }
                case PushConstant.MSG_WEBSOCKET_ERROR: {
                    // Only the retry is rescheduled here; an armed connect timeout stays pending.
                    mHandler.removeMessages(PushConstant.MSG_CONNECT_PUSH_RETRY);
                    mHandler.sendEmptyMessageDelayed(PushConstant.MSG_CONNECT_PUSH_RETRY, PushConstant.RETRY_DELAY);
                    break;
                }
                case PushConstant.MSG_WEBSOCKET_MESSAGE: {
                    // Any received message shows the link works, so the close counter restarts.
                    mPushRetryTime = 0;
                    parseMessage((String) msg.obj);
                    break;
                }
                case PushConstant.MSG_WEBSOCKET_PONG: {
                    // The pong answers the last ping: cancel its timeout and schedule the next
                    // ping one heartbeat period later.
                    mHandler.removeMessages(PushConstant.MSG_CONNECT_PUSH_TIMEOUT);
                    mHandler.sendEmptyMessageDelayed(PushConstant.MSG_PING_CHECK, mHeartBeatPeriod);
                    break;
                }
                default:
                    break;
            }
        }
    };

    private BroadcastReceiver mNetWorkChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            // A null intent maps to an empty action, which matches nothing.
            String action = intent != null ? intent.getAction() : "";
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                if (UtilPush.isNetworkConnected(context)) {
                    checkAndUpdatePushServer();
                }
            }
        }
    };

    public KeepAliveWithPushServer(Context pContext) {
        // The application context outlives any activity passed in, and the receiver is registered
        // on it.
        this.mContext = pContext.getApplicationContext();
        registerReceiver();
    }

    /**
     * Creates the instance on the first call only; later calls ignore their context argument.
     */
    public static KeepAliveWithPushServer getInstance(Context pContext) {
        if (mKeepAliveWithPushServer == null) {
            mKeepAliveWithPushServer = new KeepAliveWithPushServer(pContext);
        }
        return mKeepAliveWithPushServer;
    }

    /**
     * Stores the device id and refresh URL before starting, because the refresh request and the
     * device check read them from preferences.
     */
    public void startPushClient(String pDeviceUuid, IPushMessageListner pushMessageListner, String pPushRefreshUrl) {
        UtilPush.setDeviceUuid(mContext, pDeviceUuid);
        UtilPush.setRefreshPushServer(mContext, pPushRefreshUrl);
        mPushMsgListner = pushMessageListner;
        checkAndUpdatePushServer();
    }

    public void setHeartTime(int pMinutes) {
        // Minutes to milliseconds as a long: 2 gives 120000. It takes effect when the next ping is
        // scheduled.
        mHeartBeatPeriod = pMinutes * 60 * 1000L;
    }

    private void updatePushServer() {
        HttpRefreshPushServer httpRefreshPushServer = new HttpRefreshPushServer();
        // The result arrives later on mRefreshHandler.
        httpRefreshPushServer.refreshIp(mContext, mRefreshHandler);
    }

    private void parseMessage(String pMessage) {
        // Type 0 is a command, type 1 removes the tracked sent message with that id, and type 2
        // with reason 4 repeats the handshake; other values are ignored.
        PushMessage pushMessage = PushMessage.fromJson(pMessage);
        if (pushMessage == null) {
            UtilPush.log(TAG, "push message is null");
            return;
        }
        int type = pushMessage.getType();
        switch (type) {
            case 0: {
                String cmdMessage = pushMessage.getParams().getMessage();
                UtilPush.log(TAG, "cmdMessage : " + cmdMessage);
                String deviceId = pushMessage.getParams().getDevice();
                // Commands carrying another device id are neither delivered nor acknowledged.
                if (TextUtils.equals(deviceId, UtilPush.getDeviceUuid(mContext))) {
                    if (mPushMsgListner != null) {
                        mPushMsgListner.onPushMessage(cmdMessage);
                    }
                    // Acknowledges the command by its id.
                    PushMessage respMsg = PushMessageManager.createResponseMessage(pushMessage.getId());
                    sendStringToPush(respMsg);
                }
                break;
            }
            case 1: {
                PushMessageManager.getInstance().removeSentMessage(pushMessage.getId());
                break;
            }
            case 2: {
                int reason = pushMessage.getReason();
                switch (reason) {
                    case 2:
                        break;
                    case 4: {
                        shakeHandWithPushServer();
                        break;
                    }
                    default:
                        break;
                }
                break;
            }
            default:
                break;
        }
    }

    private void sendPing() {
        if (mPushClient != null && mPushClient.isOpen()) {
            try {
                mPushClient.ping("ping");
                // Arms the timeout that a pong cancels. When the client is not open, neither a
                // ping nor a timeout is set, so pinging stops until the next open.
                mHandler.sendEmptyMessageDelayed(PushConstant.MSG_CONNECT_PUSH_TIMEOUT, PushConstant.PUSH_TIME_OUT_PERIOD);
            } catch (Exception pE) {
                pE.printStackTrace();
            }
        }
    }

    private void connectPushServer(String pPushUrl) {
        UtilPush.log(TAG, "mPushClient opened :" + (mPushClient != null && mPushClient.isOpen() ? " opened" : "not opened"));
        if (!mPushConnecting) {
            try {
                // Closing detaches the old client's handler, so its close callback cannot schedule
                // a retry against the new client.
                closePushClient();
            } catch (Exception e) {
                e.printStackTrace();
            }
            mPushClient = new CalrelixPushClient(URI.create(pPushUrl), mPushHandler);
            try {
                mPushClient.connect();
                changePushConnectState(true);
            } catch (Exception pE) {
                closePushClient();
                UtilPush.log(TAG, "connect push server error : ");
                pE.printStackTrace();
            }
            // This is armed even when connect() threw, so a failed start still leads to a refresh
            // and a retry.
            mHandler.sendEmptyMessageDelayed(PushConstant.MSG_CONNECT_PUSH_TIMEOUT, PushConstant.PUSH_TIME_OUT_PERIOD);
        }
    }

    private void changePushConnectState(boolean status) {
        synchronized (mPushConnectLock) {
            mPushConnecting = status;
        }
    }

    private void closePushClient() {
        if (mPushClient != null) {
            // Detaching first keeps the closing socket's callbacks out of mPushHandler.
            mPushClient.setHandler(null);
            mPushClient.close();
            mPushClient = null;
        }
    }

    private void checkAndUpdatePushServer() {
        // Refresh when no address is stored or the last refresh is older than
        // FREQUENCY_UPDATE_PUSH_CLIENT_RULE; otherwise connect to the stored address.
        if (TextUtils.isEmpty(UtilPush.getPushServer(mContext)) || isNeedUpdatePushServer()) {
            mHandler.sendEmptyMessage(PushConstant.MSG_UPGRADE_PUSH_CLIENT_URL);
        } else {
            connectPushServer(UtilPush.getPushServer(mContext));
        }
    }

    private boolean isNeedUpdatePushServer() {
        // With no stored time the default is 0, so the difference is huge and a refresh is due.
        return (System.currentTimeMillis() - UtilPush.getLastUpdatePushUrlTime(mContext)) > PushConstant.FREQUENCY_UPDATE_PUSH_CLIENT_RULE;
    }

    private void sendStringToPush(final PushMessage message) {
        synchronized (mExecutorService) {
            mExecutorService.submit(new Runnable() {
                @Override
                public void run() {
                    // Reads the field once, so a close on the handler thread cannot null it
                    // between the check and the send; if the client is not open, the message is
                    // dropped.
                    CalrelixPushClient client = mPushClient;
                    if (client != null && client.isOpen()) {
                        // Only type 0 messages are tracked in PushMessageManager, until an
                        // incoming type 1 with the same id removes them.
                        if (message.getType() == 0) {
                            PushMessageManager.getInstance().addSentMessage(message);
                        }
                        client.send(message.toJson());
                    }
                }
            });
        }
    }

    private void shakeHandWithPushServer() {
        sendStringToPush(PushMessageManager.genShakeHandMessage(mContext));
    }

    private void registerReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        mContext.registerReceiver(mNetWorkChangeReceiver, filter);
    }

    public void destroy() {
        // Set first so that a refresh result still in flight is ignored by mRefreshHandler.
        mDestroyed = true;
        mHandler.removeCallbacksAndMessages(null);
        mRefreshHandler.removeCallbacksAndMessages(null);
        mPushHandler.removeCallbacksAndMessages(null);
        closePushClient();
        mPushRetryTime = 0;
        mPushConnecting = false;
        // Unregistering a receiver that is not registered throws, so destroy must run at most once
        // per instance.
        mContext.unregisterReceiver(mNetWorkChangeReceiver);
        mExecutorService.shutdown();
        // Clearing the singleton lets getInstance build a fresh one with a new receiver and
        // thread.
        mKeepAliveWithPushServer = null;
    }
}
