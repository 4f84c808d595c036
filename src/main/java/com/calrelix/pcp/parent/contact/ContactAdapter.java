/*
 * Lists the phone's contacts with a checkbox on each row so the parent can pick some. The
 * constructor starts an AsyncQueryHandler query on the phone-number table. onQueryComplete turns
 * each row into a ContactBean, marks any preselected numbers, refreshes the list, builds the
 * letter-to-position map and hands the list to PinyinTool. SearchBar reads that map through the
 * SectionIndexer methods, using the same sections resource. getContactPhone turns the checked rows
 * into JSON.
 */
package com.calrelix.pcp.parent.contact;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.google.gson.Gson;
import com.calrelix.pcp.parent.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ContactAdapter extends BaseAdapter implements SectionIndexer {

    private Context mContext = null;

    private LayoutInflater mInflater = null;

    
    /**
     * 通讯录联系人名称
     */
    private List<ContactBean> mContactList = null;

    /**
     * Loaded from R.array.sections, the same array SearchBar draws. A section index given to
     * getPositionForSection is an index into this array.
     */
    private String[] sections;// 存放存在的汉语拼音首字母  
    
    /**
     * Maps each first letter to the position of the first contact that has it. Entries are only
     * added here, never removed.
     */
    private HashMap<String, Integer> maps = new HashMap<String ,Integer>();
    
    /**
     * Numbers to mark as checked when the query result arrives. setContactTransferBean also marks
     * rows that have already arrived.
     */
    private ContactTransferBean[] contactTransferBean;  


    public ContactAdapter(Context context) {
    mContext = context;
    mInflater = LayoutInflater.from(context);
    mContactList = new ArrayList<ContactBean>();
    sections=context.getResources().getStringArray(R.array.sections);
    queryContactPhone();
    }
    
    /**
     * Walks the list in order and keeps only the first position for each letter, so letters A, A,
     * B give A→0 and B→2.
     */
    private void initMaps(){   
        for (int i = 0; i < mContactList.size(); i++) {  
            String name = mContactList.get(i).getFirst_letter();
            if(!maps.containsKey(name)){  
                maps.put(name, i);  
            }  
        }
    }  


    @Override
    public int getCount() {
    return mContactList.size();
    }

    @Override
    public ContactBean getItem(int position) {
    return mContactList.get(position);
    }

    @Override
    public long getItemId(int position) {
    return position;
    }
    
    
    
    /**
     * 联系人列表项视图缓存
     *
     */
    private static class ViewHolder {
        public TextView name;
        public TextView xing;
        public TextView phone;
        /**
         * 首个字符
         */
        public TextView first_char;
        
        public CheckBox checkbox_phone;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;

        final ContactBean contact = getItem(position);

        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.layout_contact_item, parent, false);

            holder = new ViewHolder();

            holder.name = (TextView) convertView.findViewById(R.id.contact_name);
            holder.xing = (TextView) convertView.findViewById(R.id.contact_xing);
            holder.phone = (TextView) convertView.findViewById(R.id.contact_phone);
            holder.checkbox_phone = (CheckBox) convertView.findViewById(R.id.checkbox_contact_phone);
            holder.first_char = (TextView)convertView.findViewById(R.id.first_char);
            
            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        
        // The listener is replaced on every bind, before setChecked below. A recycled checkbox
        // therefore writes to this row's contact, not the one it showed before, and setChecked
        // only writes back the contact's own state.
        holder.checkbox_phone.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    contact.setChecked(true);
                }else{
                    contact.setChecked(false);
                }
                
            }
        });

        holder.name.setText(contact.getDesplayName());
        
        // The English_xing line is shown only for rows that onQueryComplete flagged with
        // isEnglish_name.
        holder.xing.setText(contact.getEnglish_xing());
        if(contact.isEnglish_name()){
            holder.xing.setVisibility(View.VISIBLE);
        }else{
            holder.xing.setVisibility(View.GONE);
        }

        holder.phone.setText(contact.getPhoneNum());
  
        holder.first_char.setText(String.valueOf(contact.getFirst_name()));//设置首个字符
        
        if(contact.isChecked()){
            holder.checkbox_phone.setChecked(true);
        }else{
            holder.checkbox_phone.setChecked(false);
        }

        return convertView;
    }
    
    @Override
    public Object[] getSections() {
        return sections;
    }
    
    /**
     * Returns the first position of the section's letter from maps. Returns -1 when no contact has
     * that letter, which includes every letter before the query result has arrived.
     */
    @Override
    public int getPositionForSection(int section) {
        if (maps.get(sections[section]) == null)
            return -1;
        else
            return maps.get(sections[section]);
    }
    
    
    /**
     * Every position reports section 0.
     */
    @Override
    public int getSectionForPosition(int position) {
        
        return 0;
    }

    
    
    /**
     * 查询联系人电话号码
     */
    public void queryContactPhone () {
         
  
        Uri PHONES_CONTENT_URI = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;  
 
        String[] PHONES_PROJECTION = new String[] {  
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,   
                ContactsContract.CommonDataKinds.Phone.NUMBER,  
                ContactsContract.CommonDataKinds.Phone.SORT_KEY_PRIMARY,
                ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY};  
         
        
        MyAsyncQueryHandler asyncQuery = new MyAsyncQueryHandler(mContext.getContentResolver());
        // Token 0, no cookie, no selection and no arguments, so every phone row comes back in one
        // cursor, one row per number, ordered by the localized sort key. The result arrives in
        // onQueryComplete.
        asyncQuery.startQuery(0, null, PHONES_CONTENT_URI, PHONES_PROJECTION, null, null,  
                "sort_key COLLATE LOCALIZED asc");  
    } 
    
    
    public class MyAsyncQueryHandler extends AsyncQueryHandler {

        public MyAsyncQueryHandler(ContentResolver cr) {
            super(cr);
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            // Column indices follow PHONES_PROJECTION: 0 name, 1 number, 2 sort key, 3 lookup key.
            // A null cursor leaves the list empty and skips every step below.
            if (cursor != null) {

                while (cursor.moveToNext()) {

                    ContactBean contact = new ContactBean();
                    // A number saved without a name is named by its number, so the name is not empty.
                    contact.setDesplayName(TextUtils.isEmpty(cursor.getString(0)) ? cursor.getString(1) : cursor.getString(0));
                    contact.setPhoneNum(cursor.getString(1));
                    contact.setSortKey(cursor.getString(2));
                    contact.setLookUpKey(cursor.getString(3));

                    // Takes the first character of the display name.
                    contact.setFirst_name(contact.getDesplayName().toCharArray()[0]);// 姓名首字符
                    
                    String comlex = PinyinTool.getComplex(contact.getDesplayName());
                    
                    // If getComplex returns null, first_letter is left unset for that row.
                    if (comlex != null) {
                        contact.setFirst_letter(String.valueOf(comlex.charAt(0)).toUpperCase());
                    }
                    
                    // When getComplex returns the name unchanged and it has several
                    // space-separated words, the first word goes to English_xing. The rest, each
                    // followed by a space, become the display name: "Smith John Lee" gives "Smith"
                    // and "John Lee ".
                    if(contact.getDesplayName().equals(comlex)){
                        String[] array = comlex.replaceAll(" ", "_").split("_");
                        if(array.length > 1){
                            contact.setEnglish_name(true);
                            String ming="";
                            for(int i=1;i<array.length;i++){
                                ming += array[i]+" ";
                            }
                            contact.setDesplayName(ming);
                            contact.setEnglish_xing(array[0]);
                        }
                    }

                    mContactList.add(contact);
                    Log.d("ContactAdapter", contact.toString());
                }
                // First applies numbers that setContactTransferBean stored before the rows
                // arrived. Only then are maps and PinyinTool given the list, once every row is in.
                selecteContacts(contactTransferBean);
                notifyDataSetChanged();
                initMaps();
                PinyinTool.setData(mContactList);
                cursor.close();
            }
        }
    }

    
    /**
     * Builds one ContactTransferBean per checked contact, naming it by display name plus
     * English_xing with no separator ("John Lee " + "Smith"). Returns them as a JSON array, or ""
     * when none is checked. If any is checked, the list is then cleared and set to null, so
     * setContactList must come before the adapter is drawn or read again.
     */
    public String getContactPhone(){
        List<ContactTransferBean> tempList = new ArrayList<ContactTransferBean>();
        for(ContactBean c:mContactList){
            if(c.isChecked()){
                ContactTransferBean ct = new ContactTransferBean();
                ct.name = c.getDesplayName();
                if(c.getEnglish_xing()!=null && !c.getEnglish_xing().equals("")){
                    ct.name +=c.getEnglish_xing();
                }
                ct.phoneNumber1 = c.getPhoneNum();
                ct.isSelected = "1";
                tempList.add(ct);
            }
        }
        String selected_phones = "";
        if(tempList.size()==0){
            selected_phones = "";
        }else{
            selected_phones = new Gson().toJson(tempList);
            mContactList.clear();
            mContactList = null;
        }
        return selected_phones;
    }


    /**
     * Replaces the shown rows, as ContactListActivity does with search results. maps is not
     * rebuilt here.
     */
    public void setContactList(List<ContactBean> mContactList) {
        this.mContactList = mContactList;
    }
    
    /**
     * Stores the numbers for onQueryComplete and also marks rows already loaded. This works
     * whether it is called before or after the query result arrives.
     */
    public void setContactTransferBean(ContactTransferBean[] contacts){
        this.contactTransferBean = contacts;
        selecteContacts(contacts);
    }
    
    /**
     * For each given number, checks the first contact whose number is an equal string, so numbers
     * formatted differently do not match. Nothing is ever unchecked here.
     */
    public void selecteContacts(ContactTransferBean[] ct){
        // no preselected contacts were passed in
        if(ct == null){
            return;
        }
        for(ContactTransferBean bean:ct){
            for(ContactBean c:mContactList){
                if(bean.phoneNumber1.equals(c.getPhoneNum())){
                    c.setChecked(true);
                    break;
                }
            }
        }
    }
}
