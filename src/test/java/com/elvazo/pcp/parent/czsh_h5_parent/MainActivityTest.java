/*
 * Drives MainActivity under Robolectric to check how its page is wired: the URL it loads, the
 * JavaScript interfaces it registers, the permission dialog and request sequence, the web view
 * client's handling of favicons, SSL errors, links and back, and what each interface does. Each
 * test calls launch, which grants permissions before building the activity and then runs the main
 * looper. Results that reach the page arrive as javascript: URLs, so the checks read the web
 * view's last loaded URL through its shadow.
 */
package com.elvazo.pcp.parent.czsh_h5_parent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.elvazo.pcp.parent.czsh_h5_parent.jstoandroid.Avatar;
import com.elvazo.pcp.parent.czsh_h5_parent.jstoandroid.JSBDLocation;
import com.elvazo.pcp.parent.czsh_h5_parent.jstoandroid.JSDeviceInfo;
import com.elvazo.pcp.parent.czsh_h5_parent.jstoandroid.JsCleanCacheData;
import com.elvazo.pcp.parent.czsh_h5_parent.jstoandroid.JsPush;
import com.elvazo.pcp.parent.czsh_h5_parent.jstoandroid.JsWebsitePreView;
import com.elvazo.pcp.parent.czsh_h5_parent.service.ServiceParent;
import com.elvazo.pcp.parent.czsh_h5_parent.util.UtilDeviceUuid;
import com.elvazo.pcp.parent.czsh_h5_parent.view.WebProgressBarView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import stubserver.StubServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Collections;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The three permissions the start-up dialog covers; granting all of them means no dialog
     * appears.
     */
    private static final String[] ALL = {Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION};

    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity activity;
    private WebView webView;

    @Before  // in the test's Android environment, so the server's TLS is the host's own
    public void servers() throws IOException {
        StubServer.start();  // the version check on resume reaches it
    }

    /**
     * Granting comes before setup() so the activity's permission checks see it; setup() runs the
     * lifecycle through resume and makes the activity visible, and idle() runs what it posted.
     */
    private void launch(String... granted) {
        shadowOf(app).grantPermissions(granted);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.findViewById(R.id.wvMain);
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The shadow records what the web view was asked to do: last URL, extra headers, interfaces
     * and clients.
     */
    private ShadowWebView web() {
        return shadowOf(webView);
    }

    private WebViewClient client() {
        return web().getWebViewClient();
    }

    @Test
    public void start_loadsPortal_andAsksForMissingPermissions() {
        // Only phone state is granted, leaving storage and location missing.
        launch(Manifest.permission.READ_PHONE_STATE);
        assertEquals(BuildConfig.H5_ADDRESS, web().getLastLoadedUrl());
        for (String name : new String[] {"avatar", "contact", "version", "locations", "deviceInfo",
                "jsPush", "jsCleanCache", "jsWebPreview"}) {
            // A missing interface fails with its name as the message.
            assertNotNull(name, web().getJavascriptInterface(name));
        }

        // The dialog lists only the permissions still missing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The device-info row is hidden because phone state is granted; the other two rows show.
        assertEquals(View.GONE, dialog.findViewById(R.id.tvDeviceInfo).getVisibility());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.tvStorage).getVisibility());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.tvLocation).getVisibility());

        // Next step asks for the missing ones, one at a time, skipping the granted one.
        dialog.findViewById(R.id.tvNextStep).performClick();
        // Clicking next step closes the dialog and requests the first missing permission.
        assertFalse(dialog.isShowing());
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.PermissionsRequest req = shadow.getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, req.requestedPermissions[0]);
        // Declined once (the system would explain it next time): go on with the next one.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        // With rationale reported as true for storage, this denial leads straight to a request for
        // location, the next missing permission.
        activity.onRequestPermissionsResult(req.requestCode, req.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        req = shadow.getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, req.requestedPermissions[0]);

        // Declined for good: tip, then the app's settings screen.
        activity.onRequestPermissionsResult(req.requestCode, req.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        // The rationale flag was set only for storage, so for location it is false; that is the
        // one difference between this denial and the previous one.
        assertEquals(activity.getString(R.string.permission_denied_tip), ShadowToast.getTextOfLatestToast());
        // The looper clock moves a second ahead so a delayed start of the settings screen runs
        // before it is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent settings = shadow.getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The intent targets this app's own details page through a package: URI.
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
    }

    @Test
    public void allPermitted_noDialog_progressFadesOut() {
        launch(ALL);
        // With all three granted no dialog is ever created.
        assertNull(ShadowDialog.getLatestDialog());

        WebProgressBarView bar = activity.findViewById(R.id.webProgress);
        // The chrome client is called directly, as the web view would call it during a load.
        web().getWebChromeClient().onProgressChanged(webView, 30);
        assertEquals(View.VISIBLE, bar.getVisibility());
        web().getWebChromeClient().onProgressChanged(webView, 90);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));  // runs to 100
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));  // fades out
        // After the two idles, 2.2 s of looper time in total, the bar must be GONE.
        assertEquals(View.GONE, bar.getVisibility());
    }

    @Test
    public void webClient_favicon_ssl_referer_back() throws Exception {
        launch(ALL);
        // Upper-case FAVICON.ico is still caught, so the match ignores case; the reply is the
        // bundled asset typed as image/png.
        WebResourceResponse icon = client().shouldInterceptRequest(webView,
                "https://portal.example/FAVICON.ico");
        assertEquals("image/png", icon.getMimeType());
        try (InputStream in = icon.getData(); InputStream want = app.getAssets().open("empty_favicon.ico")) {
            // ISO-8859-1 maps each byte to one char, so comparing the strings compares the bytes
            // exactly.
            assertEquals(new String(want.readAllBytes(), "ISO-8859-1"), new String(in.readAllBytes(), "ISO-8859-1"));
        }
        // null lets the web view load any other resource itself.
        assertNull(client().shouldInterceptRequest(webView, "https://portal.example/app.js"));
        // Through the request overload a favicon is replaced only for subresources; a main-frame
        // favicon request gets null.
        assertNotNull(client().shouldInterceptRequest(webView, request("https://portal.example/favicon.ico", false)));
        assertNull(client().shouldInterceptRequest(webView, request("https://portal.example/favicon.ico", true)));

        // One-element array so the anonymous handler can record the cancel.
        final boolean[] cancelled = {false};
        // The error argument is null, so the client's handling must not read it; a call to proceed
        // fails the test.
        client().onReceivedSslError(webView, new SslErrorHandler() {
            @Override
            public void cancel() {
                cancelled[0] = true;
            }

            @Override
            public void proceed() {
                throw new AssertionError("SSL error accepted");
            }
        }, null);
        assertTrue(cancelled[0]);

        // A link on the portal's site loads in this web view with the portal address as Referer,
        // and true tells the web view it was handled.
        assertTrue(client().shouldOverrideUrlLoading(webView, "https://portal.example/child/list"));
        assertEquals("https://portal.example/child/list", web().getLastLoadedUrl());
        assertEquals(BuildConfig.H5_ADDRESS, web().getLastAdditionalHttpHeaders().get("Referer"));
        // Other sites open outside the bridged page, and it loads no plain-http content.
        assertTrue(client().shouldOverrideUrlLoading(webView, "https://www.example.com/news"));
        // The outside link becomes a started activity's data while the web view keeps its page.
        assertEquals("https://www.example.com/news", shadowOf(activity).getNextStartedActivity().getDataString());
        assertEquals("https://portal.example/child/list", web().getLastLoadedUrl());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, webView.getSettings().getMixedContentMode());

        // With history available, back steps back once in the web view and the activity stays;
        // without it, back finishes the activity.
        web().setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, web().getGoBackInvocations());
        assertFalse(activity.isFinishing());
        web().setCanGoBack(false);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    /**
     * Minimal request for the other shouldInterceptRequest overload: only the URL and the
     * main-frame flag vary, the rest are a fixed GET with no headers.
     */
    private static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() {
                return Uri.parse(url);
            }

            public boolean isForMainFrame() {
                return mainFrame;
            }

            public boolean isRedirect() {
                return false;
            }

            public boolean hasGesture() {
                return false;
            }

            public String getMethod() {
                return "GET";
            }

            public Map<String, String> getRequestHeaders() {
                return Collections.emptyMap();
            }
        };
    }

    @Test
    public void payLinks_alipayTakenOverUnpaid_weixinOpened() throws Exception {
        launch(ALL);
        String alipay = "https://mclient.alipay.com/cashier/mobilepay.htm?alipay_exterface_invoke_assign_target=x";
        // The cashier link is taken by the app: true is returned and, below, no outside activity
        // was started.
        assertTrue(client().shouldOverrideUrlLoading(webView, alipay));
        Thread.sleep(200);  // the pay result comes from another thread
        idle();
        // After the pay result is handled, the page's last URL is still the portal address.
        assertEquals(BuildConfig.H5_ADDRESS, web().getLastLoadedUrl());
        assertNull(shadowOf(activity).getNextStartedActivity());

        String weixin = "weixin://wap/pay?prepayid%3Dwx1&package=1&noncestr=2&sign=3";
        // The custom-scheme pay link opens as ACTION_VIEW with the URL unchanged, encoded query
        // included.
        assertTrue(client().shouldOverrideUrlLoading(webView, weixin));
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(weixin, open.getDataString());
        assertEquals(BuildConfig.H5_ADDRESS, web().getLastLoadedUrl());
        // checkActivities(true) makes startActivity throw ActivityNotFoundException when nothing
        // resolves; the call still returning true shows the client handles that case.
        shadowOf(app).checkActivities(true);  // no pay app installed
        assertTrue(client().shouldOverrideUrlLoading(webView, weixin));
    }

    @Test
    public void avatar_cameraAndGalleryPhotosReachThePage() {
        launch(ALL);
        Avatar avatar = (Avatar) web().getJavascriptInterface("avatar");
        ShadowActivity shadow = shadowOf(activity);

        avatar.takePhoto();
        ShadowActivity.IntentForResult camera = shadow.getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The camera is given a content URI from the app's file provider as its output.
        Uri out = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.elvazo.pcp.parent.fileprovider", out.getAuthority());
        // A cancelled result sends nothing to the page.
        shadow.receiveResult(camera.intent, Activity.RESULT_CANCELED, null);
        idle();
        assertEquals(BuildConfig.H5_ADDRESS, web().getLastLoadedUrl());
        // A successful camera result carries no data intent; the page gets the output URI handed
        // to the camera.
        shadow.receiveResult(camera.intent, Activity.RESULT_OK, null);
        idle();
        assertEquals("javascript:window.hybird.setPhoto('" + out + "')", web().getLastLoadedUrl());

        avatar.choosePhoto();
        ShadowActivity.IntentForResult pick = shadow.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals("image/*", pick.intent.getType());
        String picked = "content://media/external/images/media/7";
        // For the gallery the page gets the URI from the result's data instead.
        shadow.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse(picked)));
        idle();
        assertEquals("javascript:window.hybird.setPhoto('" + picked + "')", web().getLastLoadedUrl());
    }

    @Test
    public void locations_gpsThenNetwork_andFailure() {
        launch(ALL);
        JSBDLocation location = (JSBDLocation) web().getJavascriptInterface("locations");

        // No provider has a last known location yet, so the call ends in the toast checked below.
        location.getLocation();
        idle();
        assertEquals("定位失败，请检查GPS和网络后，重试", ShadowToast.getTextOfLatestToast());

        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Only the network provider has a fix, so its coordinates go to the page; 116.40 prints as
        // 116.4 by Java's double formatting.
        shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(116.40, 39.90));
        location.getLocation();
        idle();
        assertEquals("javascript:window.hybird.returnLocationInfo(116.4,39.9)", web().getLastLoadedUrl());

        // Once GPS also has a fix its coordinates are sent, though the network fix is still set.
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(121.47, 31.23));
        location.getLocation();
        idle();
        assertEquals("javascript:window.hybird.returnLocationInfo(121.47,31.23)", web().getLastLoadedUrl());
    }

    /**
     * Only longitude and latitude matter; the provider name is not checked.
     */
    private static Location fix(double lng, double lat) {
        Location l = new Location("test");
        l.setLongitude(lng);
        l.setLatitude(lat);
        return l;
    }

    @Test
    public void deviceInfo_givesTheDeviceUuid() throws Exception {
        launch(ALL);
        JSDeviceInfo info = (JSDeviceInfo) web().getJavascriptInterface("deviceInfo");
        String uuid = info.getDeviceUuid();
        // The id is 32 lowercase hex characters and the same on a second call.
        assertTrue(uuid, uuid.matches("[0-9a-f]{32}"));
        assertEquals(uuid, info.getDeviceUuid());

        // None saved yet and no phone-state permission: the id comes from the other sources.
        Field saved = UtilDeviceUuid.class.getDeclaredField("mUuid");
        saved.setAccessible(true);
        // A null target works because mUuid is static; the cached id is gone, so the next call
        // must build one.
        saved.set(null, null);
        PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit();
        // The external copy is removed and phone-state reads are refused, so none of the earlier
        // sources can supply the id.
        new File(Environment.getExternalStorageDirectory(), "calrelix/INSTALLATION").delete();
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setReadPhoneStatePermission(false);
        assertTrue(info.getDeviceUuid().matches("[0-9a-f]{32}"));
    }

    @Test
    public void jsPush_startsAndStopsThePushService() {
        launch(ALL);
        JsPush push = (JsPush) web().getJavascriptInterface("jsPush");
        push.startPush("13800000000");
        // getNextStartedService pops the recorded intent; the service itself does not run here.
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(ServiceParent.class.getName(), start.getComponent().getClassName());
        assertEquals(PushConstants.ACTION_START_PUSH, start.getAction());
        assertEquals("13800000000", start.getStringExtra(PushConstants.ACCOUNT));

        push.stopPush();
        Intent stop = shadowOf(app).getNextStartedService();
        assertEquals(ServiceParent.class.getName(), stop.getComponent().getClassName());
        assertEquals(PushConstants.ACTION_STOP_PUSH, stop.getAction());
    }

    @Test
    public void jsCleanCache_reloadsThePortal() {
        launch(ALL);
        // Moving away first makes the reload back to the portal address visible in the last loaded
        // URL.
        client().shouldOverrideUrlLoading(webView, "https://portal.example/settings");
        ((JsCleanCacheData) web().getJavascriptInterface("jsCleanCache")).cleanCache();
        idle();
        assertEquals(BuildConfig.H5_ADDRESS, web().getLastLoadedUrl());
        assertTrue(web().wasClearHistoryCalled());
        assertEquals(activity.getString(R.string.clean_cache_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void jsWebPreview_opensTheSite() {
        launch(ALL);
        ((JsWebsitePreView) web().getJavascriptInterface("jsWebPreview")).preview("https://www.example.com/a");
        // The preview URL opens outside the app as ACTION_VIEW.
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("https://www.example.com/a", open.getDataString());
    }
}
