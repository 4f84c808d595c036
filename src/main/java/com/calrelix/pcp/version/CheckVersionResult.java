package com.calrelix.pcp.version;

/**
 * The latest version a platform reports: its version code, its description for the user and
 * whether the update is forced (the server's forceUpdate, 1 for forced).
 */
public class CheckVersionResult {
    private int latestVersion;
    private String description;
    private int forceUpdate;

    public int getLatestVersion() {
        return latestVersion;
    }

    public void setLatestVersion(int pLatestVersion) {
        latestVersion = pLatestVersion;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String pDescription) {
        description = pDescription;
    }

    public boolean getForceUpdate() {
        return forceUpdate == 1;
    }

    public void setForceUpdate(int pForceUpdate) {
        forceUpdate = pForceUpdate;
    }
}
