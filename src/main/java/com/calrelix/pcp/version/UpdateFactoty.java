/*
 * Contract for update sources, each method taking a Handler to receive results.
 */
package com.calrelix.pcp.version;

import android.os.Handler;

public interface UpdateFactoty {
    public void getAppInfo(Handler pHandler);
    public void installNewAgent(Handler pHandler);
}
