/*
 * Hosts the save-list layout, whose right-pane fragment drives it through public callbacks. Two of
 * these end the screen with a code for the caller: callMyListsActivity returns 23 and
 * callCategoryActivity returns 22, while Up returns RESULT_CANCELED. Another callback starts
 * speech recognition under request code 32, and onActivityResult passes the first recognized
 * phrase to the fragment's title. The access check in onResume and the accessDenied flag keep a
 * screen closed for lost access from calling updateLastAccessed in onPause.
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
import com.solsavio.choreslistfrgoog.fragments.SaveListActivityRightPaneFragment;

import java.util.ArrayList;

public class SaveListActivityNew extends ActionBarActivity {

	private boolean accessDenied = false;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.save_list_activity_new);
		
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
	
	public void callCategoryActivity() {
		setResult(22);
		finish();
	}
	
	public void callTitleSpeechRecognitionIntent() {
		try {
			Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
			intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            // Request code 32 is what onActivityResult matches; when no recognizer app is
            // installed this call throws, and the catch shows an alert instead of crashing.
            startActivityForResult(intent, 32);
		}
		catch (Exception e) {
			displayNeedSpeechRecognitionSoftware();
		}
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
		// A cancelled recognition, or one with a null or empty result list, leaves the title
		// unchanged; otherwise only the first candidate is applied.
		if (requestCode == 32 && resultCode == RESULT_OK) {
            ArrayList <String> thingsYouSaid = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            if (thingsYouSaid != null && thingsYouSaid.size() > 0) {
            	SaveListActivityRightPaneFragment rightside = (SaveListActivityRightPaneFragment)getSupportFragmentManager().findFragmentById(R.id.savelistrightpane);
            	rightside.applyTitleSpeechRecognizerResult(thingsYouSaid.get(0));
            }
        }
		// Runs for every result, including the speech result handled above.
		super.onActivityResult(requestCode, resultCode, data);
	}
	

}
