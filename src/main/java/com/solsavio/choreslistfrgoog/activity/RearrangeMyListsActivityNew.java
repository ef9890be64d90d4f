/*
 * Hosts the layout for rearranging the lists and closes either on Up or through
 * callMyListsActivity. Neither path sets a result, so the caller sees RESULT_CANCELED either way.
 * It finishes in onResume when DBHelper reports that access is not granted, and the accessDenied
 * flag set there stops onPause from updating the last-accessed time.
 */
package com.solsavio.choreslistfrgoog.activity;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;

import com.solsavio.choreslistfrgoog.R;
import com.solsavio.choreslistfrgoog.db.DBHelper;

public class RearrangeMyListsActivityNew extends ActionBarActivity {

	private boolean accessDenied = false;
	

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.rearrange_mylists_activity);
		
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
		finish();
	}
	
}
