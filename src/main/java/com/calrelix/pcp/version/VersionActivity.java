/*
 * Base activity that connects the screen in front to VersionUpdateManager2. While resumed, it
 * registers itself as the single new-version callback and unregisters on pause. On resume, it
 * shows a pending update confirmation if prompts are enabled. Each callback opens the matching
 * manager dialog.
 */
package com.calrelix.pcp.version;

import android.os.Bundle;

import com.calrelix.pcp.parent.ActivityBase;

public class VersionActivity extends ActivityBase implements VersionUpdateManager2.NewVesionCallback {
    private VersionUpdateManager2 mVersionUpdateManager;
    private boolean mVersionPromptEnabled;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mVersionUpdateManager = VersionUpdateManager2.getInstance(this);
        // Enabled by default; a subclass can call setVersionPromptEnabled(false) after
        // super.onCreate to skip the resume prompt. The callbacks below still open dialogs
        // whatever this flag holds.
        setVersionPromptEnabled(true);
    }

    protected void setVersionPromptEnabled(boolean enabled) {
        mVersionPromptEnabled = enabled;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registers before checking for a pending version, so news that arrives after this point
        // reaches this activity.
        mVersionUpdateManager.registerNewVersionCallback(this);
        if (mVersionPromptEnabled) {
            if (mVersionUpdateManager.hasNewVesionNeedConfirmWithUser()) {
                mVersionUpdateManager.showUpdateConfirmDialog(this);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unregistering here means callbacks reach only the resumed activity.
        mVersionUpdateManager.unregisterNewVersionCallback();
    }

    @Override
    public void onNewVersion() {
        mVersionUpdateManager.showUpdateConfirmDialog(this);
    }

    @Override
    public void onNetError() {
        mVersionUpdateManager.showNetErrorDialog(this);
    }

    @Override
    public void onDownloadWaiting() {
        mVersionUpdateManager.showDownloadWaitingDialog(this);
    }
}
