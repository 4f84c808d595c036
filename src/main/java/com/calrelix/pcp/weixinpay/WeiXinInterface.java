/*
 * Passes the order form string, unchanged, to the static WebViewActivity.weixinPay method.
 */
package com.calrelix.pcp.weixinpay;

import com.calrelix.pcp.parent.WebViewActivity;

public class WeiXinInterface {


    public void weixinPay( final String orderForm) {


        WebViewActivity.weixinPay(orderForm);


    }


}
