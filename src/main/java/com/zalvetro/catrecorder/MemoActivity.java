/*
 * Edits the title and content of one stored Item, chosen by the table and id extras of the
 * starting intent. Two text watchers copy each change into the in-memory item. onStop writes the
 * item back through itemDAO and broadcasts it locally, choosing the action by the item's store
 * field so the matching list can refresh.
 */
package com.zalvetro.catrecorder;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.widget.EditText;

import com.zalvetro.catrecoder.pro.R;
import com.zalvetro.db.Constant;
import com.zalvetro.db.Item;

public class MemoActivity extends ActivitySupport {
	final String TAG = "MemoActivity";
	
	Item item;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_memo);
		

        //Setting toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.tl_custom);
        toolbar.setTitle(getString(R.string.edit_memo));
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        
        EditText title = (EditText) findViewById(R.id.editText1);
        EditText content = (EditText) findViewById(R.id.editText2);
        
        // The id extra defaults to 0 when absent. The same table extra is read again in onStop, so
        // the save goes to the table the item came from.
        item =  itemDAO.get(getIntent().getStringExtra("table"), getIntent().getLongExtra("id", 0));
        if (item.getTitle().length()>0) title.setText(item.getTitle());
        if (item.getContent().length()>0) content.setText(item.getContent());
        
        
        // The watchers are attached after the initial setText calls, so loading the saved text
        // does not trigger them.
        title.addTextChangedListener(mTitleWatcher);
        content.addTextChangedListener(mContentWatcher);
	
	}
	
	/**
	 * These fields are initialised before onCreate, but they only touch item when text changes,
	 * and that happens only after item is loaded.
	 */
	TextWatcher mTitleWatcher =  new TextWatcher() {
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        	item.setTitle(s.toString());
        }
        public void afterTextChanged(Editable s) {
        }
    };
    TextWatcher mContentWatcher =  new TextWatcher() {
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        	item.setContent(s.toString());
        }
        public void afterTextChanged(Editable s) {
        }
    };
    
    @Override
    public void onStop() {
        super.onStop();
        // Runs on every stop, not only when finishing, so switching to another app also saves the
        // edits.
        itemDAO.update(getIntent().getStringExtra("table"), item);
    	Intent intent = new Intent();
    	intent.putExtra("item", item);
    	
    	// A store value of 0 maps to ACTION_UPDATE_DATA1; any other value maps to
    	// ACTION_UPDATE_DATA2.
    	if(item.getStore()==0) {
	    	intent.setAction(Constant.ACTION_UPDATE_DATA1);
    		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    	} else {
	    	intent.setAction(Constant.ACTION_UPDATE_DATA2);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    	}
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // onStop runs before onDestroy, so the item has already been saved when this reference is
        // dropped.
        item = null;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result=true;
        switch(item.getItemId()) {
            // The toolbar up arrow only finishes the activity; the save itself happens in onStop.
            case android.R.id.home:
                finish();
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }
}
