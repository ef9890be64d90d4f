/*
 * Hosts the add-account layout that ShareListActivityNew opens with request 54, and answers
 * through result codes that screen switches on. It returns 66 after success, which refreshes the
 * share pane there, 65 for a plain return, 23 to go on to the lists screen, and 22 with the list
 * link id to go back to the category list. Access handling matches the other screens: it finishes
 * in onResume when DBHelper refuses access, and skips updateLastAccessed in onPause afterwards.
 */
package com.solsavio.choreslistfrgoog.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;

import com.solsavio.choreslistfrgoog.R;
import com.solsavio.choreslistfrgoog.db.DBHelper;

public class ShareListAddAccountActivity extends ActionBarActivity {

	private boolean accessDenied = false;
	

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.share_list_add_account_activity);
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	    case android.R.id.home:
	    	finish();
	        return true;
	    default:
	        return super.onOptionsItemSelected(item);
	    }
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		if (!accessDenied) {
			DBHelper.getDBHelper(this).updateLastAccessed();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (!DBHelper.getDBHelper(this).isAccessGranted()) {
			accessDenied = true;
			finish();
		}
	}
	
	public void callMyListsActivity() {
		setResult(23);
		finish();
	}
	
	public void callPreviousCategoryListActivity(String myListsLinkId) {
		Intent i = new Intent();
		i.putExtra("sel_mylists_link_id", myListsLinkId);
		setResult(22, i);
		finish();
	}

	public void callPreviousShareListActivity() {
		setResult(65);
		finish();
	}

	public void callPreviousShareListActivityWithSuccess() {
		setResult(66);
		finish();
	}

}
