// Stand-in for the Baidu location SDK (not served by any registry), for com.calrelix.pcp.location.PcpLocationManager.
package com.baidu.location;

public interface BDLocationListener {
    void onReceiveLocation(BDLocation location);
}
