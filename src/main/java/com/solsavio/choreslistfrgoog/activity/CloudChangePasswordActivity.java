/*
 * Shows the change-password layout as a child screen with an Up arrow, and closes itself when
 * DBHelper reports on resume that access is not granted.
 */
package com.solsavio.choreslistfrgoog.activity;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;

import com.solsavio.choreslistfrgoog.R;
import com.solsavio.choreslistfrgoog.db.DBHelper;

public class CloudChangePasswordActivity extends ActionBarActivity {
	
	/**
	 * Set when onResume refuses access, so the onPause run by that finish() skips
	 * updateLastAccessed.
	 */
	private boolean accessDenied = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cloud_change_password_activity);
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		// Up in the action bar finishes this screen and returns true to mark the item handled.
		switch ( item.getItemId() ) {
			case android.R.id.home: {
				finish();
				result = true;
				break;
			}
			default: {
				result = super.onOptionsItemSelected(item);
				break;
			}
		}
		return result;
	}

	@Override
	protected void onPause() {
		super.onPause();
		if ( ! accessDenied ) {
			DBHelper dbHelper = DBHelper.getDBHelper(this);
			dbHelper.updateLastAccessed();
		}
	}

	@Override
	protected void onResume() {
	
		super.onResume();
	
		DBHelper dbHelper = DBHelper.getDBHelper(this);
		if ( ! dbHelper.isAccessGranted() ) {
	
			accessDenied = true;
			finish();
	
		}
	
	}
	
	/**
	 * Only finishes, with no result code set, so the launching activity gets the default canceled
	 * result.
	 */
	public void callMyListsActivity() {

		finish();

	}


}
