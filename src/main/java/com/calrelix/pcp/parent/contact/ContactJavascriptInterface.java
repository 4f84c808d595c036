/*
 * Exposes openContact to JavaScript in a WebView. It opens ContactListActivity and passes the
 * given JSON of preselected contacts as the "phones" extra.
 */
package com.calrelix.pcp.parent.contact;

import android.content.Context;
import android.content.Intent;
import android.webkit.JavascriptInterface;

public class ContactJavascriptInterface {
    Context mContext;

    public ContactJavascriptInterface(Context c) {
        mContext = c;
    }

    @JavascriptInterface
    public void openContact(String contacts) {
        Intent intent = new Intent(mContext,ContactListActivity.class);
        intent.putExtra("phones", contacts);
        mContext.startActivity(intent);
        
    }
}
