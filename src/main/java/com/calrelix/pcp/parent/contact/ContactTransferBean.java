/*
 * Gson-mapped record of one contact, passed as JSON between screens.
 */
package com.calrelix.pcp.parent.contact;

public class ContactTransferBean {
    public String name;
    public String phoneNumber1;
    public String isSelected;
}
