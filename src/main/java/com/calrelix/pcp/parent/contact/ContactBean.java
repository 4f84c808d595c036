/*
 * Holds one contact. ContactQueryServices.queryDetail fills it and PinyinTool.search matches
 * against it; its accessors only store and return values. The three detail lists are created empty
 * with the bean and returned directly. They have no setters, so callers add to them in place.
 */
package com.calrelix.pcp.parent.contact;

import java.util.ArrayList;
import java.util.List;

/**
 * One contact: the list row (name, number, sort key, lookup key, letters, checked state) and the
 * fields of the detail screen. The detail lists hold "value" + ContactQueryServices.fenggefu + "type".
 */
public class ContactBean {

    /**
     * queryDetail takes this from the first data row, and takes the first phone number instead
     * when that name is empty.
     */
    private String desplayName;
    /**
     * search strips spaces and hyphens from this before matching, and a null number counts as
     * empty.
     */
    private String phoneNum;
    private String sortKey;
    /**
     * queryDetail uses this key to select every data row of the contact.
     */
    private String lookUpKey;

    /**
     * 姓名首字符
     */
    private char first_name;

    /**
     * 拼音首字母（大写）
     */
    private String first_letter;

    private boolean english_name;
    /**
     * When non-null, search matches against this text and a space placed before the display name;
     * "Smith" and "John" are searched as "Smith John".
     */
    private String english_xing;

    private boolean checked;

    private String nickname;
    private String company;
    private String memo;
    /**
     * Raw bytes from the contact's Photo row; null when queryDetail finds no photo row.
     */
    private byte[] photo;

    /**
     * Each entry joins a value, fenggefu and a label: "555-0100" with the label "Mobile" becomes
     * "555-0100#_#Mobile".
     */
    private List<String> phone_type = new ArrayList<String>();
    private List<String> address_type = new ArrayList<String>();
    /**
     * Its labels come from ContactQueryServices.WEBSITE_TYPES, or from the row's own label.
     */
    private List<String> websit_type = new ArrayList<String>();

    public String getDesplayName() {
        return desplayName;
    }

    public void setDesplayName(String desplayName) {
        this.desplayName = desplayName;
    }

    public String getPhoneNum() {
        return phoneNum;
    }

    public void setPhoneNum(String phoneNum) {
        this.phoneNum = phoneNum;
    }

    public void setSortKey(String sortKey) {
        this.sortKey = sortKey;
    }

    public String getLookUpKey() {
        return lookUpKey;
    }

    public void setLookUpKey(String lookUpKey) {
        this.lookUpKey = lookUpKey;
    }

    public char getFirst_name() {
        return first_name;
    }

    public void setFirst_name(char first_name) {
        this.first_name = first_name;
    }

    public String getFirst_letter() {
        return first_letter;
    }

    public void setFirst_letter(String first_letter) {
        this.first_letter = first_letter;
    }

    public boolean isEnglish_name() {
        return english_name;
    }

    public void setEnglish_name(boolean english_name) {
        this.english_name = english_name;
    }

    public String getEnglish_xing() {
        return english_xing;
    }

    public void setEnglish_xing(String english_xing) {
        this.english_xing = english_xing;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getCompany() {
        return company;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public String getMemo() {
        return memo;
    }

    public void setMemo(String memo) {
        this.memo = memo;
    }

    public byte[] getPhoto() {
        return photo;
    }

    public void setPhoto(byte[] photo) {
        this.photo = photo;
    }

    public List<String> getPhone_type() {
        return phone_type;
    }

    public List<String> getAddress_type() {
        return address_type;
    }

    public List<String> getWebsit_type() {
        return websit_type;
    }

    @Override
    public String toString() {
        // Leaves out the detail fields, the photo and first_name.
        return "ContactBean [desplayName=" + desplayName + ", phoneNum=" + phoneNum
                + ", sortKey=" + sortKey + ", lookUpKey=" + lookUpKey + ", first_letter="
                + first_letter + ", english_xing=" + english_xing + ", checked=" + checked + "]";
    }
}
