/*
 * Hosts the item edit pane and acts as its link to the rest of the app. The pane calls the public
 * call* methods either to leave the screen with a result code or to start speech recognition for
 * the title or the notes. Speech results come back through onActivityResult and go to the pane,
 * which is found by its fragment id. Result 147 from any child screen is passed straight on to the
 * caller. onResume and onPause gate the screen on the database's access check and record the last
 * access time.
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
import com.solsavio.choreslistfrgoog.fragments.ItemEditActivityRightPaneFragment;
import com.solsavio.choreslistfrgoog.iap.SolsavioPurchasingHelper;

import java.util.ArrayList;

/**
 * Item add/edit screen, started by ItemListActivityNew with request 31. It relays speech results to
 * the edit pane and result codes 22, 23 and 147 to its caller.
 */
public class ItemEditActivityNew extends ActionBarActivity {

	/**
	 * Set in onResume before finishing. onPause still runs after that finish, and this flag stops
	 * it from stamping a last-access time for a session that was refused.
	 */
	private boolean accessDenied = false;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.item_edit_activity_new);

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

	/**
	 * The item list is this screen's caller, so finishing goes back to it.
	 */
	public void callPreviousItemListActivity() {
		finish();
	}

	public void callTitleSpeechRecognitionIntent() {
		callSpeechRecognitionIntent(32);
	}

	public void callNotesSpeechRecognitionIntent() {
		callSpeechRecognitionIntent(33);
	}

	/**
	 * Request codes 32 and 33 tell onActivityResult which field to fill. startActivityForResult
	 * throws when no installed app handles the speech action; the catch then shows the alert
	 * instead.
	 */
	private void callSpeechRecognitionIntent(int requestCode) {
		try {
			Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
			intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
			startActivityForResult(intent, requestCode);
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
		super.onActivityResult(requestCode, resultCode, data);
		// Checked before the request code, so a 147 from any screen started here closes this one
		// too and passes the code on up.
		if (resultCode == 147) {
			setResult(147);
			finish();
		}
		else if ((requestCode == 32 || requestCode == 33) && resultCode == RESULT_OK) {
			ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
			// Only the first, best-ranked match is applied.
			if (matches != null && matches.size() > 0) {
				ItemEditActivityRightPaneFragment rightside = (ItemEditActivityRightPaneFragment) getSupportFragmentManager().findFragmentById(R.id.itemeditrightpane);
				if (requestCode == 32) {
					rightside.applyTitleSpeechRecognizerResult(matches.get(0));
				}
				else {
					rightside.applyNotesSpeechRecognizerResult(matches.get(0));
				}
			}
		}
		else if (requestCode == 146) {
			// Request 146 belongs to the purchase flow; the helper may not exist, so null is skipped.
			SolsavioPurchasingHelper solsavioPurchasingHelper = SolsavioPurchasingHelper.getSolsavioPurchasingHelper();
			if (solsavioPurchasingHelper != null) {
				solsavioPurchasingHelper.onActivityResult(requestCode, resultCode, data);
			}
		}
	}

}
