// Stand-in for the Baidu location SDK (not served by any registry): the options PcpLocationManager sets.
// This stand-in keeps them; it hands on coordinates as Android reports them and looks up no address.
package com.baidu.location;

public class LocationClientOption {
    String mCoorType;
    int mScanSpan;
    boolean mIsNeedAddress;

    public void setCoorType(String coorType) {
        mCoorType = coorType;
    }

    public void setScanSpan(int scanSpan) {
        mScanSpan = scanSpan;
    }

    public void setIsNeedAddress(boolean isNeedAddress) {
        mIsNeedAddress = isNeedAddress;
    }
}
