package com.calrelix.pcp.mdm;

/**
 * The part every MDM answer carries: errorCode, 0 for success.
 */
public class ResultBean {
    private int errorCode;

    public int getErrorCode() {
        return errorCode;
    }
}
