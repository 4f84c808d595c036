/*
 * Checks a server for a newer build of this app, asks the user, downloads the APK through the
 * system DownloadManager and opens the installer only when the APK's package and signatures match
 * the installed app. A caller polls hasNewVesionNeedConfirmWithUser, which may start updateAgent.
 * MaintenencePlatUpdate posts the server answer to mGetInfoHandler, and that handler fires the
 * registered callback so the UI can show the confirm dialog. Choosing download calls
 * installNewAgent on the current platform from VersionUpdateUtil's array. The platform returns a
 * download id through mInstallHandler. A broadcast receiver later hands the finished file to the
 * signature check and installer. mIsChecking, mIsForeupdateNow and the last-check time keep checks
 * from overlapping.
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
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elvazo.pcp.parent.R;
import com.elvazo.pcp.parent.czsh_h5_parent.provider.PhotoFileProvider;

import java.io.File;
import java.util.Arrays;

public class VersionUpdateManager2 implements android.content.DialogInterface.OnClickListener {


    private static final String TAG = "VersionUpdateManager";


    /**
     * Created on the first getInstance call and reused afterwards; only the context passed on that
     * first call is kept.
     */
    private static VersionUpdateManager2 sVersionManager;
    /**
     * Preference keys for the download id and the server version that download was started for, so
     * a pending or finished APK can be found again after a restart.
     */
    private static final String KEY_DOWNLOADING_ID = "downloading_id";
    private static final String KEY_SERVER_VERSION = "server_ver";
    private static final String SP_NAME = "ver_up";


    /**
     * server version code
     */
    private int mServerVersionCode;
    /**
     * local version code
     */
    private int mLocalVersionCode;

    /**
     * Download id known to this process; -1 until mInstallHandler receives one, and broadcasts are
     * matched only against it.
     */
    private long mDownloadingId = -1;
    private Context mContext;
    private SharedPreferences mSharedPreferences;
    private DownloadManager mDownloadManager;

    private String mAppUpdateDescription;
    private NewVesionCallback mVersionCallback;
    private DownloadNotificationReceiver mReceiver;
    /**
     * Set when either confirm-dialog button is pressed, which makes
     * hasNewVesionNeedConfirmWithUser return false until the next check resets it.
     */
    private boolean mUserChoosed;
    private boolean mIsForceUpdate;

    /**
     * True from setUpdateState until the flow ends through netError, a user choice, a received
     * download id or the install step; while true, no new check starts.
     */
    private boolean mIsChecking;
    /**
     * elapsedRealtime of the last server answer; -1 lets the next check run at once, and a forced
     * update sets it back to -1.
     */
    private long mCheckNewAppVersionTime = -1;
    /**
     * True while a forced-update download runs; blocks new checks until ACTION_DOWNLOAD_COMPLETE
     * for mDownloadingId arrives.
     */
    private boolean mIsForeupdateNow = false;
    /**
     * Position in VersionUpdateUtil.getUpdateArray() of the platform used for the download; reset
     * to 0 on each check.
     */
    private int mPlateFormArrayIndex;
    private UpdateFactoty mUpdate;
    /**
     * Whether failures reach the callback's onNetError; a silent background check leaves it false.
     */
    private boolean mIsNeedToShowNetError;
    private AlertDialog mAlertDialog;
    private AlertDialog mErrorDialog;
    private AlertDialog mWaitingDialog;

    public static VersionUpdateManager2 getInstance(Context context) {
        if (sVersionManager == null) {
            sVersionManager = new VersionUpdateManager2(context);
        }
        return sVersionManager;
    }


    /**
     * Registers the download receiver for the singleton's lifetime, until release() is called, and
     * reads the installed version code once.
     */
    private VersionUpdateManager2(Context context) {
        mContext = context;
        mSharedPreferences = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        mDownloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        mReceiver = new DownloadNotificationReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        filter.addAction(DownloadManager.ACTION_NOTIFICATION_CLICKED);
        context.registerReceiver(mReceiver, filter);
        mLocalVersionCode = getLocalVersionCode();
    }

    /**
     * Maps a platform constant to its updater; an unknown value leaves mUpdate as it was.
     */
    private void generateUpdate(int updateType) {
        switch (updateType) {
            case VersionConstants.PLATEFORM_FIR:
                mUpdate = new FirUpdate(mContext);
                break;
            case VersionConstants.PLATEFORM_PGY:
                mUpdate = new PgyerUpdate(mContext);
                break;
            case VersionConstants.PLATEFORM_MAINTENENCE:
                mUpdate = new MaintenencePlatUpdate(mContext);
                break;
            case VersionConstants.PLATEFORM_QINIU:
                mUpdate = new QiNiuUpdate(mContext);
                break;
            default:
                break;

        }
    }

    /**
     * Falls back to the next platform in the array. Example with three entries: index 0 becomes 1,
     * and 2 >= 1 so the second platform starts a download; from index 2 it becomes 3, 2 >= 3
     * fails, so netError runs unless pIsAlreadyNew is true.
     */
    private void updateFromOther(boolean pIsAlreadyNew) {
        mPlateFormArrayIndex++;
        if ((VersionUpdateUtil.getUpdateArray().length - 1) >= mPlateFormArrayIndex) {
            generateUpdate(VersionUpdateUtil.getUpdateArray()[mPlateFormArrayIndex]);
            mUpdate.installNewAgent(mInstallHandler);
        } else if(!pIsAlreadyNew){
            netError();
        }
    }

    /**
     * Returns true when a fresh download must be started. It returns false when the stored
     * download is still pending or running, or when it finished with its file present, in which
     * case installation starts here.
     */
    private boolean downloadNewClient() {
        boolean downNew = false;
        long preDownloadId = getDownloadingId();
        if (-1 == preDownloadId) {
            downNew = true;
        } else {
            //check exists
            Result result = queryDownloadFromDB(preDownloadId);
            // No DownloadManager row or no local path yet counts as nothing to reuse.
            if (result != null && !TextUtils.isEmpty(result.path)) {
                File file = new File(result.path);
                int serverVersionCode = mSharedPreferences.getInt(KEY_SERVER_VERSION, -1);
                // Restarts when a successful file was deleted, when the download failed with
                // ERROR_UNKNOWN, or when it belongs to another server version. Example: stored 12
                // while the server now reports 13 removes the old entry and file.
                if ((!file.exists() && result.status == DownloadManager.STATUS_SUCCESSFUL)
                        || (result.status == DownloadManager.STATUS_FAILED && result.reason == DownloadManager.ERROR_UNKNOWN)
                        || (serverVersionCode != mServerVersionCode)) {
                    //already download but deleted file, download try again
                    mDownloadManager.remove(preDownloadId);
                    file.delete();
                    downNew = true;
                } else if (result.status == DownloadManager.STATUS_SUCCESSFUL) {
                    notifyDownloadFinish(result);
                }
            } else {
                downNew = true;
            }
        }
        return downNew;
    }

    private long getDownloadingId() {
        return mSharedPreferences.getLong(KEY_DOWNLOADING_ID, -1);
    }

    /**
     * Closes the waiting dialog whatever the outcome; only a successful download with a known path
     * goes on to install.
     */
    private void checkDownloadState(long id) {
        Result result = queryDownloadFromDB(id);
        dismissWaitingDialog();
        if (result != null && result.status == DownloadManager.STATUS_SUCCESSFUL && !TextUtils.isEmpty(result.path)) {
            notifyDownloadFinish(result);
        }
    }

    /**
     * On a signature or package mismatch, the DownloadManager entry, the file and the stored
     * record are all removed, so the next attempt downloads again.
     */
    private void notifyDownloadFinish(Result result) {
        mIsChecking = false;
        File apkFile = new File(result.path);
        if (hasSameSignerAsInstalledApp(apkFile)) {
            launchInstallNewClient(apkFile);
        } else {
            long id = getDownloadingId();
            if (id != -1) {
                mDownloadManager.remove(id);
            }
            apkFile.delete();
            removeDownloadRecord();
        }
    }

    /**
     * True only when the APK parses, carries signatures, has this app's package name and its
     * signature array equals the installed one element by element.
     */
    private boolean hasSameSignerAsInstalledApp(File apkFile) {
        PackageManager pm = mContext.getPackageManager();
        PackageInfo archiveInfo = pm.getPackageArchiveInfo(apkFile.getPath(), PackageManager.GET_SIGNATURES);
        if (archiveInfo == null || archiveInfo.signatures == null
                || !mContext.getPackageName().equals(archiveInfo.packageName)) {
            return false;
        }
        try {
            PackageInfo localInfo = pm.getPackageInfo(mContext.getPackageName(), PackageManager.GET_SIGNATURES);
            return localInfo.signatures != null && Arrays.equals(localInfo.signatures, archiveInfo.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Stores the id together with mServerVersionCode so downloadNewClient can tell a stale APK
     * from the current one; commit writes synchronously.
     */
    private void saveDownloadRecord(long id) {
        Log.e("jdoe", "iddddd:" + id + ";;;;version:" + mServerVersionCode);
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putLong(KEY_DOWNLOADING_ID, id);
        editor.putInt(KEY_SERVER_VERSION, mServerVersionCode);
        editor.commit();
    }

    private void removeDownloadRecord() {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.remove(KEY_DOWNLOADING_ID);
        editor.remove(KEY_SERVER_VERSION);
        editor.commit();
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK is needed because mContext need not be an Activity. getUriForFile
     * throws if the file lies outside the paths configured for that provider authority.
     */
    private void launchInstallNewClient(File apkFile) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // A file:// URI may not leave an app that targets N and above; the FileProvider shares the file.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setDataAndType(FileProvider.getUriForFile(mContext, PhotoFileProvider.AUTHORITY, apkFile),
                "application/vnd.android.package-archive");
        mContext.startActivity(intent);
    }

    /**
     * Unregisters the receiver registered in the constructor.
     */
    public void release() {
        if (mReceiver != null) {
            mContext.unregisterReceiver(mReceiver);
        }
    }

    /**
     * Returns null when the cursor is null or has no row; path stays null while DownloadManager
     * has not yet assigned a local URI.
     */
    private Result queryDownloadFromDB(long id) {
        Cursor cursor = mDownloadManager.query(new DownloadManager.Query().setFilterById(id));
        Result result = null;
        if (cursor != null) {
            if (cursor.getCount() > 0 && cursor.moveToNext()) {
                result = new Result();
                result.status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                result.reason = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_REASON));
                // COLUMN_LOCAL_FILENAME throws for apps targeting N and above; the local URI holds the path.
                String localUri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                result.path = localUri == null ? null : Uri.parse(localUri).getPath();
                result.url = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_URI));
            }
            cursor.close();
        }
        return result;
    }

    /**
     * Falls back to 0 if the package lookup fails.
     */
    private int getLocalVersionCode() {
        int versionCode = 0;
        try {
            PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
            versionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    /**
     * Both actions act only on mDownloadingId, which is -1 after a process restart, so older
     * downloads are ignored until mInstallHandler sets a new id; completion also ends a
     * forced-update wait.
     */
    private class DownloadNotificationReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
                long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                if (id != -1 && id == mDownloadingId) {
                    mIsForeupdateNow = false;
                    checkDownloadState(id);
                }
            } else if (DownloadManager.ACTION_NOTIFICATION_CLICKED.equals(action)) {
                // A notification click can carry several ids; only the first one matching
                // mDownloadingId is checked.
                long[] idList = intent.getLongArrayExtra(DownloadManager.EXTRA_NOTIFICATION_CLICK_DOWNLOAD_IDS);
                if (idList != null) {
                    for (long id : idList) {
                        if (id != -1 && id == mDownloadingId) {
                            checkDownloadState(id);
                            break;
                        }
                    }
                }
            }
        }
    }

    public boolean ischeckNewVersionNow() {
        return mIsChecking;
    }

    /**
     * Starts a check from the first platform with no user choice recorded yet.
     */
    private void setUpdateState() {
        mPlateFormArrayIndex = 0;
        mIsChecking = true;
        mUserChoosed = false;
    }

    /**
     * The check started here is asynchronous, so the result reflects values stored by earlier
     * server answers. Example: local 10, stored server 11, no choice yet gives true; it also
     * closes any open confirm dialog.
     */
    public boolean hasNewVesionNeedConfirmWithUser() {
        checkPcpClientAppNewVersion();
        dimissConfirm();
        return (mServerVersionCode != -1
                && mServerVersionCode > mLocalVersionCode
                && !mUserChoosed);
    }

    private void checkPcpClientAppNewVersion() {
        if (canCheckPcpNewClient()) {
            updateAgent(false);
        }
    }

    /**
     * CHECK_NEW_VERSION_INTERVAL is 24 hours. elapsedRealtime() is unaffected by changes to the
     * wall clock.
     */
    private boolean canCheckPcpNewClient() {
        // A check runs only when none is in progress, no forced download is waiting, and either
        // none has run yet or the interval has passed since the last server answer.
        return !mIsChecking
                && !mIsForeupdateNow
                && (mCheckNewAppVersionTime == -1 || SystemClock.elapsedRealtime() - mCheckNewAppVersionTime > VersionConstants.CHECK_NEW_VERSION_INTERVAL);
    }


    /**
     * Receives the platform's InstallResult on the looper of the thread that built the singleton.
     * An id of -1 means that platform could not start a download, so the next one is tried; any
     * other id is kept and persisted.
     */
    private Handler mInstallHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == VersionConstants.MSG_RETURN_INSTALL_RESULT) {
                InstallResult result = (InstallResult) msg.obj;
                if (result.mDownloadId == -1) {
                    updateFromOther(false);
                } else {
                    mDownloadingId = 0;
                    mIsChecking = false;
                    mDownloadingId = result.mDownloadId;
                    saveDownloadRecord(mDownloadingId);
                }

            }
        }
    };


    /**
     * A null answer, or a version not newer than the installed one, goes to netError. A newer
     * version stores code, description and force flag for the dialog, and without a callback the
     * check simply ends.
     */
    private Handler mGetInfoHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            CheckVersionResult bean = (CheckVersionResult) msg.obj;
            if (bean != null) {
                int newCode = bean.getLatestVersion();
                int locaCode = getLocalVersionCode();
                mCheckNewAppVersionTime = SystemClock.elapsedRealtime();
                if (newCode > locaCode) {
                    if (mVersionCallback != null) {
                        mServerVersionCode = newCode;
                        mAppUpdateDescription = bean.getDescription();
                        mIsForceUpdate = bean.getForceUpdate();
                        // A forced update clears the timestamp so the next poll checks again
                        // without waiting for the interval.
                        if(mIsForceUpdate) {
                            mCheckNewAppVersionTime = -1;
                        }
                        mVersionCallback.onNewVersion();
                    } else {
                        mIsChecking = false;
                    }

                } else {
                    netError();
                }
            } else {
                netError();
            }
        }
    };

    /**
     * VersionUpdateUtil.setUpdateArray must already hold at least one entry. Version info always
     * comes from MaintenencePlatUpdate, while the first array entry only chooses the download
     * platform.
     */
    public void updateAgent(boolean pNeedtoShowNetError) {
        setUpdateState();
        mIsNeedToShowNetError = pNeedtoShowNetError;
        generateUpdate(VersionUpdateUtil.getUpdateArray()[0]);
        MaintenencePlatUpdate appInfo = new MaintenencePlatUpdate(mContext);
        appInfo.getAppInfo(mGetInfoHandler);
    }

    /**
     * Ends the check; the callback hears of it only when errors were requested.
     */
    private void netError() {
        mIsChecking = false;
        if (mVersionCallback != null && mIsNeedToShowNetError)
            mVersionCallback.onNetError();
    }

    /**
     * A forced update gets no "later" button, and the dialog cannot be cancelled, so the user must
     * press a button; both buttons go to onClick.
     */
    public void showUpdateConfirmDialog(Context context) {
        dimissConfirm();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        RelativeLayout rl = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.update_view_layout, null, false);
        TextView tv = (TextView) rl.findViewById(R.id.updateMessage);
        tv.setText(R.string.update_confirm_dialog_message);
        tv = (TextView) rl.findViewById(R.id.updateDescrition);
        if(mAppUpdateDescription != null) {
            tv.setText(mAppUpdateDescription);
        }
        builder.setView(rl);
        if(!mIsForceUpdate) {
            builder.setPositiveButton(R.string.string_say_later, this);
        }
        builder.setNegativeButton(R.string.string_download_backend, this);
        builder.setCancelable(false);
        mAlertDialog = builder.create();
        mAlertDialog.show();
    }

    /**
     * Retry restarts the whole check with the same error-reporting choice.
     */
    public void showNetErrorDialog(Context context) {
        dismissErrorComfirm();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        RelativeLayout rl = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.update_view_layout, null, false);
        TextView tv = (TextView) rl.findViewById(R.id.updateMessage);
        tv.setText(R.string.update_confirm_dialog_error_message);
        builder.setView(rl);
        builder.setPositiveButton(android.R.string.cancel,new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dismissErrorComfirm();
                    }
                });
        builder.setNegativeButton(R.string.string_download_backend_again, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                updateAgent(mIsNeedToShowNetError);
            }
        });
        builder.setCancelable(false);
        mErrorDialog = builder.create();
        mErrorDialog.show();
    }

    /**
     * Has no buttons and cannot be cancelled; checkDownloadState closes it when the download
     * completes or its notification is clicked.
     */
    public void showDownloadWaitingDialog(Context context) {
        dismissWaitingDialog();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        RelativeLayout rl = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.update_view_layout, null, false);
        TextView tv = (TextView) rl.findViewById(R.id.updateMessage);
        tv.setText(R.string.update_waiting_message);
        builder.setView(rl);
        builder.setCancelable(false);
        mWaitingDialog = builder.create();
        mWaitingDialog.show();
    }

    /**
     * Exceptions from dismiss are logged and swallowed, as in the two helpers below.
     */
    private void dismissErrorComfirm() {
        if (mErrorDialog != null && mErrorDialog.isShowing()) {
            try {
                mErrorDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void dimissConfirm() {
        if (mAlertDialog != null && mAlertDialog.isShowing()) {
            try {
                mAlertDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void dismissWaitingDialog() {
        if (mWaitingDialog != null && mWaitingDialog.isShowing()) {
            try {
                mWaitingDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns null unless external storage is mounted and writable; callers only test for null.
     */
    private static String getExternalStoragePath() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state) && Environment.getExternalStorageDirectory().canWrite()) {
            return Environment.getExternalStorageDirectory().getPath();
        } else {
            return null;
        }
    }

    /**
     * The negative button starts the download and the positive one defers it. Downloading needs
     * writable external storage and the system downloads package in the default or enabled state;
     * otherwise a toast is shown and the check ends.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        mUserChoosed = true;
        if (which == DialogInterface.BUTTON_NEGATIVE) {
            if (getExternalStoragePath() == null) {
                mIsChecking = false;
                Toast.makeText(mContext, R.string.no_sdcard_toast, Toast.LENGTH_SHORT).show();
            } else {
                int state = mContext.getPackageManager().getApplicationEnabledSetting("com.android.providers.downloads");
                if (state == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT
                        || state == PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
                    // False means an existing download is pending or already handed to the
                    // installer, so no new one starts.
                    if (downloadNewClient()) {
                        mIsNeedToShowNetError = true;
                        if (mIsForceUpdate) {
                            mIsForeupdateNow = true;
                            mVersionCallback.onDownloadWaiting();
                        }
                        mUpdate.installNewAgent(mInstallHandler);
                    } else {
                        mIsChecking = false;
                    }
                } else {
                    mIsChecking = false;
                    Toast.makeText(mContext, R.string.update_download_manager_disabled, Toast.LENGTH_LONG).show();
                }
            }
        } else if (which == DialogInterface.BUTTON_POSITIVE) {
            mIsChecking = false;
        }
    }

    /**
     * Holds one callback; registering again replaces the previous one.
     */
    void registerNewVersionCallback(NewVesionCallback callback) {
        mVersionCallback = callback;
    }

    void unregisterNewVersionCallback() {
        mVersionCallback = null;
    }

    /**
     * onNewVersion follows a newer server version, onNetError follows a failure when errors were
     * requested, and onDownloadWaiting follows the start of a forced download.
     */
    interface NewVesionCallback {
        void onNewVersion();

        void onNetError();

        void onDownloadWaiting();

    }

    /**
     * Values read from one DownloadManager row by queryDownloadFromDB.
     */
    private static class Result {
        int status;
        int reason;
        String path;
        String url;
    }
}
