/*
 * Builds and queues Android DownloadManager requests for a new APK. createDownloadRequest sets up
 * the request, and sendNewDownloadRequest enqueues it and returns the id the system assigns.
 * InstallNewVersionThread passes that id on in an InstallResult.
 */
package com.calrelix.pcp.version;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import com.elvazo.pcp.parent.R;

public class DownloadNewVersion {

    public static DownloadManager.Request createDownloadRequest(String pDownloadUrl,
                                             String pDestFileName,
                                             Context pContext) {
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(pDownloadUrl));

        // Downloads only over Wi-Fi and never while roaming. The notification shows during the
        // download and stays after it finishes. The file is written under the given name in the
        // public Downloads directory and listed in the Downloads app.
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI)
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .setAllowedOverRoaming(false)
                .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, pDestFileName)
                .setVisibleInDownloadsUi(true)
                .setTitle(pContext.getString(R.string.update_download_title));

        return request;

    }

    public static long sendNewDownloadRequest(String pDownloadUrl,
                                  String pDestFileName,
                                  Context pContext) {
        DownloadManager.Request request = DownloadNewVersion.createDownloadRequest(pDownloadUrl, pDestFileName, pContext);

        DownloadManager downloadManager = (DownloadManager) pContext.getSystemService(Context.DOWNLOAD_SERVICE);
        // enqueue returns at once; the download runs in the system service, and the returned id
        // identifies it there.
        long downLoadId = downloadManager.enqueue(request);

        return downLoadId;
    }
}
