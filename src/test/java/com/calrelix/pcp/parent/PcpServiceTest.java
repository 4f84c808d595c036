/*
 * Tests PcpService and its helpers under Robolectric, against StubServer's push and
 * device-registration parts and against a SilentServer that never answers pings. The cases cover
 * login, push and logout; a message for another device; cancelling notifications by type and child
 * device; closing after three missed pongs; starting on boot; sending an SMS; reading a code from
 * the SMS inbox; and network-change callbacks. Main-looper work runs only when a test idles the
 * looper, so waitFor polls a condition while idling it. setUp starts a stub server and re-creates
 * the NetworkWatcher singleton for each test's Application.
 */
package com.calrelix.pcp.parent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telephony.SmsManager;

import com.calrelix.pcp.net.NetworkWatcher;
import com.calrelix.pcp.net.NetworkWatcher.NetworkStateChangeCallback.NetworkState;
import com.calrelix.pcp.parent.sms.SmsContentObserver;
import com.calrelix.pcp.parent.sms.SmsJavascriptInterface;
import com.elvazo.pcp.parent.czsh_h5_parent.MainActivity;

import org.java_websocket.WebSocket;
import org.java_websocket.framing.Framedata;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class PcpServiceTest {
    /**
     * Stored through Util.setUsername before login, and matched by registered() in the server's
     * device list.
     */
    private static final String ACCOUNT = "13800000000";

    private Application app;
    private StubServer stub;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        stub = StubServer.start();
        // Each test gets a new Application, as a new process would: watch its network anew.
        Field watcher = NetworkWatcher.class.getDeclaredField("sNetworkWatcher");
        watcher.setAccessible(true);
        watcher.set(null, null);
        NetworkWatcher.init(app);
    }

    /**
     * Fails after 15 seconds. The last idle runs anything posted by the step that made the
     * condition true, so a caller's assertions see its effects.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Stores the account, starts the service with the login action, and returns only when the push
     * server sees a connection under the unique id and the device list holds this account and
     * device UUID.
     */
    private ServiceController<PcpService> login() throws InterruptedException {
        Util.setUsername(app, ACCOUNT);
        ServiceController<PcpService> service = Robolectric.buildService(PcpService.class,
                new Intent(app, PcpService.class).setAction("login")).create().startCommand(0, 1);
        waitFor(() -> stub.push.isConnected(Configuration.getUniqueId()) && registered());
        return service;
    }

    /**
     * True while any registered device carries both this account and this device UUID. Logout is
     * checked by waiting for this to turn false.
     */
    private boolean registered() {
        return stub.mdm.devices().stream().anyMatch(d -> ACCOUNT.equals(d.get("account"))
                && Configuration.getDeviceUuid().equals(d.get("deviceUuid")));
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /**
     * Builds a push payload. type picks the kind of notification and param names the child device.
     */
    private static String content(String type, String child) {
        return "{\"subject\":\"新应用申请\",\"content\":\"孩子申请安装应用\",\"type\":\"" + type + "\",\"param\":\"" + child + "\"}";
    }

    @Test
    public void loginPushAndLogout() throws Exception {
        ServiceController<PcpService> service = login();
        assertEquals("ws://portal.example:" + stub.push.getPort() + "/websocket", Configuration.getPushServerUrl());
        // Checks the os field of the most recent registration.
        assertEquals("51201", stub.mdm.devices().get(stub.mdm.devices().size() - 1).get("os"));

        // push returns the message id, and answers() contains that id once the client has
        // acknowledged the message.
        long id = stub.push.push(Configuration.getUniqueId(), content("applyApp", "child-1"));
        waitFor(() -> stub.push.answers().contains(id));
        Notification notification = notifications().get(0);
        assertEquals("新应用申请", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // Sending the notification's PendingIntent stands in for a tap. The opened MainActivity
        // must carry url_type 0 and the child id from param.
        notification.contentIntent.send();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(0, opened.getIntExtra("url_type", -1));
        assertEquals("child-1", opened.getStringExtra("device_id"));

        // The logout command makes the service stop itself and, as the wait below shows, removes
        // the device's registration.
        service.withIntent(new Intent(app, PcpService.class).setAction("logout")).startCommand(0, 2);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        waitFor(() -> !registered());
        service.destroy();
    }

    @Test
    public void messageForAnotherDeviceIsDroppedWithoutAnswer() throws Exception {
        ServiceController<PcpService> service = login();
        // This message names another device, so the client must drop it without answering. Waiting
        // for the answer to the later message gives the earlier one time to be handled.
        long other = stub.push.push(Configuration.getUniqueId(), "other-device", content("applyApp", "child-1"));
        long mine = stub.push.push(Configuration.getUniqueId(), content("applyWebsite", "child-2"));
        waitFor(() -> stub.push.answers().contains(mine));
        assertFalse(stub.push.answers().contains(other));
        // The only notification comes from the message addressed to this device.
        assertEquals(1, notifications().size());
        service.destroy();
    }

    @Test
    public void removeNotifyCancelsOnlyItsTypeAndDevice() {
        ServiceController<PcpService> service = Robolectric.buildService(PcpService.class).create();
        PcpService.showNotification(app, "a", "1", Constant.NOTIFICATION_TYPE_NEW_APP, "child-1");
        PcpService.showNotification(app, "a", "2", Constant.NOTIFICATION_TYPE_NEW_APP, "child-1");
        PcpService.showNotification(app, "w", "3", Constant.NOTIFICATION_TYPE_WEBSITE, "child-1");
        // Three calls leave two notifications, so a second NEW_APP notice for the same child
        // replaces the first instead of adding one.
        assertEquals(2, notifications().size());

        // child-2 has no notification, so this call removes nothing. The child-1 call removes only
        // the NEW_APP notice, and the website notice stays.
        new CancelNotification().removeCheckAppNotify("child-2");
        new CancelNotification().removeCheckAppNotify("child-1");
        assertEquals(1, notifications().size());
        assertEquals("w", notifications().get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        service.destroy();
    }

    /** A push server that never answers pings. */
    private static class SilentServer extends WebSocketServer {
        final AtomicInteger pings = new AtomicInteger();
        final AtomicInteger opened = new AtomicInteger();
        final AtomicInteger closed = new AtomicInteger();
        final AtomicInteger messages = new AtomicInteger();

        SilentServer(InetAddress address) {
            super(new InetSocketAddress(address, 0));
        }

        @Override
        public void onWebsocketPing(WebSocket conn, Framedata f) {
            pings.incrementAndGet();
        }

        @Override
        public void onOpen(WebSocket conn, ClientHandshake handshake) {
            opened.incrementAndGet();
        }

        @Override
        public void onClose(WebSocket conn, int code, String reason, boolean remote) {
            closed.incrementAndGet();
        }

        @Override
        public void onMessage(WebSocket conn, String message) {
            messages.incrementAndGet();
        }

        @Override
        public void onError(WebSocket conn, Exception ex) {
        }

        @Override
        public void onStart() {
        }
    }

    private static SilentServer silentServer() throws Exception {
        // The server binds port 0, so getPort only gives the real port once start has bound it,
        // which is why the wait follows.
        SilentServer server = new SilentServer(InetAddress.getByName("portal.example"));
        server.start();
        waitFor(() -> server.getPort() > 0);
        return server;
    }

    /** Starts the service with this action, its push address pointing at the server. */
    private ServiceController<PcpService> startOn(SilentServer server, String action) throws InterruptedException {
        // Points the stored push address at the silent server, so the service connects there and
        // not to the stub.
        Configuration.setPushServerUrl("portal.example", String.valueOf(server.getPort()));
        ServiceController<PcpService> service = Robolectric.buildService(PcpService.class,
                new Intent(app, PcpService.class).setAction(action)).create().startCommand(0, 1);
        // The handshake follows the client's open, which schedules the first ping in 5 minutes.
        waitFor(() -> server.messages.get() == 1);
        return service;
    }

    @Test
    public void threeMissedPongsCloseTheClient() throws Exception {
        SilentServer server = silentServer();
        // A null action starts the service without the login step.
        ServiceController<PcpService> service = startOn(server, null);

        // Advances past the 5 minutes before the first ping.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        // Each of the three pings goes unanswered, and the connection must still be open after
        // each one. The clock advances 10 seconds between pings.
        for (int ping = 1; ping <= 3; ping++) {
            final int expected = ping;
            waitFor(() -> server.pings.get() == expected);
            assertEquals(0, server.closed.get());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        }
        // After the third missed pong the client closes the connection. Exactly three pings were
        // sent before that.
        waitFor(() -> server.closed.get() > 0);
        assertEquals(3, server.pings.get());
        service.destroy();
        server.stop(1000);
    }

    @Test
    public void bootStartsServiceOnlyWithStoredUser() {
        // With no stored username, the boot broadcast starts no service.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());

        Util.setUsername(app, ACCOUNT);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PcpService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void sendSmsGoesThroughSmsManager() {
        // The text before the newline is the destination number and the rest is the message body,
        // as the two assertions show.
        new SmsJavascriptInterface(app).sendSms("10690000\n请回复验证码");
        assertEquals("10690000", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
        assertEquals("请回复验证码", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
    }

    /** The phone's SMS inbox, enough for the observer's query and update. */
    public static class SmsProvider extends ContentProvider {
        /**
         * Rows are kept in insert order, and a row's _id is its position plus one, which update
         * relies on.
         */
        final List<ContentValues> rows = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor cursor = new MatrixCursor(projection);
            // Rows are scanned newest first, so the observer sees the most recent match first. The
            // filter keeps rows whose body contains args[0] with its % wildcards removed and whose
            // read flag equals args[1].
            for (int i = rows.size() - 1; i >= 0; i--) {
                ContentValues row = rows.get(i);
                if (row.getAsString("body").contains(args[0].replace("%", "")) && args[1].equals(row.getAsString("read"))) {
                    Object[] values = new Object[projection.length];
                    for (int c = 0; c < projection.length; c++) {
                        values[c] = row.get(projection[c]);
                    }
                    cursor.addRow(values);
                }
            }
            return cursor;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Every new row starts unread, with a 1-based _id equal to its position plus one.
            values.put("_id", rows.size() + 1);
            values.put("read", "0");
            rows.add(values);
            return Uri.withAppendedPath(uri, String.valueOf(rows.size()));
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            // args[0] is taken as the _id, so subtracting one gives the list index.
            rows.get(Integer.parseInt(args[0]) - 1).putAll(values);
            return 1;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }
    }

    private static ContentValues sms(String body) {
        ContentValues values = new ContentValues();
        values.put("address", "10690000");
        values.put("body", body);
        return values;
    }

    @Test
    public void observerFindsPasswordInNewestGuardSms() {
        SmsProvider provider = Robolectric.setupContentProvider(SmsProvider.class, "sms");
        List<Object> received = new ArrayList<>();
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                received.add(msg.what + ":" + msg.obj);
            }
        };
        Uri inbox = Uri.parse("content://sms/inbox");
        app.getContentResolver().registerContentObserver(Uri.parse("content://sms"), true,
                new SmsContentObserver(app, handler));
        // Two inserted messages carry the tag and one does not. Only the newer tagged message
        // should be reported and marked read.
        app.getContentResolver().insert(inbox, sms("【成长守护】验证码111111"));
        app.getContentResolver().insert(inbox, sms("【成长守护】您的验证码是654321，10分钟内有效"));
        app.getContentResolver().insert(inbox, sms("其他短信 999999"));
        app.getContentResolver().notifyChange(inbox, null);
        shadowOf(Looper.getMainLooper()).idle();

        // Exactly one message reaches the handler, with what 100 and the code from the newest
        // tagged SMS. The older code is not reported.
        assertEquals("[100:654321]", received.toString());
        assertEquals("1", provider.rows.get(1).getAsString("read"));
        // The older tagged row stays unread.
        assertEquals("0", provider.rows.get(0).getAsString("read"));
    }

    @Test
    public void networkSwitchPingsAtOnceAndLossReachesCallbacks() throws Exception {
        SilentServer server = silentServer();
        Util.setUsername(app, ACCOUNT);
        // Uses the login action with a stored username, which the network-switch ping below
        // depends on.
        ServiceController<PcpService> service = startOn(server, "login");
        List<NetworkState> states = new ArrayList<>();
        NetworkWatcher.getInstance().addNetworkStateChangeCallback(states::add);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);

        // Sends wifi twice and then no network. Three broadcasts give only two states, so the
        // repeated, unchanged wifi report adds none.
        for (NetworkInfo active : new NetworkInfo[] {wifi, wifi, null}) {
            shadowOf(cm).setActiveNetworkInfo(active);
            app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("[STATE_NETWORK_SWITCH, STATE_NETWORK_DISCONNECTED]", states.toString());
        // The switch made the service ping without waiting for its 5 minutes.
        waitFor(() -> server.pings.get() == 1);
        service.destroy();
        server.stop(1000);
    }
}
