/*
 * Screen for picking contacts, made of a list backed by ContactAdapter, a search field and the
 * SearchBar letter index. Preselected contacts arrive as JSON in the "phones" extra and are handed
 * to the adapter. Tapping a row opens ContactDetailActivity by lookup key, and the OK button sends
 * the checked contacts' JSON to MainActivity. Typing runs PinyinTool.search in an AsyncTask and
 * swaps the result into the adapter.
 */
package com.calrelix.pcp.parent.contact;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.Gson;
import com.calrelix.pcp.parent.R;
import com.elvazo.pcp.parent.czsh_h5_parent.MainActivity;

import java.util.List;

public class ContactListActivity extends Activity implements TextWatcher{
    
    @Override  
    protected void onCreate(Bundle savedInstanceState) {  
        super.onCreate(savedInstanceState);  
        setContentView(R.layout.activity_contact_list);
        
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setBackgroundDrawable(getResources().getDrawable(R.color.highlight_button_bg_color));
        getActionBar().setTitle(getResources().getString(R.string.qing_qin_hao_ma));
        getActionBar().setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
        
        mListView = (ListView)findViewById(R.id.lv_contact);
        mEt_search = (EditText)findViewById(R.id.et_search);
        mBtnOk = (Button)findViewById(R.id.btn_ok);
        mBar = (SearchBar)findViewById(R.id.searchbar);
        
        // The adapter starts its query in its constructor. AsyncQueryHandler delivers the result
        // in a later message on this thread (Robolectric's at once, within the constructor); the
        // preselection set at the end of onCreate applies either way.
        mContactAdapter = new ContactAdapter(ContactListActivity.this);
        
        mListView.setAdapter(mContactAdapter);
        
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                
                // getItem reads the adapter's current list, so after a search the position refers
                // to the searched rows.
                String lookupKey = mContactAdapter.getItem(position).getLookUpKey();
                
                Intent intent = new Intent(ContactListActivity.this,ContactDetailActivity.class);
                intent.putExtra("lookupKey", lookupKey);
                startActivity(intent);
            }
        });
        
        mEt_search.addTextChangedListener(this);
        // setListView reads the list's adapter, so it must run after setAdapter; called earlier,
        // the bar would not scroll the list.
        mBar.setListView(mListView);
        
        mBtnOk.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The JSON of the checked contacts, or "" if none, is passed to MainActivity as
                // "selected_catact". This activity then finishes.
                String s = mContactAdapter.getContactPhone();
                Intent intent = new Intent(ContactListActivity.this,MainActivity.class);
                intent.putExtra("selected_catact", s);
                startActivity(intent);
                finish();
            }
        });
        
        String phones = getIntent().getStringExtra("phones");
        Gson gson = new Gson();
        // Gson returns null for a missing extra, and setContactTransferBean then marks nothing.
        ContactTransferBean[] contacts = gson.fromJson(phones, ContactTransferBean[].class);
        mContactAdapter.setContactTransferBean(contacts);
        
    }  
    
   
    
    
    
    ListView mListView ;
    ContactAdapter mContactAdapter;
    EditText mEt_search;
    Button mBtnOk;
    SearchBar mBar;

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
            int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
       
        
        // The letter bar shows only while the trimmed text is empty, so "  " also shows it. Each
        // change starts a new search task with the trimmed text, even when that text is empty.
        String key = s.toString().trim();
        if(key.isEmpty()){
            mBar.setVisibility(View.VISIBLE);
        }else{
            mBar.setVisibility(View.INVISIBLE);
        }
        
        (new AnsyQuery()).execute(key);
    }

    @Override
    public void afterTextChanged(Editable s) {
        
    }
    
    /**
     * Runs PinyinTool.search off the main thread. onPostExecute replaces the adapter's rows with
     * the result on the main thread, so getContactPhone later sees only the rows of the last
     * search to finish.
     */
    class AnsyQuery extends AsyncTask<String, Integer, List<ContactBean> >{
        
          @Override
        protected void onPostExecute(List<ContactBean> result) {
            super.onPostExecute(result);
            mContactAdapter.setContactList(result);
            mContactAdapter.notifyDataSetChanged();
        }

        @Override
        protected List<ContactBean> doInBackground(String... params) {
            return PinyinTool.search(params[0]);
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
