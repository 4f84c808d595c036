/*
 * Passes an order form string unchanged to the static WebViewActivity.zhifubaoPay.
 */
package com.calrelix.pcp.parent.zhifubao;

import com.calrelix.pcp.parent.WebViewActivity;

public class ZhifubaoInterface {
    public ZhifubaoInterface() {
    }

    public void zhifubaoPay(String pOrderForm) {
        WebViewActivity.zhifubaoPay(pOrderForm);
    }
}
