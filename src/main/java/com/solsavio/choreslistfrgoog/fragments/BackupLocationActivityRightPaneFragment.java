/*
 * Builds the right pane of the backup-location screen, where the user edits the folder used for
 * exports. onActivityCreated fills the text field with the path stored through DBHelper and sets
 * the action bar title from the "cal_activity" extra. The options menu drives the rest: Save
 * validates and stores the field's text and closes the activity, Cancel closes without storing,
 * and Reset only refills the field with the default directory. An ad is placed in the pane on
 * creation and is paused, resumed and destroyed with the fragment, always keyed by the class name.
 */
package com.solsavio.choreslistfrgoog.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.solsavio.choreslistfrgoog.R;
import com.solsavio.choreslistfrgoog.ads.AdServer;
import com.solsavio.choreslistfrgoog.db.DBHelper;
import com.solsavio.choreslistfrgoog.utility.GeneralUtility;

public class BackupLocationActivityRightPaneFragment extends Fragment 
{
    /**
     * Read from the "cal_activity" extra and left at 0 when it is absent. In that case
     * displayTitle sets no title, only the subtitle.
     */
    private int callingActivity;
    
	/**
	 * Ids start at Menu.FIRST and are consecutive. onMenuItemsSelected switches on these exact
	 * values, so they must stay distinct.
	 */
	private static final int MENU_SAVE_ID   = Menu.FIRST; 
	private static final int MENU_CANCEL_ID = Menu.FIRST+1; 
	private static final int MENU_RESET_ID  = Menu.FIRST+2; 

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		View v = inflater.inflate(R.layout.backup_location_activity_rightpane, container, true);
	    // The ad slot is the view with id adlayout inside this pane's layout. The class name
	    // passed here is the same key later used by pauseAd, resumeAd and destroyAd.
	    AdServer.serveAds(this.getClass().getName(), (ViewGroup)v.findViewById(R.id.adlayout), getActivity());
		return v;
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) 
	{
		super.onActivityCreated(savedInstanceState);
        // Needed so the framework calls onCreateOptionsMenu and routes item clicks to
        // onOptionsItemSelected.
        setHasOptionsMenu(true);      

        Bundle bundle = getActivity().getIntent().getExtras();	 
        if (bundle != null) 
		{
          this.callingActivity  = bundle.getInt("cal_activity");
    	}
        
        EditText editTitleTextView  = (EditText)getView().findViewById(R.id.titletextid);
        
        // The field starts with the currently stored path, so pressing Save without edits submits
        // that path again.
        editTitleTextView.setText(getCurrentExportPath());
        
        displayTitle();
	}
	private String getCurrentExportPath()
	{
		return DBHelper.getDBHelper(getActivity()).getCurrentExportPath();
	}
	/**
	 * Sets the title from callingActivity: the import-list text for 1, the my-lists text for 2,
	 * and no change otherwise. The same change-backup-location subtitle is set for every value.
	 */
	private void displayTitle() 
	{
        switch(callingActivity)
        {
            // opened from the import list screen
            case 1:
            {
                ActionBarActivity actionBarActivity = (ActionBarActivity)getActivity();           
                actionBarActivity.getSupportActionBar().setTitle(getResources().getText(R.string.importl));                      
            }
            break;
            // opened from the my lists screen
            case 2:
            {                
              ActionBarActivity actionBarActivity = (ActionBarActivity)getActivity();           
              actionBarActivity.getSupportActionBar().setTitle(getResources().getText(R.string.mylistsleftpanetext));          
            }
            break;
            default:
            {
            }
            break;
        }
        ActionBarActivity actionBarActivity = (ActionBarActivity)getActivity();           
        actionBarActivity.getSupportActionBar().setSubtitle(getResources().getText(R.string.changebackuploc));          
	}
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) 
	{
		MenuItem  item; 

		// The third argument is the display order, so the items appear as Save, Cancel, Reset.
		item = menu.add(0, MENU_SAVE_ID, 1, R.string.save);
	    item.setIcon(R.drawable.ic_action_accept);  	
		MenuItemCompat.setShowAsAction(item, MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);

		item = menu.add(0, MENU_CANCEL_ID, 2, R.string.cancel);
	    item.setIcon(R.drawable.ic_action_cancel);  	
		MenuItemCompat.setShowAsAction(item, MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);

		item = menu.add(0, MENU_RESET_ID, 3, R.string.reset);
	    item.setIcon(R.drawable.ic_action_undo);  	
		MenuItemCompat.setShowAsAction(item, MenuItemCompat.SHOW_AS_ACTION_WITH_TEXT);
		
		super.onCreateOptionsMenu(menu, inflater); 
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		// Delegates so that the same handling is also reachable through the public
		// onMenuItemsSelected.
		return onMenuItemsSelected(item);
	}
	 public boolean onMenuItemsSelected(MenuItem item)
	 {
	  // Starts true and is cleared only for unknown ids. Returning false lets the framework offer
	  // the item to other handlers.
	  boolean bIsHandled=true;
      switch (item.getItemId()) 
      {       
      	 case MENU_SAVE_ID:
		 {
			 updateExportPath();
		 }
		 break;
	     case MENU_CANCEL_ID:
		 {
		     getActivity().finish();
		 }
		 break;
	     case MENU_RESET_ID:
		 {
		     // Reset persists nothing. It only replaces the field's text, and the user must still
		     // press Save.
		     resetBackupLocation();
		 }
		 break;
	     default:
	       {
		     bIsHandled = false;
		   }
		   break;
	     }        
	return bIsHandled;		
	}		
	/**
	 * Writes DBHelper.getDefaultExternalStorageDirectory into the field, discarding any unsaved
	 * edit.
	 */
	private void resetBackupLocation() 
	{
		String defaultPath = DBHelper.getDefaultExternalStorageDirectory();

   	    EditText editTitleTextView  = (EditText)getView().findViewById(R.id.titletextid);
        editTitleTextView.setText(defaultPath);
		 
	}
	private void updateExportPath() 
	{
   	    EditText editTitleTextView  = (EditText)getView().findViewById(R.id.titletextid);

   	    // Surrounding whitespace is trimmed before validation, so it never reaches storage.
   	    String updatedPath = editTitleTextView.getText().toString().trim();
   	    
   	    // The string returned by validateExportPath replaces the typed text, and that result is
   	    // what gets checked and stored.
   	    updatedPath = GeneralUtility.validateExportPath(updatedPath, getActivity());
   	    // When the validated path fails isValid, nothing is stored, the activity stays open and
   	    // the field keeps the typed text.
   	    if(!GeneralUtility.isValid(updatedPath))
   	    {
   	    	//Do nothing
   	    }
   	    else
   	    {
			 // On the valid branch the path is stored, a toast is shown, the result code is set
			 // and the activity finishes, in that order. setResult must come before finish for the
			 // caller to receive it.
			 DBHelper.getDBHelper(getActivity()).updateExportPath(updatedPath);
			 
			 Toast toast = Toast.makeText(getActivity(), getResources().getText(R.string.backuplocupdatesuccess), Toast.LENGTH_SHORT);
			 toast.show();		 
			 // result code telling the caller the backup location was saved
			 getActivity().setResult(41);
			 getActivity().finish();
   	    }
		 
	}
	@Override
	public void onDestroy() 
	{
	    // The ad is destroyed before the fragment's own teardown runs.
	    AdServer.destroyAd(this.getClass().getName());
		super.onDestroy();
	}
	@Override
	public void onPause() 
	{
		super.onPause();
	    // The ad is paused after the superclass call here, and resumed after it in onResume. Both
	    // use the same class-name key as serveAds.
	    AdServer.pauseAd(this.getClass().getName());
	}
	@Override
	public void onResume() 
	{
		super.onResume();
	    AdServer.resumeAd(this.getClass().getName());
	}

}
