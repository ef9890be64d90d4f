/*
 * Shows the category edit layout as a child screen with an Up arrow. Like the other screens,
 * onResume closes it when DBHelper refuses access, and a flag stops onPause from calling
 * updateLastAccessed in that case. It also supports speaking a category title:
 * callTitleSpeechRecognitionIntent launches the recognizer with request code 44, and
 * onActivityResult passes the first match to the right-pane fragment. The remaining call methods
 * finish with result 23 or 22 for the launching activity.
 */
package com.solsavio.choreslistfrgoog.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;

import com.solsavio.choreslistfrgoog.R;
import com.solsavio.choreslistfrgoog.db.DBHelper;
import com.solsavio.choreslistfrgoog.fragments.CategoryEditActivityRightPaneFragment;

import java.util.ArrayList;

public class CategoryEditActivityNew extends ActionBarActivity {

	/**
	 * True once onResume has found access denied; finish() still runs onPause, which must then
	 * skip the last-accessed update.
	 */
	private boolean accessDenied = false;

	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.category_edit_activity_new);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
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

	// Call Mylist activity
	public void callMyListsActivity() {

		setResult(23);
		finish();

	}

	public void callPreviousCategoryListActivity() {

		setResult(22);
		finish();

	}

	public void callTitleSpeechRecognitionIntent() {

		// startActivityForResult throws when no installed app handles the recognize action, and
		// the catch turns that into an alert instead of a crash.
		try {
			Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
			intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
			startActivityForResult(intent, 44);
		}
		catch (Exception e) {
			displayNeedSpeechRecognitionSoftware();
		}

	}

	private void displayNeedSpeechRecognitionSoftware() {

		// display alert indicating that a speech recognition software needs
		// to be installed
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.alertneedspeechapptitle).setMessage(R.string.alertneedspeechapp)
					   .setIcon(android.R.drawable.ic_dialog_alert).setPositiveButton(android.R.string.ok, null).show();

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		if ( requestCode == 44) {

			if ( resultCode == Activity.RESULT_OK ) {

				// Only the first candidate phrase is applied; a null or empty list leaves the
				// title as it was.
				ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
				if ((matches != null) && ( matches.size() > 0 )) {

					CategoryEditActivityRightPaneFragment categoryEditFragment;
					// The right pane is looked up by its layout id, and the cast assumes it is a
					// CategoryEditActivityRightPaneFragment.
					categoryEditFragment = (CategoryEditActivityRightPaneFragment) getSupportFragmentManager().findFragmentById(R.id.categoryeditrightpane);
					categoryEditFragment.applyTitleSpeechRecognizerResult(matches.get(0));

				}

			}
		}

		super.onActivityResult(requestCode, resultCode, data);

	}

}
