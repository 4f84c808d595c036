package com.elvazo.pcp.parent.czsh_h5_parent.jstoandroid;

import android.app.Activity;
import android.content.Intent;
import android.webkit.JavascriptInterface;

import com.calrelix.pcp.parent.contact.ContactListActivity;

/**
 * The page's "contact" bridge: opens the contact picker (ContactListActivity) with the page's
 * preselected numbers; the picker's result comes back through MainActivity.onNewIntent
 * ("selected_catact") to onContactSelected, which hands it to the listener (the page's
 * setContactInfo).
 */
public class SystemContact {

  private Activity mActivity;
  private ContactListener mListener;

  public SystemContact(Activity pActivity) {
    this.mActivity = pActivity;
  }

  public void setListener(ContactListener pListener) {
    this.mListener = pListener;
  }

  /**
   * @param pContacts JSON array of {name, phoneNumber1, isSelected}: the numbers to show checked
   */
  @JavascriptInterface
  public void openContact(String pContacts) {
    Intent intent = new Intent(mActivity, ContactListActivity.class);
    intent.putExtra("phones", pContacts);
    mActivity.startActivity(intent);
  }

  /**
   * @param pContactInfo JSON array of the checked contacts, or "" when none is checked
   */
  public void onContactSelected(String pContactInfo) {
    if (mListener != null) {
      mListener.onContactQuery(pContactInfo);
    }
  }

  public interface ContactListener {

    void onContactQuery(String pContactInfo);
  }
}
