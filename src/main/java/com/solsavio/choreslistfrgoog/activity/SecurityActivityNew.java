package com.solsavio.choreslistfrgoog.activity;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;

import com.solsavio.choreslistfrgoog.R;
import com.solsavio.choreslistfrgoog.db.DBHelper;

public class SecurityActivityNew extends ActionBarActivity {

	/**
	 * Set once access is found revoked, so onPause skips touching the database after it has been
	 * closed.
	 */
	private boolean accessDenied = false;
	


	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.security_activity);
		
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
			// User did not leave us as a result of losing database access privileges.
			// We need to avoid this routine in that case because the database has
			// now been closed.
			DBHelper.getDBHelper(this).updateLastAccessed();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Checked on every resume so a screen returned to after access was revoked closes at once.
		if (!DBHelper.getDBHelper(this).isAccessGranted()) {
			accessDenied = true;
			finish();
			return;
		}
	}
	
	public void callMyListsActivity() {
		// Finishing alone returns to the lists screen; no result code is set.
		finish();
	}

	
}
