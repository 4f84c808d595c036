package com.elvazo.pcp.parent.czsh_h5_parent.jstoandroid;

import android.app.Activity;

import com.calrelix.pcp.parent.contact.ContactJavascriptInterface;

/**
 * The page's "contact" bridge: the older ContactJavascriptInterface's openContact opens the contact
 * picker (ContactListActivity) with the page's preselected numbers; the picker's result comes back
 * through MainActivity.onNewIntent ("selected_catact") to onContactSelected, which hands it to the
 * listener (the page's setContactInfo).
 */
public class SystemContact extends ContactJavascriptInterface {

  private ContactListener mListener;

  public SystemContact(Activity pActivity) {
    super(pActivity);
  }

  public void setListener(ContactListener pListener) {
    this.mListener = pListener;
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
