/*
 * Hosts the item-rearranging layout and reports back how the user left: 23 for the lists screen,
 * 22 for the category list, 26 for the item list, and RESULT_CANCELED from the Up button, which
 * only calls finish(). On resume it finishes at once if DBHelper refuses access, and the
 * accessDenied flag then keeps onPause from calling updateLastAccessed.
 */
package com.solsavio.choreslistfrgoog.activity;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;

import com.solsavio.choreslistfrgoog.R;
import com.solsavio.choreslistfrgoog.db.DBHelper;

public class RearrangeItemActivityNew extends ActionBarActivity {

	private boolean accessDenied = false;
	

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.rearrange_item_list_activity);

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
	
	public void callPreviousCategoryListActivity() {
		setResult(22);
		finish();
	}

	public void callPreviousItemListActivity() {
		setResult(26);
		finish();
	}

}
