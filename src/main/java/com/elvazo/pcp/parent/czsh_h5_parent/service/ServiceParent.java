/*
 * Runs as a sticky background service that keeps a push-server connection open and turns incoming
 * push messages into system notifications. Start and stop intents in onStartCommand open or close
 * the single KeepAliveWithPushServer client, which calls back into onPushMessage with raw JSON.
 * That JSON is routed by its command field. Message commands may broadcast a message-center
 * refresh, build a tap action and post a notification, while reload commands only broadcast. A
 * static counter supplies both the notification ids and the PendingIntent request codes, so each
 * posted notification keeps its own tap action.
 */
package com.elvazo.pcp.parent.czsh_h5_parent.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.elvazo.pcp.parent.czsh_h5_parent.MainActivity;
import com.elvazo.pcp.parent.czsh_h5_parent.PushConstants;
import com.elvazo.pcp.parent.czsh_h5_parent.R;
import com.elvazo.pcp.parent.czsh_h5_parent.bean.AppActionBodyBean;
import com.elvazo.pcp.parent.czsh_h5_parent.bean.LinkActionBodyBean;
import com.elvazo.pcp.parent.czsh_h5_parent.bean.MessageBodyBean;
import com.elvazo.pcp.parent.czsh_h5_parent.bean.ReloadBodyBean;
import com.elvazo.pcp.parent.czsh_h5_parent.util.GsonUtils;
import com.elvazo.pcp.parent.czsh_h5_parent.util.UtilDeviceUuid;
import com.calrelix.pushmodule.IPushMessageListner;
import com.calrelix.pushmodule.KeepAliveWithPushServer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 家长APP后台Service， 用于处理接收推送消息
 */

public class ServiceParent extends Service implements IPushMessageListner{

    /**
     * Non-null only while a push connection is open; startPush and closePush use it as the open or
     * closed flag.
     */
    private KeepAliveWithPushServer mKeepAliveWithPushServer;
    /**
     * Used both by the notification builder and by the channel created on Android O and later, so
     * the two must stay equal.
     */
    private final String CHANNEL_ID = "parent_channel_id";
    private final String CHANNEL_NAME = "parent_channel_name";
    /**
     * Static counter seeded from a resource id and bumped on every posted notification, so
     * successive messages get distinct ids instead of replacing each other; being static, it is
     * shared by every instance in the process.
     */
    private static int notification_id = R.id.notification;

    private IBinder mBinder = new ParentBinder();

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY below lets the system restart the service with a null intent, which is why
        // both branches check the intent first. The push client name is the device UUID with the
        // account extra appended.
        if(intent != null && intent.getAction().equals(PushConstants.ACTION_START_PUSH)){
            startPush(UtilDeviceUuid.getDeviceUUID() + intent.getStringExtra(PushConstants.ACCOUNT));
        }else if(intent != null && intent.getAction().equals(PushConstants.ACTION_STOP_PUSH)) {
            closePush();
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Releases the push client when the service is torn down, the same as an explicit stop
        // action.
        closePush();
        super.onDestroy();
    }

    private void closePush() {
        if(mKeepAliveWithPushServer != null){
            mKeepAliveWithPushServer.destroy();
            // Clearing the field lets a later start action open a new client.
            mKeepAliveWithPushServer = null;
        }
    }

    private void startPush(String name){
        // A start while a client exists is ignored, even when the account in the new name differs;
        // a stop must come first.
        if(mKeepAliveWithPushServer == null) {
            mKeepAliveWithPushServer = KeepAliveWithPushServer.getInstance(ServiceParent.this);
            mKeepAliveWithPushServer.startPushClient(name, this, "https://push-server.example/push/v1/assignServer");
        }
    }

    @Override
    public void onPushMessage(String msg) {
        if(TextUtils.isEmpty(msg)){
            return;
        }
        Log.e("testpush", "push message:" + msg);
        try {
            JSONObject object = new JSONObject(msg);
            // Messages without a command field, and commands other than message and reload, are
            // dropped silently.
            if(!object.has(PushConstants.CMD)){
                return;
            }

            String cmd = object.optString(PushConstants.CMD);
            if(TextUtils.equals(cmd, PushConstants.CmdType.MESSAGE)){
                //收到消息
                handleMessage(object.optString(PushConstants.BODY));
            }else if(TextUtils.equals(cmd, PushConstants.CmdType.RELOAD)){
                //重新加载URL
                handleReload(object.optString(PushConstants.BODY));
            }
        } catch (JSONException e) {
            // A body that is not JSON, or a JSON error thrown from either handler, ends handling
            // here with no notification.
            e.printStackTrace();
        }
    }

    private void handleReload(String body) throws JSONException {
        ReloadBodyBean bean = GsonUtils.jsonDeserializer(body,  ReloadBodyBean.class);
        if(bean == null){
            return;
        }
        // The show flag only controls the message-center broadcast; reload handling never posts a
        // notification.
        if(bean.show){
            sendMessageCenterBroadcast();
        }

        TextUtils.equals(bean.dataType, PushConstants.ReloadType.ADVERT);
    }

    private void handleMessage(String body) throws JSONException {
        MessageBodyBean bean = GsonUtils.jsonDeserializer(body, MessageBodyBean.class);
        if(bean == null){
            return;
        }
        // The broadcast goes out before any action check, so it is sent even when the notification
        // is dropped later.
        if(bean.show){
            sendMessageCenterBroadcast();
        }
        PendingIntent pi = null;
        String action = bean.action;
        // pi stays null for the no-action and link actions, and when the app-action body fails to
        // parse; getNotification then substitutes its own fallback intent.
        if(!TextUtils.equals(action, PushConstants.ActionType.NO)){
            if(TextUtils.equals(action, PushConstants.ActionType.LINK)){
                LinkActionBodyBean linkBean = GsonUtils.jsonDeserializer(body, LinkActionBodyBean.class);
            }else if(TextUtils.equals(action, PushConstants.ActionType.APP)){
                AppActionBodyBean bn = GsonUtils.jsonDeserializer(body, AppActionBodyBean.class);
                if(bn != null){
                    pi = getAppActionIntent(bn);
                    // An app action whose module matches none of the known ones yields null here,
                    // and the message is then not shown at all.
                    if(pi == null){
                        return;
                    }
                }
            }
        }

        Notification notification = getNotification(bean, pi);

        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from Android O on. Creating one again with an existing id makes no
        // duplicate, so doing it for every message is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID,
                    CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
            nm.createNotificationChannel(notificationChannel);
        }

        // Post-increment: the notification uses the current value, which getAppActionIntent
        // already used as its request code, and then the counter moves on. Example: with counter
        // N, the tap intent and the notification both use N, and the next message gets N+1.
        nm.notify(notification_id++, notification);
    }

    private void sendMessageCenterBroadcast() {
        // Implicit broadcast with no package set, unlike the bind-device broadcast below.
        Intent intent = new Intent(PushConstants.ACTION_MESSAGE_CENTER_NEW);

        sendBroadcast(intent);
    }

    private PendingIntent getAppActionIntent(AppActionBodyBean bn) {
        if(bn == null || bn.param == null){
            return null;
        }

        PendingIntent pi = null;
        Intent intent;
        // The two MainActivity branches differ only in URL_TYPE: 0 for the app module, 1 for the
        // website. The request code is the current counter because PendingIntents that differ only
        // in extras count as the same one, and FLAG_UPDATE_CURRENT would otherwise rewrite the
        // extras of earlier notifications.
        if(TextUtils.equals(bn.param.module, PushConstants.AppModule.APP)){
            intent = new Intent(this, MainActivity.class);
            intent.putExtra(PushConstants.DEVICE_ID, bn.param.deviceId);
            intent.putExtra(PushConstants.URL_TYPE, 0);
            pi = PendingIntent.getActivity(this, notification_id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }else if(TextUtils.equals(bn.param.module, PushConstants.AppModule.WEBSITE)){
            intent = new Intent(this, MainActivity.class);
            intent.putExtra(PushConstants.DEVICE_ID, bn.param.deviceId);
            intent.putExtra(PushConstants.URL_TYPE, 1);
            pi = PendingIntent.getActivity(this, notification_id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }else if(TextUtils.equals(bn.param.module, PushConstants.AppModule.CHILD)){
            // The child module acts at once by broadcasting the device id within this package. The
            // notification itself only gets an empty one-shot intent.
            intent = new Intent(PushConstants.ACTION_BIND_DEVICE);
            intent.putExtra(PushConstants.DEVICE_ID, bn.param.deviceId);
            intent.setPackage(getPackageName());
            sendBroadcast(intent);

            pi = PendingIntent.getActivity(this, 0, new Intent(), PendingIntent.FLAG_ONE_SHOT);
        }else if(TextUtils.equals(bn.param.module, PushConstants.AppModule.UPGRADE)){
            pi = PendingIntent.getActivity(this, 0, new Intent(), PendingIntent.FLAG_ONE_SHOT);
        }
        // Null when the module matches none of the four branches.
        return pi;
    }

    private Notification getNotification(MessageBodyBean bean, PendingIntent contentIntent) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID);
        builder.setSmallIcon(R.mipmap.ic_launcher);
        builder.setAutoCancel(true);
        builder.setContentText(bean.content);
        builder.setTicker(bean.title);
        builder.setContentTitle(bean.title);
        builder.setDefaults(Notification.DEFAULT_SOUND);

        // A null tap action is replaced by a one-shot PendingIntent that wraps an empty Intent.
        if(contentIntent != null) {
            builder.setContentIntent(contentIntent);
        }else{
            builder.setContentIntent(PendingIntent.getActivity(this, 0, new Intent(),
                    PendingIntent.FLAG_ONE_SHOT));
        }
        return builder.build();
    }

    /**
     * Handed to bound clients by onBind. getServer returns this service instance directly, so it
     * serves only clients in the same process.
     */
    public class ParentBinder extends Binder{
        public ServiceParent getServer(){
            return ServiceParent.this;
        }
    }
}
