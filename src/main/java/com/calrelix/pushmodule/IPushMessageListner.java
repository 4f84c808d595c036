/*
 * Callback receiving the command text of each push addressed to this device.
 */
package com.calrelix.pushmodule;

public interface IPushMessageListner {
    void onPushMessage(String pMsg);
}
