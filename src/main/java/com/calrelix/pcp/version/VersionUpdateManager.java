/*
 * Checks a server for a newer build of this app, asks the user whether to update, downloads the
 * package in the background through the system DownloadManager, and starts the installer once the
 * file's package name and signature match. A worker thread fetches the latest-version JSON and
 * posts it to a Handler. The Handler records the server version, download URL and file name, and
 * calls the registered callback when the server is ahead. The UI then calls
 * hasNewVesionNeedConfirmWithUser and showUpdateConfirmDialog, and the background-download button
 * runs checkAndDownloadNewClient. The download id and its server version persist in
 * SharedPreferences, so a download from an earlier process can be reused, restarted or installed,
 * and a broadcast receiver installs when the tracked download finishes.
 */
package com.calrelix.pcp.version;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.elvazo.pcp.parent.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;

/**
 * 版本升级机制.
 * 负责访问sever获取客户端最新版本并在必要时提示升级, 以及后台下载升级.
 */
public class VersionUpdateManager implements DialogInterface.OnClickListener{
    private static final String TAG = "VersionUpdateManager";

    /**
     * Used only to build an intent in sendClientUpdateNotify, together with the two extra keys
     * below.
     */
    private static final String ACTION_UPDATE_CLIENT = "pcp.action.update_client";
    private static final String EXTRA_VERSION_CODE = "extra:version_code";
    private static final String EXTRA_APP_FILE_UUID = "extra:app_uuid";

    private static VersionUpdateManager sVersionManager;

    /**
     * The file uuid returned by the version check is appended directly to this URL to form the
     * package download address.
     */
    private static final String DOWNLOAD_BASE_URL = "https://downloads.example/resources/api/v1/download/guest?uuid=";
    /**
     * Built once when the class loads; the package name and CLIENT_OS_VERSION fill the two %s
     * slots as the packageName and os query parameters.
     */
    private static final String FMT_CHECK_VERSION_URL = VersionUpdateUtil.getServerUrl()+ "/pcp-ops/v1/clientApps/latest_version?packageName=%s&os=%s";

    private static final String SP_NAME = "ver_up";
    /**
     * Persisted DownloadManager id of the update being downloaded, read back by
     * checkAndDownloadNewClient to resume or replace it.
     */
    private static final String KEY_DOWNLOADING_ID = "downloading_id";
    /**
     * Server version that the persisted download belongs to; a mismatch with the current server
     * version forces a fresh download.
     */
    private static final String KEY_SERVER_VERSION = "server_ver";
    /**
     * Set to -1 when a new check starts, so hasNewVesionNeedConfirmWithUser reports nothing while
     * a check is in flight.
     */
    private int mServerVersionCode;
    private int mLocalVersionCode;

    /**
     * Blocks a second check thread while one is running; cleared only when the Handler receives a
     * result message.
     */
    private boolean mIsChecking;

    private static final int CLIENT_OS_VERSION = 51201;

    private static final int MSG_RETURN_VERSION_RESULT = 1000;

    private static final int THREAD_SLEEP_INTERVAL = 15000;
    /**
     * 86,400,000 ms, which still fits in int before widening to long.
     */
    private static final long CHECK_NEW_VERSION_INTERVAL = 24 * 3600 * 1000; // 检查最新版本的间隔(24hours)

    // 用户是否已对升级对话框做出选择
    private boolean mUserChoosed;

    private Context mContext;
    private String mPackageName;
    private DownloadManager mDownloadManager;
    private DownloadNotificationReceiver mReceiver;

    private CheckVersionThread mCheckVersionThread;
    private AlertDialog mAlertDialog;

    private NewVesionCallback mVersionCallback;
    /** 下载的app文件url */
    private String mAppUpdateDownloadUrl;

    /** 下载的文件保存在Env.Download下的path */
    private String mDownloadDestFilePath;

    /**
     * -1 means no download is tracked; the receiver ignores every broadcast until this holds a
     * real id.
     */
    private long mDownloadingId = -1;
    private SharedPreferences mSharedPreferences;
    /**
     * elapsedRealtime of the last non-null check result; -1 means no result yet, so a check may
     * run at once.
     */
    private long mCheckNewAppVersionTime = -1;

    /** 返回检测到的最新版本信息 */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_RETURN_VERSION_RESULT: {
                    mIsChecking = false;
                    CheckVersionResult bean = (CheckVersionResult) msg.obj;
                    // A null result still clears mIsChecking but leaves the check time unchanged,
                    // so the next call may check again immediately.
                    if (bean != null) {
                        mServerVersionCode = bean.getLatestVersion();
                        mLocalVersionCode = getLocalVersionCode();
                        mAppUpdateDownloadUrl = DOWNLOAD_BASE_URL
                                + bean.getFileUuid();
                        // Relative to the public Downloads directory; for example, uuid "abc" is
                        // saved as "abc.apk".
                        mDownloadDestFilePath = bean.getFileUuid() + ".apk";

                        Log.i(TAG, "checkPcpClientAppNewVersion result["
                                + "local:" + mLocalVersionCode + ","
                                + "server:" + mServerVersionCode + "]");
                        mCheckNewAppVersionTime = SystemClock.elapsedRealtime();
                        // Only a strictly newer server version resets the user's earlier choice
                        // and notifies the callback; an equal or older one changes nothing else.
                        if (mServerVersionCode > mLocalVersionCode) {
                            mUserChoosed = false;
                            if (mVersionCallback != null) {
                                mVersionCallback.onNewVersion();
                            }
                        }
                    }
                    break;
                }
            }

        }
    };

    /**
     * Not synchronized; the Context from the first call is kept for the instance's lifetime, and
     * later arguments are ignored.
     */
    public static VersionUpdateManager getInstance(Context c) {

       if (sVersionManager == null) {
            sVersionManager = new VersionUpdateManager(c);
       }
        return sVersionManager;
    }

    private VersionUpdateManager(Context c) {
        mContext = c;
        mPackageName = c.getPackageName();
        mDownloadManager = (DownloadManager) c.getSystemService(Context.DOWNLOAD_SERVICE);
        mSharedPreferences = c.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);

        mReceiver = new DownloadNotificationReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        filter.addAction(DownloadManager.ACTION_NOTIFICATION_CLICKED);
        // Registered immediately, so download broadcasts are observed for as long as the instance
        // lives, until release.
        c.registerReceiver(mReceiver, filter);

        mLocalVersionCode = getLocalVersionCode();
    }

    /** 返回本机app version-code, 获取失败时返回0. */
    private int getLocalVersionCode() {
        int resultCode = 0;
        PackageInfo packageInfo = null;
        try {
            packageInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
            resultCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            resultCode = 0;
        }

        return resultCode;
    }

    private void sendClientUpdateNotify(CheckVersionResult bean) {
        Intent intent = new Intent(ACTION_UPDATE_CLIENT);
        intent.putExtra(EXTRA_VERSION_CODE, bean.getLatestVersion());
        intent.putExtra(EXTRA_APP_FILE_UUID, bean.getFileUuid());
    }

    /**
     * Stops any pending retry sleep in the check thread and unregisters the download receiver; the
     * receiver can only be unregistered once.
     */
    public void release() {
        if (mCheckVersionThread != null) {
            mCheckVersionThread.interrupt();
        }

        mContext.unregisterReceiver(mReceiver);
    }


    /**
     * Starts an asynchronous check only if none is running and no result arrived in the last 24
     * hours; otherwise it does nothing.
     */
    public void checkPcpClientAppNewVersion() {
        if (canCheckPcpNewClient()) {
            mIsChecking = true;
            mServerVersionCode = -1;
            mUserChoosed = false;
            mCheckVersionThread = new CheckVersionThread(
                    String.format(FMT_CHECK_VERSION_URL, mPackageName,
                            CLIENT_OS_VERSION));
            mCheckVersionThread.start();
        }
    }

    public boolean hasNewVesionNeedConfirmWithUser() {
        /**
         * 先触发版本检查并关闭已显示的对话框,
         * 再确认当前有没有需要升级, 避免重复弹出对话框
         */
        checkPcpClientAppNewVersion();
        // The check just started is asynchronous, so the value returned reflects the previous
        // result, or false if a check is now running.
        dimissConfirm();
        return mServerVersionCode != -1 && mServerVersionCode > mLocalVersionCode && !mUserChoosed;
    }

    public void showUpdateConfirmDialog(Context context) {
        dimissConfirm();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View v = LayoutInflater.from(context).inflate(R.layout.update_view_layout, null, false);
        builder.setView(v);
        // Positive ("later") and negative ("download in background") buttons both go to onClick on
        // this instance.
        builder.setPositiveButton(R.string.string_say_later, this);
        builder.setNegativeButton(R.string.string_download_backend, this);
        // 标记是不能cancel的话, 则用户不选择不能下一步!!
        builder.setCancelable(false);
        mAlertDialog = builder.create();
        mAlertDialog.show();
    }

    /**
     * Dismissal errors are swallowed so that refreshing the dialog never throws to the caller.
     */
    private void dimissConfirm() {
        if (mAlertDialog != null && mAlertDialog.isShowing()) {
            try {
                mAlertDialog.dismiss();
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        // Either button marks the offer as answered, so hasNewVesionNeedConfirmWithUser stays
        // false until a later result reports a newer version.
        mUserChoosed = true;
        if (which == DialogInterface.BUTTON_NEGATIVE) {
            checkAndDownloadNewClient();
        }
    }

    private boolean canCheckPcpNewClient() {
        // Example: with the last result at elapsed 1,000,000 ms, the next check is allowed only
        // after 87,400,000 ms.
        return (!mIsChecking) && (mCheckNewAppVersionTime == -1 ||  SystemClock.elapsedRealtime() - mCheckNewAppVersionTime > CHECK_NEW_VERSION_INTERVAL);
    }

    private class CheckVersionThread extends Thread {
        private String mUrl;
        static final int DEFAULT_CONNECT_TIMEOUT = 10000;
        static final int DEFAULT_READ_TIMEOUT = 30000;

        CheckVersionThread(String url) {
            mUrl = url;
        }

        @Override
        public void run() {
            setName("check_ver");
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
            HttpURLConnection connection = null;
            // 为true时表示需要等待后重试
            boolean needRetry = true;
            CheckVersionResult result = null;
            // The loop retries only after IOException, waiting 15 s between attempts; a non-200
            // code, a parsed body or a JSON syntax error ends it.
            do {
                try {
                    URL url = new URL(mUrl);
                    connection = (HttpURLConnection) url.openConnection();
                    connection.setConnectTimeout(DEFAULT_CONNECT_TIMEOUT);
                    connection.setReadTimeout(DEFAULT_READ_TIMEOUT);
                    connection.setRequestMethod("GET");
                    connection.setDoInput(true);
                    connection.setDoOutput(false);

                    Log.i(TAG, "check update:" + mUrl);
                    connection.connect();

                    int code = connection.getResponseCode();
                    Log.i(TAG, "check response code:" + code);

                    if (code == HttpURLConnection.HTTP_OK) {
                        BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()),
                                4 * 1024 /** size */ );
                        Gson g = new Gson();
                        try {
                            result = g.fromJson(reader, CheckVersionResult.class);
                            // Set before toString, so an exception thrown while logging still
                            // posts whatever was parsed.
                            needRetry = false;
                            Log.i(TAG, "check update json result:" + result.toString());
                        } catch (Exception e) {
                            // JSON语法错误时不再重试
                            if (e instanceof JsonSyntaxException) {
                                needRetry = false;
                            }
                            e.printStackTrace();
                        }
                        reader.close();
                    } else {
                        // 只做一次
                        needRetry = false;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }

                if (!needRetry) {
                    // The result may be null (for example after a non-200 code); the Handler
                    // treats null as "no information".
                    mHandler.obtainMessage(MSG_RETURN_VERSION_RESULT, result)
                            .sendToTarget();
                } else {
                    try {
                        Log.w(TAG, "network error, sleep some times and back");
                        // An interrupt here, such as from release, ends the loop without posting
                        // any message.
                        Thread.sleep(THREAD_SLEEP_INTERVAL);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        needRetry = false;
                    }
                }
            } while (needRetry);
        }
    }

    /** 发现新版本时的通知回调 */
    interface NewVesionCallback {
        void onNewVersion();
    }

    /**
     * Only one callback is held; registering again replaces the previous one.
     */
    void registerNewVersionCallback(NewVesionCallback callback) {
        mVersionCallback = callback;
    }

    void unregisterNewVersionCallback() {
        mVersionCallback = null;
    }

    /**
     * Decides between starting a new download, restarting a stale one, installing a finished one,
     * or leaving a running one alone.
     */
    void checkAndDownloadNewClient() {
        // 从sp文件restore本次下载file-id
         mDownloadingId = getDownloadingId();
        // 没有下载记录时直接开始下载
        if (mDownloadingId == -1) {
            sendNewDownloadRequest(mAppUpdateDownloadUrl, mDownloadDestFilePath);
        } else { // 上次的download任务需要被确认
            Result result = queryDownloadFromDB(mDownloadingId);
            // A task with no row or no local file name yet goes to the final else branch and is
            // removed and re-enqueued.
            if (result != null && !TextUtils.isEmpty(result.path)) {
                File dfile = new File(result.path);
                /**
                 * mServerVersion    本次得到的服务器最新版本号(可能和本地不等)
                 * mLocalVersionCode 当前系统-真实本地版本号
                 * local-sp-sv       上一次下载记录对应的服务器版本号
                 */
                // 如果下载已完成但安装包已不存在, remove-任务, 重新下载
                // 但是如果任务本身已经失败了，需要重新来一遍
                int lsv = mSharedPreferences.getInt(KEY_SERVER_VERSION, -1);
                // Example: the stored version is 12 and the server now reports 13, so the old task
                // and file are dropped and a new download starts.
                if ((!dfile.exists() && result.status == DownloadManager.STATUS_SUCCESSFUL) ||
                        // 下载失败且原因未知
                        (result.status == DownloadManager.STATUS_FAILED && result.reason == DownloadManager.ERROR_UNKNOWN) ||
                        // 服务器版本已变化, 重新下载
                        (lsv != mServerVersionCode)) {
                    // 删除下载request, 删除本地存储文件(避免malloate-waste)
                    mDownloadManager.remove(mDownloadingId);
                    dfile.delete();
                    // 重新触发该次下载
                    sendNewDownloadRequest(mAppUpdateDownloadUrl, mDownloadDestFilePath);
                } else if (result.status == DownloadManager.STATUS_SUCCESSFUL) {
                    notifyDownloadFinish(result);
                }
            } else {
                // 下载任务已不存在或还没有本地文件, 删除后重新下载
                mDownloadManager.remove(mDownloadingId);
                sendNewDownloadRequest(mAppUpdateDownloadUrl, mDownloadDestFilePath);
            }
        }
    }

    private void launchInstallNewClient(File ofile) {
        // Installation is skipped, with only a log line, when the package name or the signature
        // set differs from the installed app.
        if (!isSignedAsLocalApp(ofile)) {
            Log.w(TAG, "downloaded package does not match local app signature: " + ofile);
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // Opens the system package installer on the downloaded file; NEW_TASK is needed because
        // the context may not be an Activity.
        intent.setDataAndType(Uri.fromFile(ofile), "application/vnd.android.package-archive");

        mContext.startActivity(intent);
    }

    /** 安装包的包名和签名需与本机app一致 */
    private boolean isSignedAsLocalApp(File apk) {
        PackageManager pm = mContext.getPackageManager();
        PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
        // A missing or unparsable archive, or one with no signatures or another package name,
        // fails before the installed app is queried.
        if (archive == null || archive.signatures == null || archive.signatures.length == 0
                || !mPackageName.equals(archive.packageName)) {
            return false;
        }
        try {
            PackageInfo installed = pm.getPackageInfo(mPackageName, PackageManager.GET_SIGNATURES);
            if (installed.signatures == null || installed.signatures.length == 0) {
                return false;
            }
            // Set equality ignores order and duplicates; every signer must match on both sides.
            return new HashSet<Signature>(Arrays.asList(installed.signatures))
                    .equals(new HashSet<Signature>(Arrays.asList(archive.signatures)));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Records the URL and path so a later restart reuses them, then saves the id together with the
     * current server version.
     */
    private void sendNewDownloadRequest(String url, String destFilePath) {
        mAppUpdateDownloadUrl = url;
        mDownloadDestFilePath = destFilePath;
         DownloadManager.Request request = createDownloadRequest(url, destFilePath);
            // fire download task
            long id = mDownloadManager.enqueue(request);
            saveDownloadRecord(id);
            mDownloadingId = id;
    }

    private long getDownloadingId() {
        return mSharedPreferences.getLong(KEY_DOWNLOADING_ID, -1);
    }

    private void saveDownloadRecord(long id) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putLong(KEY_DOWNLOADING_ID, id);
        editor.putInt(KEY_SERVER_VERSION, mServerVersionCode);
        // commit writes synchronously, so the record exists before this method returns.
        editor.commit();
    }

    private void removeDownloadRecord() {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.remove(KEY_DOWNLOADING_ID);
        editor.remove(KEY_SERVER_VERSION);
        editor.commit();
    }

    /**
     * Snapshot of one DownloadManager row: local file, source URI, failure or pause reason, and
     * status.
     */
    private static class Result {
        String path;
        String url;
        int reason;
        int status;
    }

    private Result queryDownloadFromDB(long id) {
        // Returns null when the id has no row; only the first row is read, and the cursor is
        // always closed.
        Cursor cursor = mDownloadManager.query(new DownloadManager.Query().setFilterById(id));
        Result result = null;
        if (cursor != null) {
            if (cursor.getCount() > 0 && cursor.moveToNext()) {
                result = new Result();
                result.status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                result.reason = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_REASON));
                result.path = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME));
                result.url = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_URI));
            }
            cursor.close();
        }

        return result;
    }

    private DownloadManager.Request createDownloadRequest(String url, String path) {
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        // Wi-Fi only with no roaming, so the download waits until Wi-Fi is available; the
        // notification stays visible during and after the download.
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI)
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .setAllowedOverRoaming(false)
                .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, path)
                .setVisibleInDownloadsUi(true)
                .setTitle(mContext.getString(R.string.update_download_title));

        return request;
    }

    /** 检查下载状态, 下载成功时启动安装 */
    private void checkDownloadState(long id) {
        Result result = queryDownloadFromDB(id);

        if (result != null) {
            // A successful row without a local file name is ignored.
            if (result.status == DownloadManager.STATUS_SUCCESSFUL && !TextUtils.isEmpty(result.path)) {
                notifyDownloadFinish(result);
            }
        }
    }

    private void notifyDownloadFinish(Result result) {
        // Clearing the record first means a later checkAndDownloadNewClient starts a fresh
        // download instead of reinstalling this one.
        removeDownloadRecord();
        // 清理下载记录后调起安装
        launchInstallNewClient(new File(result.path));
    }

    private class DownloadNotificationReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only the tracked id triggers an install; completions of other downloads are ignored.
            if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
                long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);

                if (id != -1 && id == mDownloadingId) {
                    checkDownloadState(id);
                }
            } else if (DownloadManager.ACTION_NOTIFICATION_CLICKED.equals(action)) {
                // A click may carry several ids; only the first that matches the tracked download
                // is handled.
                long[] ids = intent.getLongArrayExtra(DownloadManager.EXTRA_NOTIFICATION_CLICK_DOWNLOAD_IDS);

                if (ids != null) {
                    for (long id : ids) {
                        if (id == mDownloadingId && id != -1) {
                            checkDownloadState(id);
                            break;
                        }
                    }
                }
            }
        }
    }
}
