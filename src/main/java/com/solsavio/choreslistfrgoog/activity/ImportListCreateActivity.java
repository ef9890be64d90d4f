/*
 * Hosts the screen that creates a list from an imported personal list; its right-pane fragment
 * does the work and calls back here to leave or to start speech input. Leaving reports to the
 * caller by result code: 23 to unwind toward the lists screen, and 37 to return to the import
 * screen, which keeps that screen open. Access gating matches the other screens: a refused
 * onResume sets accessDenied and finishes, and onPause updates the last-access time only when
 * access was not refused. A spoken title arrives under request 38, and its first match is handed
 * to the fragment.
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
import com.solsavio.choreslistfrgoog.fragments.ImportListCreateActivityRightPaneFragment;

import java.util.ArrayList;

public class ImportListCreateActivity extends ActionBarActivity
{
	private boolean accessDenied = false;

	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.import_list_create_activity);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	/**
	 * The up arrow sets result 37 before finishing, the same as callImportListActivity, so the
	 * caller's switch takes its default branch.
	 */
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		boolean consumed = false;

		switch (item.getItemId()) 
		{
		case android.R.id.home:
			setResult(37);
			finish();
			consumed = true;
			break;
		default:
			consumed = super.onOptionsItemSelected(item);
			break;
		}

		return(consumed);
	}

	@Override
	protected void onPause() 
	{
		super.onPause();

		if(accessDenied == false)
		{
			DBHelper.getDBHelper(this).updateLastAccessed();
		}
	}

	@Override
	protected void onResume() 
	{
		super.onResume();        

		if(DBHelper.getDBHelper(this).isAccessGranted() == false)
		{
			accessDenied = true;
			finish();
		}
	}

	public void callMyListsActivity()
	{
		setResult(23);
		finish();
	}

	public void callImportListActivity()
	{
		setResult(37);
		finish();
	}

	/**
	 * Starts free-form speech recognition under request 38; if starting throws, for example
	 * ActivityNotFoundException when no app handles the intent, an alert is shown and the
	 * exception goes no further.
	 */
	public void callTitleSpeechRecognitionIntent()
	{
		try
		{
			Intent speechRecognizerIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
			speechRecognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
			startActivityForResult(speechRecognizerIntent, 38);
		}
		catch(Exception e)
		{
			displayNeedSpeechRecognitionSoftware();
		}
	}

	private void displayNeedSpeechRecognitionSoftware()
	{
		new AlertDialog.Builder(this)
		.setTitle(R.string.alertneedspeechapptitle)
		.setMessage(R.string.alertneedspeechapp)
		.setIcon(android.R.drawable.ic_dialog_alert)
		.setPositiveButton(android.R.string.ok, null).show();
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Only request 38 is handled; a result other than RESULT_OK, or a null or empty match
		// list, changes nothing.
		if(requestCode == 38)
		{
			if(resultCode == RESULT_OK)
			{
				ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);

				if((matches != null) && (matches.size() > 0))
				{
					ImportListCreateActivityRightPaneFragment importListCreateActivityRightPaneFragment = (ImportListCreateActivityRightPaneFragment)(getSupportFragmentManager().findFragmentById(R.id.importlistcreaterightpane));
					// Recognition results are ordered by confidence, so element 0 is used as the
					// title; the cast relies on the layout placing the fragment at
					// importlistcreaterightpane.
					importListCreateActivityRightPaneFragment.applyTitleSpeechRecognizerResult(matches.get(0));
				}
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}
}
