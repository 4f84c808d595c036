// Stand-in for the Alipay SDK's H5 pay result (not served by any registry); see PayTask.
package com.alipay.sdk.util;

public class H5PayResultModel {

    private final String mReturnUrl;

    public H5PayResultModel(String returnUrl) {
        mReturnUrl = returnUrl;
    }

    public String getReturnUrl() {
        return mReturnUrl;
    }
}
