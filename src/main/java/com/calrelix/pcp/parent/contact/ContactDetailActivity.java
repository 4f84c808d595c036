/*
 * Shows one contact's details, found by the lookup key that ContactListActivity puts in the
 * intent. onCreate asks ContactQueryServices.queryDetail for a ContactBean, then appends titled
 * rows to parent_contact_detail in a fixed order: nickname, company, phones, addresses, websites,
 * memo. The photo is set last. Single values go through setNickCompanyMemo, and lists go through
 * handleItem, which splits each entry into a value and a type. When there are no photo bytes, a
 * bitmap drawn from the name's first character is shown instead.
 */
package com.calrelix.pcp.parent.contact;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calrelix.pcp.parent.R;

import java.util.List;

public class ContactDetailActivity extends Activity{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_detail);
        
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setBackgroundDrawable(getResources().getDrawable(R.color.highlight_button_bg_color));
        getActionBar().setTitle(getResources().getString(R.string.qing_qin_hao_ma));
        getActionBar().setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
        
        String lookupKey = getIntent().getStringExtra("lookupKey");
        
        // contactQueryServices is a field initializer built with this activity, so it already
        // exists when onCreate runs.
        ContactBean bean = contactQueryServices.queryDetail(lookupKey);
        TextView name = (TextView)findViewById(R.id.display_name);
        name.setText(bean.getDesplayName());//姓名
        
        if(bean.getNickname() != null){
            setNickCompanyMemo("昵称", bean.getNickname());
        }
        
        if(bean.getCompany() != null){
            setNickCompanyMemo("单位",bean.getCompany());
        }
        
        // The lists are tested by size, so they must be non-null. An empty list adds neither a
        // title nor any row.
        if(bean.getPhone_type().size() > 0){
            handleItem(bean.getPhone_type(), "电话");
        }
        
        if(bean.getAddress_type().size() > 0){
            handleItem(bean.getAddress_type(), "地址");
        }
        
        if(bean.getWebsit_type().size() > 0){
            handleItem(bean.getWebsit_type(), "网站");
        }
        
        if(bean.getMemo() != null){
            setNickCompanyMemo("备注", bean.getMemo());
        }
        
        Bitmap bm = null;
        if(bean.getPhoto() != null){
            bm = BitmapFactory.decodeByteArray(bean.getPhoto(), 0, bean.getPhoto().length);
        }else{
            // The fallback image uses the display name's first character, e.g. "A" for "Anna".
            bm = contactQueryServices.drawTextToBitmap(String.valueOf(bean.getDesplayName().toCharArray()[0]));
        }
        
        DisplayMetrics dm = new DisplayMetrics();
        ImageView imgPhoto = (ImageView)ContactDetailActivity.this.findViewById(R.id.img_photo);
        
        // The minimum size is set to the full screen width and height in pixels, so the photo view
        // asks for at least a screen's worth of space.
        ContactDetailActivity.this.getWindowManager().getDefaultDisplay().getMetrics(dm);
        imgPhoto.setMinimumHeight(dm.heightPixels);
        imgPhoto.setMinimumWidth(dm.widthPixels);
        
        imgPhoto.setImageBitmap(bm);
    }
    
    ContactQueryServices contactQueryServices = new ContactQueryServices(this);
    
    
    /**
     * Adds a titled row with one child whose first TextView holds the content. The second
     * TextView, which carries a type in handleItem, is hidden because these fields have none.
     */
    private void setNickCompanyMemo(String title,String content){
        LinearLayout linearLayout = (LinearLayout)findViewById(R.id.parent_contact_detail);
        
        LinearLayout parent_layout = (LinearLayout)LayoutInflater.from(this).inflate(R.layout.layout_contact_detail_item, null);
        TextView text_name = (TextView)parent_layout.findViewById(R.id.item_name);
        parent_layout.setVisibility(View.VISIBLE);
        text_name.setText(title);
        linearLayout.addView(parent_layout);
                     
        LinearLayout child_layout = (LinearLayout)LayoutInflater.from(this).inflate(R.layout.layout_contact_detail_item_include, null);                                    
        parent_layout.addView(child_layout);                
        
        TextView value = (TextView)child_layout.getChildAt(0);
        value.setText(content);
        
        TextView type = (TextView)child_layout.getChildAt(1);
        type.setVisibility(View.GONE);
    }

    /**
     * Adds one title and one child row per entry. Each entry is split on fenggefu; part 0 is shown
     * as the value and part 1 as its type.
     */
    private void handleItem(List<String> list,String name){
        LinearLayout linearLayout = (LinearLayout)findViewById(R.id.parent_contact_detail);
        
        LinearLayout parent_layout = (LinearLayout)LayoutInflater.from(this).inflate(R.layout.layout_contact_detail_item, null);
        TextView text_name = (TextView)parent_layout.findViewById(R.id.item_name);
        text_name.setText(name);
        linearLayout.addView(parent_layout);
        parent_layout.setVisibility(View.VISIBLE);
        
        for(String item : list){
            String[] array = item.split(contactQueryServices.fenggefu);
            
            LinearLayout child_layout = (LinearLayout)LayoutInflater.from(this).inflate(R.layout.layout_contact_detail_item_include, null);                                    
            parent_layout.addView(child_layout);                
            
            TextView value = (TextView)child_layout.getChildAt(0);
            TextView type = (TextView)child_layout.getChildAt(1);
            
            value.setText(array[0]);
            type.setText(array[1]);
        }
    }
    
    /**
     * Home acts like the back key, and false is returned in every case.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
        }

        return false;
    }
}
