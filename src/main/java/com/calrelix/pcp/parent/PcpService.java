/*
 * Keeps a connection to a push server alive and turns pushed content messages into notifications.
 * Every connection event and timer arrives as a message on one Handler. MSG_KEEP_ALIVE pings an
 * open client and arms a 10-second pong check, then connects if the client is missing or closed,
 * asking for a push URL first when none is stored. A pong pushes the next ping five minutes out.
 * Each missed pong bumps a retry count, and at three the client is torn down and rebuilt. The
 * static context and notification map let the static helpers work, so they rely on onCreate having
 * run.
 */
package com.calrelix.pcp.parent;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.Gson;
import com.calrelix.pcp.EndPoint;
import com.calrelix.pcp.mdm.ResultObj;
import com.calrelix.pcp.mdm.Transaction;
import com.calrelix.pcp.net.NetworkWatcher;
import com.calrelix.pcp.net.NetworkWatcher.NetworkStateChangeCallback;
import com.calrelix.pcp.push.ContentMessage;
import com.calrelix.pcp.push.PushCommandMsg;
import com.calrelix.pushmodule.PushMessage;
import com.calrelix.pcp.push.PushMessageManager;
import com.calrelix.pcp.version.VersionUpdateManager2;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PcpService extends Service implements NetworkStateChangeCallback {
    private static final String TAG = "PcpService";

    public static final String ACTION_STOP_SERVICE = "com.calrelix.pcp.action.STOP_SERVICE";
    public static final String ACTION_START_SERVICE = "com.calrelix.pcp.action.START_SERVICE";
    public static final String ACTION_MDM_PONG = "com.calrelix.pcp.action.MDM_PONG";
    public static final String ACTION_SEND_MESSAGE = "com.calrelix.pcp.action.SEND_MESSAGE";
    public static final String ACTION_PCP_ALARM = "com.calrelix.pcp.action.PCP_ALARM";

    /**
     * One worker thread, so queued sends run one at a time in submission order.
     */
    public static final int THREAD_COUNT = 1;

    private static final int MSG_PCP_ALARM_NOTIFY = 1000;
    /**
     * Public codes handled by mHandler; the push client is built with that handler, so it can post
     * connection events here.
     */
    public static final int MSG_WEBSOCKET_OPEN = 1001;
    public static final int MSG_WEBSOCKET_CLOSE = 1002;
    public static final int MSG_WEBSOCKET_MESSAGE = 1003;
    public static final int MSG_WEBSOCKET_PONG = 1004;
    public static final int MSG_WEBSOCKET_ERROR = 1005;
    public static final int MSG_PUSHTOKEN_EXPIRED = 1006;
    private static final int MSG_CONNECT_MDM_SERVER = 1013;
    private static final int MSG_CONNECT_PUSH_TIMEOUT = 1012;
    private static final int MSG_CHECK_PONG_TIMEOUT = 1019;
    private static final int MSG_KEEP_ALIVE = 1020;
    private static final int MSG_GET_PUSH_SERVER_URL = 1021;

    /**
     * Milliseconds between sending a ping and checking whether its pong arrived.
     */
    private static final int CHECK_PONG_INTERVAL = 10000;
    /**
     * 5 * 60 * 1000 = 300000 ms, the wait before the next ping after a connection opens or a pong
     * arrives.
     */
    private static final int KEEP_ALIVE_INTERVAL = 5 * 60 * 1000;
    /**
     * Wait before asking again for a push URL, used only while a network can connect.
     */
    private static final int RETRY_GET_PUSH_SERVER_URL_INTERVAL = 20000;

    /**
     * Trace: ping, no pong, count 1, ping again, count 2, again, count 3; the next keep-alive sees
     * 3 and closes and rebuilds the client.
     */
    private static final int MAX_PING_RETRY_NUMS = 3;

    private long mLastHeatBeatTime = 0;

    /**
     * Replaced in connectPushServer and nulled in closePushClient on the handler thread; the send
     * worker reads it through a local copy.
     */
    private static PcpPushClient mPcpPushClient;
    private static VersionUpdateManager2 mUpdateManager;

    private NetworkWatcher mNetworkWatcher;

    @Override
    public void onCreate() {
        super.onCreate();
        Util.log(TAG, "create pcp service");
        // String containment, not equality: the keep-alive starts here only when the INTERNET
        // channel name is a substring of the build's flavor.
        if(BuildConfig.FLAVOR.contains(EndPoint.ChannelID.INTERNET.toString())) {
            scheduleKeepAliveNow();
        }
        // showNotification also creates this map when it is null, because it is static and can run
        // on its own.
        mNotificationMap = new HashMap<String, Integer>();
        // Static so update and removeNotify can reach a context; both need the service to have
        // been created.
        mContext = this;
        mNetworkWatcher = NetworkWatcher.getInstance();
    }

    /**
     * Login goes through the handler so it runs on the handler's thread, in order with the
     * connection events.
     */
    private void connectMdmServer() {
        mHandler.sendEmptyMessage(MSG_CONNECT_MDM_SERVER);
    }

    private static Map<String, Integer> mNotificationMap;

    private void login() {
        final String uuid = Configuration.getDeviceUuid();
        final String account = Util.getUsername(PcpService.this);

        Util.log(TAG, "login: uuid:" + uuid + "; account:" + account);

        Util.upLoadDeviceInfo(mContext);

        // CMCC channel connects to the push server shortly after login.
        if(BuildConfig.FLAVOR.contains(EndPoint.ChannelID.CMCC.toString())) {
            // Flavors containing INTERNET started the keep-alive in onCreate; CMCC flavors start
            // it 3 s after login.
            scheduleKeepAlive(3000);
        }
    }

    private void logout() {
        final String uuid = Configuration.getDeviceUuid();
        final String account = Util.getUsername(PcpService.this);
        Util.log(TAG, "logout: uuid:" + uuid + "; account:" + account);

        Transaction.logout(uuid, account);

        // stopSelf leads to onDestroy, which cancels the timers and closes the push client.
        stopSelf();
    }

    /**
     * A zero result code restarts the keep-alive at once, which reads the stored push URL again.
     * Any other code retries the URL request after 20 s, but only while a network can connect;
     * otherwise nothing is queued until a network event.
     */
    private void handleTransResult(Message message) {
        ResultObj resultObj = (ResultObj) message.obj;
        int resultCode = resultObj.getResultCode();
        if (resultCode == 0) {
            scheduleKeepAliveNow();
        } else {
            Log.e(TAG, "get push server url error, retry later");
            if (mNetworkWatcher.hasNetworkCanConnected()) {
                mHandler.sendEmptyMessageDelayed(MSG_GET_PUSH_SERVER_URL, RETRY_GET_PUSH_SERVER_URL_INTERVAL);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            Util.log(TAG, "onStartCommand: " + intent.getAction());
            final String action = intent.getAction();
            if (TextUtils.equals(action, ACTION_STOP_SERVICE)) {
                Util.log(TAG, "ACTION_STOP_SERVICE");
                stopSelf();
                return START_NOT_STICKY;
            } else if (TextUtils.equals(action, "login")) {
                        connectMdmServer();
                        mNetworkWatcher.addNetworkStateChangeCallback(this);
            }else if (TextUtils.equals(action, "logout")) {
                logout();
            }
        }

        // If the process is killed, the system restarts the service and redelivers the last
        // intent, so a "login" runs again.
        return START_REDELIVER_INTENT;
    }

    private boolean mServiceStoped;

    @Override
    public void onDestroy() {
        super.onDestroy();
        Util.log(TAG, "destroy mdm service");

        // Teardown order: stop network callbacks, cancel timers, drop tracked sends, then set the
        // stop flag so any message already queued on the handler is ignored.
        mNetworkWatcher.removeNetworkStateChangeCallback(this);

        resetKeepAliveAndCheckPong();

        PushMessageManager.getInstance().clearAllSentMessage();

        mServiceStoped = true;
        // shutdown stops new submissions; tasks already queued may still run.
        mExecutorService.shutdown();

        if (mPcpPushClient != null) {
            mPcpPushClient.close();
        }
        resetTime();

        // Clearing the URL makes the next start fetch a fresh one.
        Configuration.resetPushServerUrl();

    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void scheduleKeepAliveNow() {
        scheduleKeepAlive(0);
    }

    /**
     * Removing both pending messages leaves at most one keep-alive queued and stops an old pong
     * check from counting a miss against a ping that was rescheduled.
     */
    private void scheduleKeepAlive(long delay) {
        mHandler.removeMessages(MSG_KEEP_ALIVE);
        mHandler.removeMessages(MSG_CHECK_PONG_TIMEOUT);
        mHandler.sendEmptyMessageDelayed(MSG_KEEP_ALIVE, delay);
    }

    /**
     * Pings an open client, then always goes on to connectPushServer, which does nothing for a
     * client that is not closed. A ping that throws is only logged, but the pong check is already
     * armed, so 10 s later it counts as a miss.
     */
    private void keepAliveWithPushServer() {
        Util.log(TAG, "----------------------------------");
        Util.log(
                TAG,
                "keepAliveWithPushServer " + (mPcpPushClient == null ? " client is null " : "client is opened:"
                        + mPcpPushClient.isOpen()));

        if (mPingRetryCount >= MAX_PING_RETRY_NUMS) {
            Log.e(TAG, "keepAliveWithPushServer retry nums:" + mPingRetryCount);
            closePushClient();

            resetKeepAliveAndCheckPong();
        }

        // No next keep-alive is queued here; it comes from a pong, an open event, checkPong or a
        // connect timeout.
        mHandler.removeMessages(MSG_KEEP_ALIVE);

        if (mPcpPushClient != null && mPcpPushClient.isOpen()) {
            try {
                startCheckPong();
                Util.log(TAG, "---------------------- PING ---------------------");
                mPcpPushClient.ping("ping");
            } catch (Exception e) {
                Util.log(TAG, "ping push server error");
                e.printStackTrace();
            }
        }

        final String pushUrl = Configuration.getPushServerUrl();
        Util.log(TAG, "PUSH URL:" + pushUrl);
        if (TextUtils.isEmpty(pushUrl)) {
            // The reply to this request reaches the handler's default branch and
            // handleTransResult, which runs the keep-alive again on success.
            mHandler.sendEmptyMessage(MSG_GET_PUSH_SERVER_URL);
        } else {
            connectPushServer(pushUrl);
        }
    }

    private void connectPushServer(final String pushUrl) {
        // Only a missing or closed client is replaced. An open or still connecting one is left as is.
        if (mPcpPushClient == null || mPcpPushClient.isClosed()) {
            if (mPcpPushClient == null || !mPcpPushClient.isOpen()) {
                mPcpPushClient = new PcpPushClient(this, URI.create(pushUrl), mHandler);
            }

            try {
                Util.log(TAG, "connectPushServer: " + pushUrl);
                mPcpPushClient.connect();
                // Cancelled by MSG_WEBSOCKET_OPEN or MSG_WEBSOCKET_ERROR. If neither comes within
                // 30 s, the client is closed, the URL cleared and the keep-alive restarted.
                mHandler.sendEmptyMessageDelayed(MSG_CONNECT_PUSH_TIMEOUT, 30000);
            } catch (Exception e) {
                Util.log(TAG, "connect push server error : ");
                e.printStackTrace();
            }
        }
    }

    private void closePushClient() {
        if (mPcpPushClient != null) {
            mPcpPushClient.close();
            // Nulling the field makes the next connectPushServer build a new client instead of
            // reusing this one.
            mPcpPushClient = null;
        }
    }

    private Gson mGson = new Gson();

    private void resetTime() {
        mLastHeatBeatTime = 0;
    }

    /**
     * Type 0 is a command for this device, type 1 acknowledges one of our sent commands, and type
     * 2 is a server notice carrying a reason code.
     */
    private void parseMessage(String message) {
        PushMessage pushMessage = PushMessage.fromJson(message);
        if (pushMessage == null) {
            Util.log(TAG, "push message is null");
        } else {
            Util.log(TAG, "push message type :" + pushMessage.getType());
            switch (pushMessage.getType()) {
                case 0: {
                	String cmdMessage = pushMessage.getParams().getMessage();
                	Util.log(TAG, "cmdMessage : " + cmdMessage);
                	try {
                	    String deviceId = pushMessage.getParams().getDevice();
                	    if (!TextUtils.equals(deviceId, Configuration.getUniqueId()))
                	        break;
                        // The index must be above 0. For '{"subject":"Hi",...}' indexOf returns 2,
                        // so it is parsed as a content message and shown. Text without "subject"
                        // is parsed as a command, which is only logged.
                        if(TextUtils.indexOf(cmdMessage, "subject") > 0) {
                            final ContentMessage msg = mGson.fromJson(cmdMessage, ContentMessage.class);
                            Util.log(TAG, "msg: " + (msg == null ? "null" : msg.toString()));
                            showNotification(getApplicationContext(), msg.getSubject(), msg.getContent(), msg.getType(),msg.getParam());
                        } else {
                            final PushCommandMsg command = mGson.fromJson(cmdMessage, PushCommandMsg.class);
                            Util.log(TAG, "command : " + command.toString());
                            final String cmd = command.getCmd();
                            dealPushCmd(cmd);
                        }
                        
				    } catch (Exception e) {
						e.printStackTrace();
				    }
                	
	                // Reached after successful handling and after a caught exception alike, so the
	                // server always gets a response carrying the message id.
	                PushMessage respMsg = PushMessageManager.createResponseMessage(pushMessage.getId());
	                sendStringToPush(respMsg);
	                break;
                }
                
                case 1:
                    // The server's acknowledgement ends tracking of the command we sent with this
                    // id.
                    PushMessageManager.getInstance().removeSentMessage(pushMessage.getId());
                    break;

                case 2: {
                    int reason = pushMessage.getReason();
                    switch (reason) {
                        case 2:
                            // The handler's case for this code does nothing.
                            mHandler.sendEmptyMessage(MSG_PUSHTOKEN_EXPIRED);
                            break;
                        case 4:
                            // Shake hand expired: send the shake hand message again.
                            shakeHandWithPushServer();
                            break;
                        default:
                            break;
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }

    private final ExecutorService mExecutorService = Executors.newFixedThreadPool(THREAD_COUNT);

    private void sendStringToPush(final PushMessage message) {
        // Locking on the executor keeps each submit whole. The worker reads mPcpPushClient once,
        // so the check and the send use the same client even if the handler thread replaces the
        // field.
        synchronized (mExecutorService) {
            mExecutorService.submit(new Runnable() {
                @Override
                public void run() {
                    PcpPushClient client = mPcpPushClient;
                    // A message is dropped without retry when no open client exists at send time.
                    if (client != null && client.isOpen()) {
                        // Command messages are tracked until their response arrives.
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
        // Sent on every open event and again when the server reports reason 4.
        sendStringToPush(PushMessageManager.genShakeHandMessage());
    }

    private void dealPushCmd(String cmd) {
        Util.log(TAG, "PUSH CMD: " + cmd);
    }
    private static Context mContext;

    public static void showNotification(Context cnt, String title, String msg, String pType,String pDeviceId) {
        Notification.Builder builder = new Notification.Builder(cnt);
        // Vibration pattern: wait 100 ms, vibrate 600 ms, pause 300 ms, vibrate 600 ms.
        builder.setSmallIcon(R.drawable.update_app_icon)
        .setContentTitle(title)
        .setContentText(msg)
        .setAutoCancel(true)
        .setVibrate(new long[] {
            100,
            600, 300, 600
        });
         
        Intent intent = new Intent(cnt, com.elvazo.pcp.parent.czsh_h5_parent.MainActivity.class);
        int requestCode = 0;
        if(null == mNotificationMap) {
            mNotificationMap = new HashMap<String, Integer>();
        }
        // The request code is keyed by type plus device id: ("A","d1") gets 0, ("B","d1") gets 1,
        // and ("A","d1") again reuses 0. A repeat therefore replaces its earlier notification and
        // updates the PendingIntent extras through FLAG_UPDATE_CURRENT.
        if(mNotificationMap.containsKey(pType+pDeviceId)) {
            requestCode = mNotificationMap.get(pType+pDeviceId);
        } else {
            requestCode = mNotificationMap.size();
            mNotificationMap.put(pType+pDeviceId, requestCode);
        }
        Log.e("PcpService---showNotification---", "pType="+pType +",requestCode="+requestCode +",pDeviceId="+pDeviceId);
        // 0 for the new-app type, 1 for the website type, -1 for anything else.
        intent.putExtra("url_type", Constant.NOTIFICATION_TYPE_NEW_APP.equals(pType) ? 0 : Constant.NOTIFICATION_TYPE_WEBSITE.equals(pType) ? 1 : -1);
        intent.putExtra("device_id", pDeviceId);
        // SINGLE_TOP reuses the activity if it is already on top instead of stacking another.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent buzzIntent = PendingIntent.getActivity(cnt, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(buzzIntent);
        
        
        Notification notification = builder.getNotification();
        NotificationManager nm = (NotificationManager) cnt.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(requestCode,notification);
        
        Uri noti = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        Ringtone r = RingtoneManager.getRingtone(cnt, noti);
        // The default notification sound is played separately, and skipped when no ringtone is
        // found.
        if (r != null) r.play();
    }

    /**
     * Cleared when a ping's pong check is armed, set when a pong arrives.
     */
    private boolean mPongReceived;

    private int mPingRetryCount;

    /**
     * Runs when the pong check fires. With a closed or missing client it does nothing and queues
     * no keep-alive, so recovery depends on close, timeout or network events.
     */
    public void checkPong() {
        Util.log(
                TAG,
                "*** checkPong [pong received:" + mPongReceived + ", retry count:" + mPingRetryCount
                        + (mPcpPushClient == null ? ", client is null " : ", client is opened:" + mPcpPushClient.isOpen())
                        + "] ***");

        if (mPcpPushClient != null && mPcpPushClient.isOpen()) {
            if (!mPongReceived) {
                // No PONG yet: count the retry and ping again.
                mPingRetryCount++;
                scheduleKeepAliveNow();
            }
        }
    }

    private void startCheckPong() {
        mPongReceived = false;
        mHandler.removeMessages(MSG_CHECK_PONG_TIMEOUT);
        mHandler.sendEmptyMessageDelayed(MSG_CHECK_PONG_TIMEOUT, CHECK_PONG_INTERVAL);
    }

    /**
     * Cancels all three connection timers and zeroes the miss count; callers must queue the next
     * keep-alive themselves.
     */
    private void resetKeepAliveAndCheckPong() {
        mHandler.removeMessages(MSG_CHECK_PONG_TIMEOUT);
        mHandler.removeMessages(MSG_KEEP_ALIVE);
        mHandler.removeMessages(MSG_CONNECT_PUSH_TIMEOUT);
        mPingRetryCount = 0;
    }

    /**
     * Built with the no-argument constructor, so it uses the looper of the thread that creates the
     * service.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (mServiceStoped) {
                return;
            }
            switch (msg.what) {
                case MSG_CONNECT_MDM_SERVER:
                    login();
                    break;

                case MSG_WEBSOCKET_CLOSE:
                    Util.log(TAG, "MSG_WEBSOCKET_CLOSE");
                    // After a close, the URL is cleared and a reconnect is tried only while a
                    // network can connect.
                    resetKeepAliveAndCheckPong();
                    Configuration.resetPushServerUrl();

                    checkNetworkTryToKeepAliveWithPushServer();
                    break;

                case MSG_WEBSOCKET_OPEN:
                    Util.log(TAG, "MSG_WEBSOCKET_OPEN");
                    removeMessages(MSG_CONNECT_PUSH_TIMEOUT);
                    shakeHandWithPushServer();
                    // The first ping on a new connection is five minutes after it opens.
                    scheduleKeepAlive(KEEP_ALIVE_INTERVAL);
                    break;

                case MSG_WEBSOCKET_MESSAGE:
                    Util.log(TAG, "MSG_WEBSOCKET_MESSAGE : " + msg.obj);
                    parseMessage((String) msg.obj);
                    break;

                case MSG_WEBSOCKET_PONG: {
                    Util.log(TAG, "************* PONG ********************");
                    mPongReceived = true;
                    // A pong clears the miss count, so the three-miss limit counts consecutive
                    // misses only.
                    resetKeepAliveAndCheckPong();
                    scheduleKeepAlive(KEEP_ALIVE_INTERVAL);
                    break;
                }

                case MSG_WEBSOCKET_ERROR:
                    Util.log(TAG, "MSG_WEBSOCKET_ERROR");
                    // Schedules nothing itself; the next keep-alive, close event or network switch
                    // makes the reconnect.
                    Configuration.resetPushServerUrl();
                    removeMessages(MSG_CONNECT_PUSH_TIMEOUT);
                    break;

                case MSG_CONNECT_PUSH_TIMEOUT:
                    Util.log(TAG, "MSG_CONNECT_PUSH_TIMEOUT");
                    closePushClient();
                    Configuration.resetPushServerUrl();
                    scheduleKeepAliveNow();
                    break;

                case MSG_PUSHTOKEN_EXPIRED:
                    break;

                case MSG_CHECK_PONG_TIMEOUT:
                    Util.log(TAG, "MSG_CHECK_PONG_TIMEOUT");
                    checkPong();
                    break;

                case MSG_KEEP_ALIVE:
                    keepAliveWithPushServer();
                    break;

                case MSG_GET_PUSH_SERVER_URL:
                    Util.log(TAG, "MSG_GET_PUSH_SERVER_URL");
                    Transaction.requestPushServerUrl(mHandler);
                    break;
                default:
                    
                    // Every code not listed above is treated as a transaction result carrying a
                    // ResultObj.
                    handleTransResult(msg);
                    
                    break;
            }
        };
    };
    /**
     * Cancels the notification posted for this type and device id; unknown pairs are ignored.
     */
    public static void removeNotify(String pType,String pDeviceId) {
        NotificationManager nm = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        if(mNotificationMap.containsKey(pType+pDeviceId)) {
            nm.cancel(mNotificationMap.get(pType+pDeviceId));
        }
    }
    
    public static void update() {
        mUpdateManager = VersionUpdateManager2.getInstance(mContext);
        // When a version check is already running, only a toast is shown and no second check
        // starts.
        if(!mUpdateManager.ischeckNewVersionNow()) {
            Toast.makeText(mContext, R.string.start_check_update, Toast.LENGTH_SHORT).show();;
            mUpdateManager.updateAgent(true);
        } else {
            Toast.makeText(mContext, R.string.do_no_check_update_repeat, Toast.LENGTH_SHORT).show();;
        }
    }

    @Override
    public void onNetworkStateChange(NetworkState state) {
        Util.log(TAG, "onNetworkStateChange:" + state);
        // Only a network switch triggers an immediate keep-alive; other states are just logged.
        if (state == NetworkState.STATE_NETWORK_SWITCH) {
            scheduleKeepAliveNow();
        }
    }

    private void checkNetworkTryToKeepAliveWithPushServer() {
        if (mNetworkWatcher.hasNetworkCanConnected()) {
            scheduleKeepAliveNow();
        }
    }
}
