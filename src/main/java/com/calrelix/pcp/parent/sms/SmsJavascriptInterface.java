/*
 * Lets JavaScript in a WebView ask the app to send an SMS by passing one newline-separated string.
 */
package com.calrelix.pcp.parent.sms;

import android.content.Context;
import android.webkit.JavascriptInterface;

public class SmsJavascriptInterface {
    Context mContext;

    public SmsJavascriptInterface(Context pContext) {
        mContext = pContext;
    }

    @JavascriptInterface
    public void sendSms(String pArgs)
    {
        // The first line becomes the first argument and the second line the second. Text with no
        // newline throws ArrayIndexOutOfBoundsException, and lines after the second are ignored.
        String args[] = pArgs.split("\n");
        Sms.sendSms(mContext, args[0], args[1]);
    }
}
