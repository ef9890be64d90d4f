/*
 * Shows the template picker and returns the choice to its caller.
 * callMyListsEditActivityWithResult finishes with code 36 and the template's resource id and name
 * as extras, callMyListsActivity returns 23, and callMyListsEditActivity or Up set no code.
 * Results from this screen's own children are routed by onActivityResult, which passes 147 upward
 * and hands in-app billing results to the purchasing helper.
 */
package com.solsavio.choreslistfrgoog.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;

import com.solsavio.choreslistfrgoog.R;
import com.solsavio.choreslistfrgoog.db.DBHelper;
import com.solsavio.choreslistfrgoog.iap.SolsavioPurchasingHelper;
import com.solsavio.choreslistfrgoog.model.FactoryList;

public class SelectTemplateActivity extends ActionBarActivity {
	
	private boolean accessDenied = false;
	
	
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.select_template_activity);
		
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
	
	public void callMyListsEditActivity() {
		finish();
	}
	
	public void callMyListsEditActivityWithResult(FactoryList f) {
		Intent i = new Intent();
		// These extra keys match the ones MyListsEditActivityNew reads for result 36, so a picked
		// template reaches that screen's pane as applyTemplateSelection(name, resourceId).
		i.putExtra("sel_factory_list_resid", f.getResourceId());
		i.putExtra("sel_factory_list_name", f.getListName());
		setResult(36, i);
		finish();
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == 147) {
			setResult(147);
			finish();
		}

		else if (requestCode == 146) {
			// Hand the in-app billing result over to the purchasing helper
			SolsavioPurchasingHelper h = SolsavioPurchasingHelper.getSolsavioPurchasingHelper();
			// The helper is fetched statically and may be null, in which case the billing result
			// is dropped.
			if (h != null) {
				h.onActivityResult(requestCode, resultCode, data);
			}
		}
	}
}
