/*
 * Carries a DownloadManager id between the version classes; -1 means no download was queued.
 */
package com.calrelix.pcp.version;

public class InstallResult {
    /**
     * Package-private, so it is set and read only inside this package.
     */
    long mDownloadId;

}
