/*
 * Runs MainActivity under Robolectric while StubServer's update part offers releases. Tests find
 * the update dialogs by their updateMessage text and follow the download id saved as
 * "downloading_id" in the "ver_up" preferences. setUp provides mounted external storage, a
 * downloads provider package and a signature on this app, and clears FileProvider's static cache
 * and the VersionUpdateManager2 singleton. A typical test offers a version, starts the activity or
 * calls the page's "version" bridge, and presses the dialog's negative button to download.
 * finishDownload then writes the file and sends the completion broadcast.
 */
package com.calrelix.pcp.version;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.elvazo.pcp.parent.R;
import com.elvazo.pcp.parent.czsh_h5_parent.MainActivity;
import com.elvazo.pcp.parent.czsh_h5_parent.jstoandroid.VersionInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;
import stubserver.UpdateStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The update flow that MainActivity runs through its base VersionActivity and the page's
 * "version" bridge, against the stub server's update part.
 */
@RunWith(RobolectricTestRunner.class)
public class VersionUpdateTest {
    /**
     * Offers of APP_VERSION + 1 or more are newer than the app. APP_VERSION itself, as tearDown
     * offers it, is the not-newer case.
     */
    private static final int APP_VERSION = 10008;

    private Application app;
    private UpdateStub updates;
    private DownloadManager downloads;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // start() returns the server whose updates part each test drives. freshManager then drops
        // any manager an earlier test left behind.
        updates = StubServer.start().updates;
        freshManager();
        // A phone with a writable SD card, the system downloads provider enabled, and this app signed.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        // FileProvider keeps its roots in a static cache, which would hold an earlier test's directories.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
        PackageInfo provider = new PackageInfo();
        provider.packageName = "com.android.providers.downloads";
        provider.applicationInfo = new ApplicationInfo();
        provider.applicationInfo.packageName = provider.packageName;
        shadowOf(app.getPackageManager()).installPackage(provider);
        // This app's signatures. The "same" archive in the install test copies them, and
        // otherApp's signature differs from them.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[] {new Signature("3082010a0282010100c0ffee")};
        // Robolectric's DownloadManager, whose shadow the tests query for recorded requests.
        downloads = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
    }

    @After
    public void tearDown() throws Exception {
        // Brings the server back up, re-offers the current version and clears the singleton, so no
        // test's offer or manager reaches the next test.
        updates.down = false;
        updates.offer(APP_VERSION, "当前版本", false);
        freshManager();
    }

    @Test
    public void resumeOffersNewerVersionAndDownloadEnqueuesServerFile() throws Exception {
        // A release one version above the app's and not forced, so the confirm dialog keeps its
        // later button.
        updates.offer(APP_VERSION + 1, "新增消息中心", false);
        Robolectric.buildActivity(MainActivity.class).setup();

        // The check runs on resume, which setup() reaches.
        AlertDialog confirm = awaitDialog(R.string.update_confirm_dialog_message);
        assertEquals("新增消息中心", ((TextView) confirm.findViewById(R.id.updateDescrition)).getText().toString());
        // The positive button is "later" and is hidden for a forced update; the negative button
        // downloads.
        assertEquals(View.VISIBLE, confirm.getButton(AlertDialog.BUTTON_POSITIVE).getVisibility());
        long id = download(confirm);

        // The request points at the portal's guest download for the uuid of the server's latest
        // file.
        assertEquals(Uri.parse("https://portal.example/resources/api/v1/download/guest?uuid=" + updates.latestFileUuid()),
                shadowOf(shadowOf(downloads).getRequest(id)).getUri());
        // The confirm dialog closes once download is chosen.
        assertFalse(confirm.isShowing());
    }

    @Test
    public void versionNotNewerShowsNoDialog() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        // Waits for the resume check to end, then idles further so that any dialog posted
        // afterwards would already show before the two null checks.
        await(() -> !manager().ischeckNewVersionNow());
        idleABit();
        assertNull(shownDialog(R.string.update_confirm_dialog_message));
        assertNull(shownDialog(R.string.update_confirm_dialog_error_message));
    }

    @Test
    public void forcedUpdateHasNoLaterButtonAndWaitsForTheDownload() throws Exception {
        updates.offer(APP_VERSION + 1, "必须升级", true);
        Robolectric.buildActivity(MainActivity.class).setup();

        AlertDialog confirm = awaitDialog(R.string.update_confirm_dialog_message);
        assertEquals(View.GONE, confirm.getButton(AlertDialog.BUTTON_POSITIVE).getVisibility());
        assertFalse(shadowOf(confirm).isCancelable());
        long id = download(confirm);
        // Choosing download on a forced update leads to a waiting dialog that stays until the
        // download completes.
        AlertDialog waiting = awaitDialog(R.string.update_waiting_message);

        // Completion closes the waiting dialog, even for an archive that belongs to another
        // package.
        finishDownload(id, otherApp());
        assertFalse(waiting.isShowing());
    }

    @Test
    public void serverFailureShowsNetErrorOnPageCheckAndRetryChecksAgain() throws Exception {
        // The server is down from the first check on, so the resume check fails.
        updates.down = true;
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The check on resume fails quietly.
        await(() -> !manager().ischeckNewVersionNow());
        idleABit();
        assertNull(shownDialog(R.string.update_confirm_dialog_error_message));

        VersionInfo bridge = (VersionInfo) shadowOf((WebView) activity.findViewById(R.id.wvMain))
                .getJavascriptInterface("version");
        // A check the page asks for reports the failure with the error dialog, unlike the resume
        // check.
        bridge.checkUpdate();
        AlertDialog error = awaitDialog(R.string.update_confirm_dialog_error_message);

        updates.down = false;
        updates.offer(APP_VERSION + 1, "恢复后的新版本", false);
        // The error dialog's negative button retries. With the server back and a newer release
        // offered, the retry shows the confirm dialog with the new notes.
        error.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        AlertDialog confirm = awaitDialog(R.string.update_confirm_dialog_message);
        assertEquals("恢复后的新版本", ((TextView) confirm.findViewById(R.id.updateDescrition)).getText().toString());
    }

    @Test
    public void eachPlatformDownloadsFromItsServerWhenTheArrayNamesIt() throws Exception {
        // The static keys are set from the server's values. Each pass then leaves one platform in
        // the update array, so the download comes from that platform alone.
        VersionUpdateUtil.setFirToken(updates.firToken);
        VersionUpdateUtil.setPgyerApiKey(updates.pgyerApiKey);
        VersionUpdateUtil.setPgyerUKey(updates.pgyerUKey);
        int[] platforms = {VersionConstants.PLATEFORM_FIR, VersionConstants.PLATEFORM_PGY,
                VersionConstants.PLATEFORM_QINIU};
        String[] urls = {"https://fir.im/api/v2/app/install/" + updates.firAppId,
                "https://www.pgyer.com/apiv1/app/install?aKey=" + updates.pgyerAppKey + "&_api_key=" + updates.pgyerApiKey,
                "https://downloads.example/parent-client.apk"};
        for (int i = 0; i < platforms.length; i++) {
            VersionUpdateUtil.setUpdateArray(new int[] {platforms[i]});
            // Each pass offers a higher version, 10009, 10010 and then 10011, and starts the app
            // again through downloadUrlOfNewRelease.
            assertEquals(urls[i], downloadUrlOfNewRelease(APP_VERSION + 1 + i));
        }
    }

    @Test
    public void failedPlatformFallsBackToTheNextAndNetErrorWhenAllFail() throws Exception {
        // No fir.im token and no pgyer keys: both platforms fail, the MDM's file is taken.
        VersionUpdateUtil.setUpdateArray(new int[] {VersionConstants.PLATEFORM_FIR,
                VersionConstants.PLATEFORM_PGY, VersionConstants.PLATEFORM_MAINTENENCE});
        // Both earlier platforms fail, and the maintenance platform gives the portal download for
        // the latest file uuid.
        String url = downloadUrlOfNewRelease(APP_VERSION + 1);
        assertEquals("https://portal.example/resources/api/v1/download/guest?uuid=" + updates.latestFileUuid(), url);

        // When no platform in the array can succeed, choosing download ends in the error dialog. A
        // fresh manager and activity see a new offer at APP_VERSION + 2, above the one offered
        // first.
        VersionUpdateUtil.setUpdateArray(new int[] {VersionConstants.PLATEFORM_FIR, VersionConstants.PLATEFORM_PGY});
        freshManager();
        updates.offer(APP_VERSION + 2, "", false);
        Robolectric.buildActivity(MainActivity.class).setup();
        awaitDialog(R.string.update_confirm_dialog_message).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        awaitDialog(R.string.update_confirm_dialog_error_message);
    }

    @Test
    public void laterIsRememberedForTwentyFourHours() throws Exception {
        updates.offer(APP_VERSION + 1, "第一版", false);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        AlertDialog confirm = awaitDialog(R.string.update_confirm_dialog_message);
        // Chooses later, which the manager then honours for 24 hours.
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleABit();

        updates.offer(APP_VERSION + 2, "第二版", false);
        // After 23 hours of looper time, a resume starts no check and shows no dialog, even though
        // a newer release is offered.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(23));
        controller.pause().resume();
        idleABit();
        assertFalse(manager().ischeckNewVersionNow());
        assertNull(shownDialog(R.string.update_confirm_dialog_message));

        // One more hour and a second brings the total to 24 hours and 1 second, past the limit. So
        // the next resume checks again and shows the second release's notes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(1).plusSeconds(1));
        controller.pause().resume();
        await(() -> {
            AlertDialog dialog = shownDialog(R.string.update_confirm_dialog_message);
            return dialog != null && "第二版".contentEquals(((TextView) dialog.findViewById(R.id.updateDescrition)).getText());
        });
    }

    @Test
    public void finishedDownloadIsInstalledOnlyWhenPackageAndSignerMatch() throws Exception {
        updates.offer(APP_VERSION + 1, "新版本", false);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        VersionInfo bridge = (VersionInfo) shadowOf((WebView) activity.findViewById(R.id.wvMain))
                .getJavascriptInterface("version");
        // Three archives: otherPackage has another name but this app's signatures, and otherSigner
        // has this app's name but otherApp's signature. same has both of this app's, and it is the
        // only one expected to be installed.
        PackageInfo otherPackage = otherApp();
        otherPackage.signatures = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
        PackageInfo otherSigner = otherApp();
        otherSigner.packageName = app.getPackageName();
        PackageInfo same = otherApp();
        same.packageName = app.getPackageName();
        same.signatures = otherPackage.signatures;

        for (PackageInfo archive : new PackageInfo[] {otherPackage, otherSigner, same}) {
            // The first pass uses the dialog from the resume check. Later passes ask for one
            // through the bridge when none is showing.
            AlertDialog confirm = shownDialog(R.string.update_confirm_dialog_message);
            if (confirm == null) {
                bridge.checkUpdate();
                confirm = awaitDialog(R.string.update_confirm_dialog_message);
            }
            long id = download(confirm);
            File apk = finishDownload(id, archive);

            Intent install = shadowOf(app).getNextStartedActivity();
            // An accepted archive opens the installer with an ACTION_VIEW of the APK MIME type on
            // a content URI. The file behind that URI is the 4 bytes finishDownload wrote.
            if (archive == same) {
                assertNotNull(install);
                assertEquals(Intent.ACTION_VIEW, install.getAction());
                assertEquals("application/vnd.android.package-archive", install.getType());
                assertEquals("content", install.getData().getScheme());
                assertEquals(4, app.getContentResolver().openFileDescriptor(install.getData(), "r").getStatSize());
            } else {
                // A rejected archive starts nothing, and its file, its download request and its
                // saved id are all removed.
                assertNull(install);
                assertFalse(apk.exists());
                assertNull(shadowOf(downloads).getRequest(id));
                assertEquals(-1, prefs().getLong("downloading_id", -1));
            }
        }
    }

    @Test
    public void confirmWhileTheSavedDownloadRunsEndsTheCheck() throws Exception {
        updates.offer(APP_VERSION + 1, "新版本", false);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        VersionInfo bridge = (VersionInfo) shadowOf((WebView) activity.findViewById(R.id.wvMain))
                .getJavascriptInterface("version");
        long id = download(awaitDialog(R.string.update_confirm_dialog_message));

        // The saved download still runs: a second confirm starts nothing, and a later check still runs.
        bridge.checkUpdate();
        awaitDialog(R.string.update_confirm_dialog_message).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idleABit();
        // The saved id still belongs to the first download, and the second download choice has
        // ended the check.
        assertEquals(id, prefs().getLong("downloading_id", -1));
        assertFalse(manager().ischeckNewVersionNow());
        bridge.checkUpdate();
        awaitDialog(R.string.update_confirm_dialog_message);
    }

    // ---- helpers

    private VersionUpdateManager2 manager() {
        return VersionUpdateManager2.getInstance(app);
    }

    /** The manager is a process singleton holding the first activity: a test starts it afresh. */
    private void freshManager() throws Exception {
        // Clears the private static field through reflection, so the next getInstance call does
        // not return the old instance.
        Field instance = VersionUpdateManager2.class.getDeclaredField("sVersionManager");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    private android.content.SharedPreferences prefs() {
        // The manager's preferences file. Every read here takes -1 to mean that no download id is
        // saved under downloading_id.
        return app.getSharedPreferences("ver_up", Context.MODE_PRIVATE);
    }

    /** Starts the app with a fresh manager, offers a release, downloads it and returns the request's URL. */
    private String downloadUrlOfNewRelease(int versionCode) throws Exception {
        freshManager();
        updates.offer(versionCode, "", false);
        Robolectric.buildActivity(MainActivity.class).setup();
        long id = download(awaitDialog(R.string.update_confirm_dialog_message));
        return shadowOf(shadowOf(downloads).getRequest(id)).getUri().toString();
    }

    /** Presses the download button and returns the id of the download the manager recorded. */
    private long download(AlertDialog confirm) throws Exception {
        // Reads the current id first, so the wait below looks for a new id rather than one left by
        // an earlier download. The wait also requires the check to have ended.
        long before = prefs().getLong("downloading_id", -1);
        confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        await(() -> prefs().getLong("downloading_id", -1) != before && !manager().ischeckNewVersionNow());
        long id = prefs().getLong("downloading_id", -1);
        // The shadow DownloadManager must hold a request under the recorded id.
        assertNotNull(shadowOf(downloads).getRequest(id));
        return id;
    }

    /** Completes the download: the file is written, it holds the given package, and the broadcast comes. */
    private File finishDownload(long id, PackageInfo archive) throws Exception {
        DownloadManager.Request request = shadowOf(downloads).getRequest(id);
        // Marks the request successful, then writes four bytes at its destination, creating the
        // parent directories first.
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        File apk = new File(shadowOf(request).getDestination().getPath());
        apk.getParentFile().mkdirs();
        java.nio.file.Files.write(apk.toPath(), new byte[] {'P', 'K', 3, 4});
        // Makes the package manager report the given PackageInfo for that path, so the install
        // check sees that archive's name and signatures.
        shadowOf(app.getPackageManager()).setPackageArchiveInfo(apk.getPath(), archive);
        while (shadowOf(app).getNextStartedActivity() != null) {
            // only what the broadcast starts counts
        }
        // The completion broadcast carries the download id. idleABit lets the receiver's work
        // finish before the caller looks at started activities.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        idleABit();
        return apk;
    }

    private static PackageInfo otherApp() {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.other";
        // A signature that differs from the one setUp gives this app.
        info.signatures = new Signature[] {new Signature("3082010a02820101009bad")};
        return info;
    }

    private AlertDialog shownDialog(int messageRes) {
        String message = app.getString(messageRes);
        // Scans every dialog Robolectric recorded as shown and skips those no longer showing. The
        // updateMessage text tells the confirm, error and waiting dialogs apart, and the first
        // match wins.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && dialog.isShowing()) {
                TextView text = dialog.findViewById(R.id.updateMessage);
                if (text != null && message.contentEquals(text.getText())) {
                    return (AlertDialog) dialog;
                }
            }
        }
        return null;
    }

    private AlertDialog awaitDialog(int messageRes) throws Exception {
        await(() -> shownDialog(messageRes) != null);
        // Looks the dialog up again instead of keeping the one seen during the wait.
        return shownDialog(messageRes);
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Uses a ten-second wall-clock deadline. The condition is tested before any idling, so one
        // already true returns at once; otherwise each round idles the main looper and then sleeps
        // 20 ms.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private static void idleABit() throws InterruptedException {
        // Ten rounds of idling plus 20 ms sleeps, about 200 ms in all, so work finishing on other
        // threads can post back and run.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
