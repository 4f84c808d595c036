package com.calrelix.pcp.parent.sms;

import android.content.Context;
import android.telephony.SmsManager;

public class Sms {

    /**
     * Sends the text to the number as one SMS.
     */
    public static void sendSms(Context context, String number, String text) {
        SmsManager.getDefault().sendTextMessage(number, null, text, null, null);
    }
}
