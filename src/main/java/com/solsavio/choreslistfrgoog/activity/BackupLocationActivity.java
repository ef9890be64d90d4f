/*
 * Shows the backup location layout as a child screen with an Up arrow. On every resume it asks
 * DBHelper whether access is granted, and closes itself if not. Its two call methods let the
 * layout close this screen with result code 23 or 37 for the launching activity.
 */
package com.solsavio.choreslistfrgoog.activity;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;

import com.solsavio.choreslistfrgoog.R;
import com.solsavio.choreslistfrgoog.db.DBHelper;

public class BackupLocationActivity extends ActionBarActivity {
	
	/**
	 * Set when onResume finds access refused, so the onPause that finish() triggers skips
	 * updateLastAccessed.
	 */
	private boolean accessDenied = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.backup_location_activity);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		// Up in the action bar closes the screen and returns true to mark the item handled; any
		// other item goes to the superclass.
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

	public void callMyListsActivity() {

		setResult(23);
		finish();

	}	
	
	public void callImportListActivity() {
		
		setResult(37);
		finish();

	}

}
