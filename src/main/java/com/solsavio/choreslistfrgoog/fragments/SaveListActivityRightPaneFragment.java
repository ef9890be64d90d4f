/*
 * Lets the user name a list and pick a folder, then writes that list's categories and items to a
 * CSV file there. The title and folder are prefilled from the intent extras and the database. The
 * Save menu item validates both, asks before overwriting an existing file, creates the folder, and
 * then starts a background thread. That thread reads rows through DBHelper, writes them with
 * FileUtility, stores the outcome in a shared flag and posts to a main-thread Handler. The Handler
 * closes the progress dialog and either shows an error alert or toasts and finishes the activity.
 */
package com.solsavio.choreslistfrgoog.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import android.widget.ImageButton;
import android.widget.Toast;

import com.solsavio.choreslistfrgoog.R;
import com.solsavio.choreslistfrgoog.activity.SaveListActivityNew;
import com.solsavio.choreslistfrgoog.ads.AdServer;
import com.solsavio.choreslistfrgoog.constants.Constants;
import com.solsavio.choreslistfrgoog.db.DBHelper;
import com.solsavio.choreslistfrgoog.model.FileRow;
import com.solsavio.choreslistfrgoog.utility.FileUtility;
import com.solsavio.choreslistfrgoog.utility.GeneralUtility;

import java.io.File;
import java.util.List;

public class SaveListActivityRightPaneFragment extends Fragment {
	
	/**
	 * Created by saveList(String), and dismissed by the handler or by onDestroy; it stays null
	 * until the first save starts.
	 */
	private ProgressDialog progressDialog;
	/**
	 * Set by the worker thread before it posts its message and read by the handler once that
	 * message arrives; each save resets it to false first.
	 */
	private boolean isSaveSuccess;
	/**
	 * Link id of the list to export, taken from the intent extras; it stays null when the intent
	 * has no extras.
	 */
	private String myListsLinkId;
	
	/**
	 * Item ids for the menu built in onCreateOptionsMenu and matched in onMenuItemsSelected.
	 */
	private static final int MENU_SAVE_ID = Menu.FIRST;
	private static final int MENU_CANCEL_ID = Menu.FIRST + 1;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// With attachToRoot true, inflate returns the container itself, so the ad lookup below
		// searches the whole container.
		View v = inflater.inflate(R.layout.save_list_activity_rightpane, container, true);		
		// The ad is keyed by this class name; onPause, onResume and onDestroy use the same key.
		AdServer.serveAds(this.getClass().getName(), (ViewGroup)v.findViewById(R.id.adlayout), getActivity());
		return  v;
	}
  
  	@Override
  	public void onActivityCreated(Bundle savedInstanceState) {
	    super.onActivityCreated(savedInstanceState);
	    setHasOptionsMenu(true);
	    Bundle extras = getActivity().getIntent().getExtras();
		int callingActivity = 0;
		String listTitle = null;
	    if(extras !=null) {
	    	// getInt returns 0 when the key is absent, and no case of the switch below matches 0,
	    	// so the action bar title is left unchanged.
	    	callingActivity = extras.getInt("cal_activity");
	        myListsLinkId = extras.getString("sel_mylists_link_id");
	        listTitle = extras.getString("def_list_name");
	        // A title that fails GeneralUtility.isValid leaves the field as laid out.
	        if(GeneralUtility.isValid(listTitle)) {
	        	((EditText)getView().findViewById(R.id.titletextid)).setText(listTitle);
	        }
	    }
	    
	    ((EditText)getView().findViewById(R.id.backuplocid)).setText(getCurrentExportPath());
	    
	    // 2: called from my lists, 3: called from a list
	    switch (callingActivity) {
	    	case 2:
	    		((ActionBarActivity) getActivity()).getSupportActionBar().setTitle(getResources().getText(R.string.mylistsleftpanetext));
			break;
	    	case 3:
	    		((ActionBarActivity) getActivity()).getSupportActionBar().setTitle(listTitle);
			break;
	    }
	    
	    ((ActionBarActivity) getActivity()).getSupportActionBar().setSubtitle(getResources().getText(R.string.savelist));
	    // The voice button is wired only when this constant equals 2; for any other value it is
	    // hidden.
	    if(Constants.DEVICE_SPEECH_RECOGNITION_SUPPORT == 2){
		    ((ImageButton)getView().findViewById(R.id.titlevoiceButton)).setOnClickListener(titleVoiceButtonListener);
	    } else {
	    	((ImageButton)getView().findViewById(R.id.titlevoiceButton)).setVisibility(View.GONE);
	    }
	}
  	
  	private String getCurrentExportPath() {
  		DBHelper dbhelper = DBHelper.getDBHelper(getActivity());
  		return dbhelper.getCurrentExportPath();
  	}
  	
  	/**
  	 * The cast requires this fragment to be hosted by SaveListActivityNew, which starts the
  	 * recognizer.
  	 */
  	public View.OnClickListener titleVoiceButtonListener = new View.OnClickListener() {
	     public void onClick(View v) {
	    	((SaveListActivityNew) getActivity()).callTitleSpeechRecognitionIntent();
	     }          
  	};
  
  	/**
  	 * Called by the host activity with the recognized text, which replaces the whole title rather
  	 * than appending to it.
  	 */
  	public void applyTitleSpeechRecognizerResult(String match) {
  		EditText titleEditText = (EditText)getView().findViewById(R.id.titletextid);
		titleEditText.setText(match);
	}
    
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		MenuItem item;
		// Orders 1 and 2 keep Save ahead of Cancel when the bar has room for only one.
		item = menu.add(Menu.NONE, MENU_SAVE_ID, 1, R.string.save);
		item.setIcon(R.drawable.ic_action_accept);
		MenuItemCompat.setShowAsAction(item, MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);
		item = menu.add(Menu.NONE, MENU_CANCEL_ID, 2, R.string.cancel);
		item.setIcon(R.drawable.ic_action_cancel);
		MenuItemCompat.setShowAsAction(item, MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return onMenuItemsSelected(item);
	}
	
	/**
	 * Returns false for ids it does not own, so the selection can still be handled elsewhere.
	 */
	public boolean onMenuItemsSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
			case MENU_SAVE_ID:
				saveList();
				break;
			case MENU_CANCEL_ID:
				getActivity().finish();
				break;
			default:
				result = false;
				break;
		}
		return result;
	}
	
	 /**
	  * Example: the title "Weekly chores" becomes "Weekly-chores", and with the folder
	  * "/sdcard/lists/" the target is "/sdcard/lists/Weekly-chores.csv". Each failed validation
	  * ends the method here with no alert of its own.
	  */
	 private void saveList() {
		 	isSaveSuccess = false;
		 	
		 	EditText editText = (EditText)getView().findViewById(R.id.titletextid);
		 	String fileName = editText.getText().toString().trim();
		 	fileName = GeneralUtility.validateFileName(fileName, getActivity());
		 	
		 	if(GeneralUtility.isValid(fileName)) {
		 		// Spaces become hyphens only after validation, so the validator sees the name as
		 		// typed.
		 		fileName = fileName.replaceAll(" ", "-");
		 		
			 	editText = (EditText)getView().findViewById(R.id.backuplocid);
			 	String exportPath = editText.getText().toString().trim();
			 	exportPath = GeneralUtility.validateExportPath(exportPath, getActivity());
			 	
			 	if(GeneralUtility.isValid(exportPath)) {
			 		String sdFileName;
				 	try {
				 		// The folder and the name are joined as they are, with no separator added
				 		// here.
				 		sdFileName = exportPath + fileName + ".csv";
		                File file = new File(sdFileName);
		                // An existing file is never overwritten without the user first confirming
		                // in a dialog.
		                if(file.exists()) {
		                	alertFileNameExists(sdFileName);
		                }
		                else {
		                	File dir = new File(exportPath);
		                	// mkdirs also creates missing parent folders; if it fails, the user
		                	// gets the same error alert as an exception.
		                	if(dir.exists() || dir.mkdirs()) {
			                	saveList(sdFileName);
		                	}
		                	else {
		                		alertIOException();
		                	}
		                }
				 	}
				 	catch(Exception e) {
				 		alertIOException();
				 	}
			 	}
		 	}
	 }
	 
	 /**
	  * OK passes the full path to saveList(String), which overwrites the file; Cancel has no
	  * listener, so it only closes the dialog.
	  */
	 private void alertFileNameExists(final String fileName) {
		 new AlertDialog.Builder(getActivity())
		    .setTitle(R.string.filealreadyexiststitle)
		    .setMessage(getResources().getText(R.string.filealreadyexiststext))
		    .setIcon(android.R.drawable.ic_dialog_alert)
		    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

		        public void onClick(DialogInterface dialog, int whichButton) {
		            saveList(fileName);
		        }
		    })
		    .setNegativeButton(android.R.string.cancel, null)
		    .show();
	 }
	 
	 private void alertIOException() {
		 new AlertDialog.Builder(getActivity())
		    .setTitle(R.string.listsaveerrortitle)
		    .setMessage(getResources().getText(R.string.listsaveerrortext))
		    .setIcon(android.R.drawable.ic_dialog_alert)
		    .setPositiveButton(android.R.string.ok, null)
		    .show();
	 }
	 
	 private void saveList(String fileName) {
		 // The progress dialog is indeterminate and cannot be cancelled, so the user waits until
		 // the handler dismisses it.
		 progressDialog = ProgressDialog.show(getActivity(), getResources().getText(R.string.savingfileprogresstitle), getResources().getText(R.string.savingfileprogresstext), true, false);
		 Thread thread =  new Thread(new SaveListThread(fileName));
		 thread.start();
	 }
	 
	 /**
	  * Holds the full target path so that the worker thread needs nothing from the view.
	  */
	 private class SaveListThread implements Runnable {
		 private String fileName;
		 public SaveListThread(String fileName) {
			 this.fileName = fileName;
		 }
		 
		 @Override
		 public void run() {
			 try {
				 // The database read runs on the worker thread too, keeping it off the main
				 // thread.
				 List<FileRow> fileRows = getFileRows(myListsLinkId);
				 FileUtility.saveList(fileRows, fileName);
				 isSaveSuccess = true;
			 }
			 catch(Exception e) {
				 isSaveSuccess = false;
			 }
			 finally {
				 // Sent from finally, so the handler runs and closes the dialog whether the write
				 // succeeded or threw.
				 handler.sendEmptyMessage(0);
			 }
		 }
	 }
	 
	 /**
	  * Created when the fragment is constructed, normally on the main thread, so handleMessage
	  * runs there; the message's contents are ignored.
	  */
	 private Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// The screen was turned or closed while the work ran: this fragment is gone.
				if (getActivity() == null) {
					return;
				}
				progressDialog.dismiss();
				if(!isSaveSuccess) {
					alertIOException();
				}
				else {
					toastSuccess();
                    getActivity().finish();
				}
			}
	 };
	 
	 private void toastSuccess() {
		 Toast.makeText(getActivity(), getResources().getText(R.string.filesavesuccess), Toast.LENGTH_SHORT).show();
	 }

	/**
	 * Returns every category and item stored under the given link id, in the form
	 * FileUtility.saveList writes.
	 */
	private List<FileRow> getFileRows(String myListsLinkId) {
		DBHelper dbhelper = DBHelper.getDBHelper(getActivity());
		return dbhelper.getAllCategoriesAndItems(myListsLinkId);
	}
	
	@Override 
    public void onDestroy() {
		// A save still running when the screen goes keeps no window of it open.
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		// Releases the ad registered in onCreateView under the same class-name key.
		AdServer.destroyAd(this.getClass().getName());
        super.onDestroy();
    }
    
	@Override
    public void onPause() {
        super.onPause();
        AdServer.pauseAd(this.getClass().getName());
    }
    
    @Override
    public void onResume() {
        super.onResume();
        AdServer.resumeAd(this.getClass().getName());
    }
}
