package com.elvazo.pcp.parent.czsh_h5_parent.jstoandroid;

import android.app.Activity;
import android.webkit.JavascriptInterface;

import com.calrelix.pcp.version.VersionUpdateManager2;
import com.elvazo.pcp.parent.czsh_h5_parent.BuildConfig;

/**
 * The page's "version" bridge: gives the page the app's version and starts an update check. The
 * check's dialogs (new version, net error, waiting) are shown by MainActivity through its base
 * VersionActivity.
 */
public class VersionInfo {

  private Activity mActivity;

  public VersionInfo(Activity pActivity) {
    this.mActivity = pActivity;
  }

  @JavascriptInterface
  public String getVersionName() {
    return BuildConfig.VERSION_NAME;
  }

  /**
   * Bridge calls come on a background thread; the check's handlers need the main thread. A check
   * that is already running is not started twice.
   */
  @JavascriptInterface
  public void checkUpdate() {
    mActivity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        VersionUpdateManager2 manager = VersionUpdateManager2.getInstance(mActivity);
        if (!manager.ischeckNewVersionNow()) {
          manager.updateAgent(true);
        }
      }
    });
  }
}
