/*
 * Hosts the share-list layout, whose right-pane fragment calls back here to leave or to open
 * ShareListAddAccountActivity. That screen is opened under request 54 with the list link id. Its
 * answer is routed by result code: 23 is passed on to this screen's caller, 66 refreshes the
 * pane's accounts, and 22 forwards the returned link id upward. Every exit that sets a code uses
 * the same values the add-account screen uses, so the codes can chain back through both screens.
 * Access is checked on resume, and the accessDenied flag stops onPause from updating the
 * last-accessed time.
 */
package com.solsavio.choreslistfrgoog.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;

import com.solsavio.choreslistfrgoog.R;
import com.solsavio.choreslistfrgoog.db.DBHelper;
import com.solsavio.choreslistfrgoog.db.LoaderRefreshManager;
import com.solsavio.choreslistfrgoog.fragments.ShareListActivityRightPaneFragment;

public class ShareListActivityNew extends ActionBarActivity {

	private boolean accessDenied = false;
	

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.share_list_activity_new);
		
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
	
	/**
	 * Marks all loader data as modified through LoaderRefreshManager before the normal return with
	 * 23.
	 */
	public void callMyListsActivityRefreshAll() {
		LoaderRefreshManager.everythingWasModified();
		callMyListsActivity();
	}
	
	public void callShareListAddAccountActivity(String myListsLinkId) {
		Intent intent = new Intent(this, ShareListAddAccountActivity.class);
		intent.putExtra("sel_mylists_link_id", myListsLinkId);
        // Request code 54 is what onActivityResult switches on; the link id tells the add-account
        // screen which list it works on.
        startActivityForResult(intent, 54);
	}

	public void callPreviousCategoryListActivity(String myListsLinkId) {
		Intent i = new Intent();
		i.putExtra("sel_mylists_link_id", myListsLinkId);
		setResult(22, i);
		finish();
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Other result codes, such as 65 from the add-account screen's
		// callPreviousShareListActivity, match no case and leave this screen showing.
		if (requestCode == 54) {
			switch (resultCode) {
			case 23:
				callMyListsActivity();
				break;
			case 66:
				ShareListActivityRightPaneFragment rightside = (ShareListActivityRightPaneFragment)getSupportFragmentManager().findFragmentById(R.id.sharelistrightpane);
				rightside.applyNewAccountAdded();
				break;
			// Forwards the link id returned by the add-account screen to this screen's caller with
			// the same code 22; a missing bundle or id leaves this screen open.
			case 22:
				Bundle tempBundle = data.getExtras();
				if (tempBundle != null) {
					String selMyListLinkId = tempBundle.getString("sel_mylists_link_id");
					if (selMyListLinkId != null) {
						callPreviousCategoryListActivity(selMyListLinkId);
					}
				}
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

}
