/*
 * Clears a child device's notification of one type by passing a Constant.NOTIFICATION_TYPE_* key
 * and the device id to PcpService.removeNotify: net maps to website requests, times to location
 * changes, status to exceptions, and app to new-app requests.
 */
package com.calrelix.pcp.parent;

public class CancelNotification {

    public void removeCheckNetNotify(String pDeviceId) {
        PcpService.removeNotify(Constant.NOTIFICATION_TYPE_WEBSITE, pDeviceId);
    }

    public void removeCheckTimesNotify(String pDeviceId) {
        PcpService.removeNotify(Constant.NOTIFICATION_TYPE_LOCATION_CHANGED, pDeviceId);
    }

    public void removeCheckStatusNotify(String pDeviceId) {
        PcpService.removeNotify(Constant.NOTIFICATION_TYPE_EXCEPTION, pDeviceId);
    }

    public void removeCheckAppNotify(String pDeviceId) {
        PcpService.removeNotify(Constant.NOTIFICATION_TYPE_NEW_APP, pDeviceId);
    }
}
