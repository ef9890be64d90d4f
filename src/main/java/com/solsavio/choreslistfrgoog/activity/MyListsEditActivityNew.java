/*
 * Hosts the list-editing layout, whose right-pane fragment calls back here to start speech
 * recognition for the title or to open the template picker. Each child result is routed in
 * onActivityResult by request code: recognized speech goes to the pane's title, and a chosen
 * template goes to the pane. Code 147 from any child is passed upward by finishing with the same
 * code. onResume and onPause share the accessDenied flag so that a screen closed for lost access
 * skips the last-accessed update.
 */
package com.solsavio.choreslistfrgoog.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;

import com.solsavio.choreslistfrgoog.R;
import com.solsavio.choreslistfrgoog.db.DBHelper;
import com.solsavio.choreslistfrgoog.fragments.MyListsEditActivityRightPaneFragment;

import java.util.ArrayList;

public class MyListsEditActivityNew extends ActionBarActivity {

	/**
	 * Set in onResume when access is refused; the onPause that follows the finish() there reads it
	 * to skip the database update.
	 */
	private boolean accessDenied = false;
	

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.mylists_edit_activity_new);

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
	
	/**
	 * Request code 34 ties the recognizer's answer to the title branch of onActivityResult; if no
	 * app can handle the intent, startActivityForResult throws and the alert is shown instead.
	 */
	public void callTitleSpeechRecognitionIntent() {
		try {
			Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
			intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            startActivityForResult(intent, 34);
		}
		catch (Exception e) {
			displayNeedSpeechRecognitionSoftware();
		}
	}

	public void callSelectTemplateActivity() {
		Intent intent = new Intent(this, SelectTemplateActivity.class);
        // Request code 35 routes SelectTemplateActivity's result to the switch below: 23 closes
        // this screen too, and 36 carries the chosen template. A plain back press returns
        // RESULT_CANCELED, which matches no case.
        startActivityForResult(intent, 35);
	}
	
	private void displayNeedSpeechRecognitionSoftware() {
		new AlertDialog.Builder(this)
				.setTitle(R.string.alertneedspeechapptitle)
				.setMessage(R.string.alertneedspeechapp)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setPositiveButton(android.R.string.ok, null)
				.show();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Checked before the request code, so 147 from either child closes this screen and hands
		// the same code to its own caller.
		if (resultCode == 147) {
			setResult(147);
			finish();
		}
		else if (requestCode == 34 && resultCode == RESULT_OK) {
            // Only a successful result with at least one candidate changes the title, and the
            // first entry of the list is the one used.
            ArrayList <String> thingsYouSaid = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            if (thingsYouSaid != null && thingsYouSaid.size() > 0) {
            	MyListsEditActivityRightPaneFragment rightside = (MyListsEditActivityRightPaneFragment)getSupportFragmentManager().findFragmentById(R.id.mylistseditrightpane);
            	rightside.applyTitleSpeechRecognizerResult(thingsYouSaid.get(0));
            }
        }
		else if (requestCode == 35) {
			switch (resultCode) {
			case 23:
				callMyListsActivity();
				break;
			case 36:
				Bundle tempBundle = data.getExtras();
				if (tempBundle != null) {
                    String selFactoryListName = tempBundle.getString("sel_factory_list_name");
                    int selFactoryListResId = tempBundle.getInt("sel_factory_list_resid");
                    MyListsEditActivityRightPaneFragment rightside = (MyListsEditActivityRightPaneFragment)getSupportFragmentManager().findFragmentById(R.id.mylistseditrightpane);
			    	rightside.applyTemplateSelection(selFactoryListName, selFactoryListResId);
				}
			}
			
		}
	}

}
