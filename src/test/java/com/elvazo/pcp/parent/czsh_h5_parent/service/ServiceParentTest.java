/*
 * Runs ServiceParent against the stub push server with the main looper driven by hand. startFor
 * starts the service as the page's jsPush does and waits for the connection; tests then push
 * messages and wait for the app's answer, or close, refuse or expire connections, and check
 * notifications, the page's last loaded URL and how often the server assigned an address. Network
 * threads post to the main looper, so waiting uses await and settle, which alternate idling with
 * short sleeps, while idleFor moves the looper clock to fire heartbeats, timeouts and retries.
 */
package com.elvazo.pcp.parent.czsh_h5_parent.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.calrelix.pushmodule.KeepAliveWithPushServer;
import com.calrelix.pushmodule.PushConstant;
import com.elvazo.pcp.parent.czsh_h5_parent.MainActivity;
import com.elvazo.pcp.parent.czsh_h5_parent.PushConstants;
import com.elvazo.pcp.parent.czsh_h5_parent.R;
import com.elvazo.pcp.parent.czsh_h5_parent.jstoandroid.JsPush;
import com.elvazo.pcp.parent.czsh_h5_parent.util.UtilDeviceUuid;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubserver.PushStub;
import stubserver.StubServer;

/** Push messages through ServiceParent and the stub push server. */
@RunWith(RobolectricTestRunner.class)
public class ServiceParentTest {
    /**
     * The URL the page gets when a pushed message or reload has show set to true.
     */
    private static final String UNREAD = "javascript:window.hybird.notify.showMessageUnread()";

    private final Application app = RuntimeEnvironment.getApplication();
    private PushStub push;
    /**
     * Kept so a notification's intent can be delivered with newIntent.
     */
    private ActivityController<MainActivity> main;
    private WebView webView;
    /**
     * Set by startFor or by a test directly; tearDown destroys it.
     */
    private ServiceController<ServiceParent> service;

    @Before
    public void setUp() throws Exception {
        // The push part carries messages and records connections, handshakes, answers and address
        // assignments.
        push = StubServer.start().push;
        // All three granted so the activity shows no permission dialog.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION);
        main = Robolectric.buildActivity(MainActivity.class).setup();
        webView = main.get().findViewById(R.id.wvMain);
    }

    @After
    public void tearDown() throws Exception {
        // Turns refusal off again so a test that set it does not leave it on.
        push.setRefusing(false);
        if (service != null) {
            service.destroy();
        }
        // The keep-alive is a process-wide singleton: the next test's app gets a fresh one.
        Field single = KeepAliveWithPushServer.class.getDeclaredField("mKeepAliveWithPushServer");
        single.setAccessible(true);
        single.set(null, null);
    }

    /** jsPush starts the service for the account; returns the device the push server knows it by. */
    private String startFor(String account) {
        ((JsPush) shadowOf(webView).getJavascriptInterface("jsPush")).startPush(account);
        // Robolectric only records startService; the service is built from that intent and given
        // start id 1.
        Intent start = shadowOf(app).getNextStartedService();
        service = Robolectric.buildService(ServiceParent.class, start).create().startCommand(0, 1);
        // The server knows the device by the device id with the account appended.
        String device = UtilDeviceUuid.getDeviceUUID() + account;
        await(() -> push.isConnected(device));
        return device;
    }

    /**
     * Builds a message command; with module null the body has no param object, as in
     * message(false, "no", null, null).
     */
    private static String message(boolean show, String action, String module, String child) {
        String param = module == null ? "" : ",\"param\":{\"module\":\"" + module + "\",\"deviceId\":\"" + child + "\"}";
        return "{\"cmd\":\"message\",\"body\":{\"show\":" + show + ",\"action\":\"" + action
                + "\",\"title\":\"孩子设备\",\"content\":\"有新消息\"" + param + "}}";
    }

    /** Pushes to the device and waits for the app's answer (a type 1 message with the same id). */
    private void pushAndAwaitAnswer(String device, String message) {
        long id = push.push(device, message);
        await(() -> push.answers().contains(id));
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
    }

    private String lastUrl() {
        return shadowOf(webView).getLastLoadedUrl();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Up to 500 rounds of 20 ms, about 10 s. Idling before each check runs what network threads
     * posted; the extra idle after success runs anything the handled message posted, such as a
     * page load, before the test asserts.
     */
    private static void await(BooleanSupplier condition) {
        for (int i = 0; i < 500; i++) {
            idle();
            if (condition.getAsBoolean()) {
                idle();
                return;
            }
            sleep(20);
        }
        fail("timed out");
    }

    /** Lets the network threads work for a while, running what they post to the main looper. */
    private static void settle(int millis) {
        // Integer division: settle(300) runs 15 rounds, then a last idle runs work posted during
        // the final sleep.
        for (int i = 0; i < millis / 20; i++) {
            idle();
            sleep(20);
        }
        idle();
    }

    /**
     * Wraps InterruptedException so the helpers and lambdas need no throws clause.
     */
    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    public void jsPushStart_appMessage_notificationOpensTheChildInMainActivity() throws Exception {
        String device = startFor("13800000001");
        // The stub recorded a handshake under this device id.
        assertTrue(push.handshakes().contains(device));

        // Both have show false, yet each still adds a notification.
        pushAndAwaitAnswer(device, message(false, "app", "app", "child-1"));
        pushAndAwaitAnswer(device, message(false, "app", "website", "child-2"));

        // the older notification opens its own child
        List<Notification> shown = notifications();
        assertEquals(2, shown.size());
        assertEquals("孩子设备", shown.get(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("有新消息", shown.get(0).extras.getString(Notification.EXTRA_TEXT));

        // Sending the older PendingIntent records a MainActivity start; delivering it with
        // newIntent makes the page jump to that message's child.
        shown.get(0).contentIntent.send();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        main.newIntent(open);
        assertEquals("javascript:window.hybird.notify.jumpToUrl(0,\"child-1\")", lastUrl());

        // A message with the upgrade module adds a third notification.
        pushAndAwaitAnswer(device, message(false, "app", "upgrade", "child-1"));
        assertEquals(3, notifications().size());
    }

    @Test
    public void messageForAnotherDevice_notDeliveredNorAnswered() {
        String device = startFor("13800000002");
        // Pushed on this device's connection but addressed to another device id.
        long other = push.push(device, "another-device", message(true, "app", "app", "child-1"));
        // Sent after it on the same connection: once this one is answered, the first was handled.
        pushAndAwaitAnswer(device, message(false, "no", null, null));

        // Never answered, so the only notification is the later message's, and the ignored
        // message's show flag never reached the page.
        assertFalse(push.answers().contains(other));
        assertEquals(1, notifications().size());
        assertEquals("有新消息", notifications().get(0).extras.getString(Notification.EXTRA_TEXT));
        assertFalse(UNREAD.equals(lastUrl()));
    }

    @Test
    public void showFlag_childModule_reload_reachThePage() {
        String device = startFor("13800000003");

        // show true with no module: the page gets the unread call.
        pushAndAwaitAnswer(device, message(true, "no", null, null));
        assertEquals(UNREAD, lastUrl());

        Intent bound = null;
        pushAndAwaitAnswer(device, message(false, "app", "child", "child-2"));
        assertEquals("javascript:window.hybird.notify.bindChildSuccess(\"child-2\")", lastUrl());
        // Keeps the last bind broadcast; if none was sent, bound stays null and the next assert
        // throws.
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if (PushConstants.ACTION_BIND_DEVICE.equals(sent.getAction())) {
                bound = sent;
            }
        }
        // The bind broadcast is limited to this app's own package.
        assertEquals(app.getPackageName(), bound.getPackage());
        assertEquals(2, notifications().size());

        // A reload with show false leaves the page alone and one with show true gives the unread
        // call; neither adds a notification, so the count stays 2.
        pushAndAwaitAnswer(device, "{\"cmd\":\"reload\",\"body\":{\"show\":false,\"dataType\":\"advert\"}}");
        assertEquals("javascript:window.hybird.notify.bindChildSuccess(\"child-2\")", lastUrl());
        pushAndAwaitAnswer(device, "{\"cmd\":\"reload\",\"body\":{\"show\":true,\"dataType\":\"advert\"}}");
        assertEquals(UNREAD, lastUrl());
        assertEquals(2, notifications().size());
    }

    @Test
    public void pongKeepsTheAddress_reason4ShakesHandsAgain() {
        String device = startFor("13800000004");
        // One address assignment after start.
        assertEquals(1, push.assignCount(device));

        // The ping is due after the heart beat; its pong cancels the timeout that would fetch a new address.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(PushConstant.DEFAULT_HEART_BEAT_PERIOD));
        settle(500);
        // The clock moves past the timeout plus a second, with settle letting the network answer
        // in between; a new address would have raised the assign count.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(PushConstant.PUSH_TIME_OUT_PERIOD + 1000));
        settle(300);
        assertEquals(1, push.assignCount(device));
        assertTrue(push.isConnected(device));

        // After the stub expires the handshake the app reconnects, and the handshake list then
        // holds this device twice.
        assertTrue(push.expireHandshake(device));
        await(() -> push.isConnected(device));
        assertEquals(2, Collections.frequency(push.handshakes(), device));
    }

    @Test
    public void repeatedCloses_fetchAFreshAddress() {
        String device = startFor("13800000005");
        assertEquals(1, push.assignCount(device));

        // Each round lets the refused connect finish and moves the clock one retry delay; it stops
        // at a second assignment or after 20 rounds.
        push.setRefusing(true);
        push.closeAll();
        int reconnects = 0;
        while (push.assignCount(device) == 1 && reconnects < 20) {
            settle(300);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(PushConstant.RETRY_DELAY));
            reconnects++;
        }
        assertEquals(2, push.assignCount(device));
        // More rounds than MAX_RETRY_TIME passed before the new address, so the retries on the old
        // address come first.
        assertTrue(reconnects > PushConstant.MAX_RETRY_TIME);

        // Accepting again, one more retry delay brings the connection back.
        push.setRefusing(false);
        settle(300);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(PushConstant.RETRY_DELAY));
        await(() -> push.isConnected(device));

        // Stopped while a reconnect is due: it stays stopped.
        push.closeAll();
        settle(300);
        // Stop arrives with start id 2 while the reconnect is due; moving past the retry delay
        // then neither reconnects nor fetches an address.
        service.withIntent(new Intent(PushConstants.ACTION_STOP_PUSH)).startCommand(0, 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(PushConstant.RETRY_DELAY));
        settle(300);
        assertFalse(push.isConnected(device));
        assertEquals(2, push.assignCount(device));
    }

    @Test
    public void heartTimeIsInMinutes() {
        // Set before startFor so the new connection uses it.
        KeepAliveWithPushServer.getInstance(app).setHeartTime(3);
        String device = startFor("13800000006");
        // No ping before 3 minutes, so no unanswered ping times out into fetching a new address.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(PushConstant.DEFAULT_HEART_BEAT_PERIOD));
        settle(500);
        // Still one assignment after the default heart beat period has passed.
        assertEquals(1, push.assignCount(device));
    }

    @Test
    public void networkBack_reconnects() {
        String device = startFor("13800000007");
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Saved so the mobile network can be restored after the outage.
        NetworkInfo mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        push.closeAll();
        settle(300);
        // The retry finds no network and gives up; the network's return reconnects.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(PushConstant.RETRY_DELAY));
        settle(300);
        assertFalse(push.isConnected(device));
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
        // await idles the looper, so the broadcast reaches the app's receiver and the reconnect
        // can be seen.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        await(() -> push.isConnected(device));
    }

    @Test
    public void stopWhileAddressOrCloseIsOnTheWay_staysStopped() {
        // Stopped while the push address it asked for is on the way.
        ((JsPush) shadowOf(webView).getJavascriptInterface("jsPush")).startPush("13800000008");
        // Built as in startFor but idled only once, so the stop comes before the assigned address
        // is used.
        service = Robolectric.buildService(ServiceParent.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        idle();
        service.withIntent(new Intent(PushConstants.ACTION_STOP_PUSH)).startCommand(0, 2);
        settle(500);
        String device = UtilDeviceUuid.getDeviceUUID() + "13800000008";
        // The address was assigned once, yet no connection was made.
        assertEquals(1, push.assignCount(device));
        assertFalse(push.isConnected(device));

        // Stopped while the close of its connection waits to be handled.
        service.destroy();
        // A fresh service for the same account, so device still names it.
        startFor("13800000008");
        push.closeAll();
        // Waits up to 100 rounds of 20 ms for the close to be posted to the main looper without
        // running it, so the stop is handled before the close.
        for (int i = 0; i < 100 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
            sleep(20);
        }
        service.withIntent(new Intent(PushConstants.ACTION_STOP_PUSH)).startCommand(0, 2);
        settle(300);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(PushConstant.RETRY_DELAY));
        settle(500);
        // Stopped while the close was pending, it does not reconnect after the retry delay.
        assertFalse(push.isConnected(device));
    }
}
