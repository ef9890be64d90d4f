/*
 * Hosts the import-list screen, whose layout holds a right-pane fragment, and routes between it
 * and two child screens by integer request and result codes. Each resume checks
 * DBHelper.isAccessGranted and finishes when it is false, setting accessDenied so that the next
 * onPause skips updateLastAccessed. Result 23 from either child is passed up with setResult(23)
 * and finish, so the screen stack unwinds toward its caller. Result 41 from the backup-location
 * screen tells the right-pane fragment to apply the changed location.
 */
package com.solsavio.choreslistfrgoog.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;

import com.solsavio.choreslistfrgoog.R;
import com.solsavio.choreslistfrgoog.db.DBHelper;
import com.solsavio.choreslistfrgoog.fragments.ImportListActivityRightPaneFragment;

public class ImportListActivityNew extends ActionBarActivity 
{
	/**
	 * Set only in onResume when access is refused, and never reset, so no later pause of this
	 * instance updates the last-access record.
	 */
	private boolean accessDenied = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.import_list_activity_new);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	/**
	 * The up arrow, enabled in onCreate, finishes without setting a result code; other items go to
	 * the base class, and its answer is returned.
	 */
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		boolean consumed = false;

		switch (item.getItemId()) 
		{
		case android.R.id.home:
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

	/**
	 * Called by the fragment and by onActivityResult; result 23 asks the caller to unwind as well.
	 */
	public void callMyListsActivity()
	{
		setResult(23);
		finish();
	}

	public void callBackupLocationActivity()
	{
		final Intent intent = new Intent(this, BackupLocationActivity.class);

		// BackupLocationActivity receives cal_activity as 1, and request code 42 ties its reply to
		// the second branch of onActivityResult.
		intent.putExtra("cal_activity", 1);

		startActivityForResult(intent, 42);
	}

	public void callImportListCreateActivity(String _selPersonalListName, String _selPersonalListPath)
	{
		final Intent importListCreateIntent = new Intent(this, ImportListCreateActivity.class);

		importListCreateIntent.putExtra("sel_personal_list_name", _selPersonalListName);
		importListCreateIntent.putExtra("sel_personal_list_path", _selPersonalListPath);

		// Request code 40 ties the reply to the first branch of onActivityResult.
		startActivityForResult(importListCreateIntent, 40);
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if(requestCode == 40)
		{
			switch(resultCode)
			{
			// Results 23 and 39 from the create screen both unwind with 23; any other code, such
			// as the 37 sent by its up arrow, keeps this screen open.
			case 23:
				callMyListsActivity();
				break;
			case 39:
				callMyListsActivity();
				break;
			default:
				break;
			}
		}
		else if(requestCode == 42)
		{
			switch(resultCode)
			{
			case 23:
				callMyListsActivity();
				break;
			case 41:
				// The fragment is found by layout id, so this cast relies on
				// import_list_activity_new placing that fragment at importlistrightpane.
				ImportListActivityRightPaneFragment importListActivityRightPaneFragment = (ImportListActivityRightPaneFragment)(getSupportFragmentManager().findFragmentById(R.id.importlistrightpane));
				importListActivityRightPaneFragment.applyBackupLocationUpdated();
				break;
			default:
				break;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

}
