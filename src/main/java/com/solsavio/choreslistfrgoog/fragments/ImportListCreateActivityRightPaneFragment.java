/*
 * Right pane of the import-create screen, which turns a chosen personal list into a new list under
 * a name the user gives. It builds a PersonalList from the name and path extras in the host's
 * intent, shows them, and fills the title field with the name. Saving validates the title and, if
 * the name already exists in the database, asks for confirmation. It then runs
 * ImportList.importList on a background thread behind a modal progress dialog. The worker stores
 * the outcome in isImportSuccess and posts an empty message; the handler then dismisses the dialog
 * and either shows an error or reports success and finishes the host.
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
import android.widget.TextView;
import android.widget.Toast;

import com.solsavio.choreslistfrgoog.R;
import com.solsavio.choreslistfrgoog.activity.ImportListCreateActivity;
import com.solsavio.choreslistfrgoog.constants.Constants;
import com.solsavio.choreslistfrgoog.db.DBHelper;
import com.solsavio.choreslistfrgoog.db.LoaderRefreshManager;
import com.solsavio.choreslistfrgoog.model.ImportList;
import com.solsavio.choreslistfrgoog.model.PersonalList;
import com.solsavio.choreslistfrgoog.utility.GeneralUtility;

public class ImportListCreateActivityRightPaneFragment extends Fragment{
	private static final int MENU_SAVE_ID = Menu.FIRST; 
    private static final int MENU_CANCEL_ID = Menu.FIRST + 1;
    
    /**
     * Set only when the intent carries extras. processListCreation renames and imports this
     * object, so saving relies on the screen having been opened with a list selected.
     */
    private ImportList importList;
    
    /**
     * Created in startImportList and dismissed by the handler once the worker has reported back.
     */
    private ProgressDialog progressDialog;
	
	public ImportListCreateActivityRightPaneFragment() {
		
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.import_list_create_activity_rightpane, container, true);
    	return v;
    }
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		//set fragment related menu options
		this.setHasOptionsMenu(true);
		
		//get bundle-intent extras
		Bundle extras = this.getActivity().getIntent().getExtras();
		// The two extras become a PersonalList tagged with the personal list type string. A
		// missing key gives a null name or path.
		if(extras != null) {
			String personalListName = extras.getString("sel_personal_list_name");
			String personalListPath = extras.getString("sel_personal_list_path");
			PersonalList personalList = new PersonalList(getActivity());
	    	personalList.setListName(personalListName);
	    	personalList.setListPath(personalListPath);
	    	personalList.setTypeName(getResources().getText(R.string.personallisttype).toString());
	    	importList = personalList;
		}
		
		//set selected list text
		if(importList != null) {
			((EditText) getView().findViewById(R.id.titletextid)).setText(importList.getListName());
			((TextView) getView().findViewById(R.id.selectedlistid)).setText(importList.getListName());
			((TextView) getView().findViewById(R.id.selectedlistpath)).setText(importList.getListPath());
		}
		
		//listen to voice button
    	if(Constants.DEVICE_SPEECH_RECOGNITION_SUPPORT == 2) {
    		((ImageButton) getView().findViewById(R.id.titlevoiceButton)).setOnClickListener(titleVoiceButtonListener);
    	} else {
    		((ImageButton) getView().findViewById(R.id.titlevoiceButton)).setVisibility(View.GONE);
    	}
		
		//displayTitle
		this.displayTitle();
	}
	
	/**
	 * Called by the host with the recognized speech text, which replaces whatever is in the title
	 * field.
	 */
	public void applyTitleSpeechRecognizerResult(String result) {
		((EditText) getView().findViewById(R.id.titletextid)).setText(result);
	}
	
	//displayTitle
	private void displayTitle() {
		((ActionBarActivity) getActivity()).getSupportActionBar().setTitle(getResources().getText(R.string.importl));
		((ActionBarActivity) getActivity()).getSupportActionBar().setSubtitle(getResources().getText(R.string.createl));
	}
    
    //Create menu
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		MenuItem item = menu.add(Menu.NONE, MENU_SAVE_ID, Menu.FIRST,R.string.save);
		item.setIcon(R.drawable.ic_action_accept);
		MenuItemCompat.setShowAsAction(item, MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);
		
		item = menu.add(Menu.NONE, MENU_CANCEL_ID, Menu.FIRST + 1,R.string.cancel);
		item.setIcon(R.drawable.ic_action_cancel);
		MenuItemCompat.setShowAsAction(item, MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	//Handle menu-item selections
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return onMenuItemsSelected(item);
	}
	
	/**
	 * Returns true for save and cancel, and false for any other id so the item can be handled
	 * elsewhere.
	 */
	public boolean onMenuItemsSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case MENU_SAVE_ID:
            	createListFromPersonalList();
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
	
	public View.OnClickListener titleVoiceButtonListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			((ImportListCreateActivity) getActivity()).callTitleSpeechRecognitionIntent();
		}
	};
	
	//reads the list name from the title field and validates it
  	public String extractListName() {
  		TextView nameTextView = (TextView) getView().findViewById(R.id.titletextid);
  		String listName = nameTextView.getText().toString().trim();
  		// The trimmed title goes through GeneralUtility.validateListName.
  		// createListFromPersonalList continues only if GeneralUtility.isValid accepts the returned
  		// value.
  		return GeneralUtility.validateListName(listName, getActivity());
  	}
  	
  	/**
  	 * Written by the worker thread and read by the handler on the main thread. Each save resets it
  	 * to false first.
  	 */
  	private boolean isImportSuccess = false;
  	
  	public void createListFromPersonalList() {
  		isImportSuccess = false;
  		final String listName = extractListName();
  		// An invalid name ends the save here, and nothing is imported.
  		if(GeneralUtility.isValid(listName)) {
  			if(isListExists(listName)) {
  				// An existing name does not block the import. Pressing OK in the dialog continues
  				// with the same name.
  				alertFileNameExistsWhenCreatingFromPersonalList(listName);
  			} else {
  				processListCreation(listName);
  			}
  		}
  	}
  	
  	/**
  	 * The held list is renamed to the chosen title before the import starts. Loaders are flagged
  	 * as modified as soon as the thread is started, not when it finishes.
  	 */
  	public void processListCreation(String listName) {
  		importList.setListName(listName);
  		startImportList(importList);
  		LoaderRefreshManager.everythingWasModified();
  	}
  	
  	private boolean isListExists(String listName) {
  		return DBHelper.getDBHelper(getActivity()).isListNameExists(listName);
  	}
  	
  	private void alertFileNameExistsWhenCreatingFromPersonalList(final String listName) {
		new AlertDialog.Builder(getActivity())
        .setTitle(R.string.listalreadyexiststitle)
        .setMessage(getResources().getText(R.string.listalreadyexiststext))
        .setIcon(android.R.drawable.ic_dialog_alert)
        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int whichButton) {
            	processListCreation(listName);
            }
        })
        .setNegativeButton(android.R.string.cancel, null)
        .show();
	}
  	
  	private void startImportList(ImportList importList) {
  		// The last two arguments make the dialog indeterminate and not cancelable, so the user
  		// waits until the handler dismisses it.
  		progressDialog = ProgressDialog.show(getActivity(), getResources().getText(R.string.createlistprogresstitle), getResources().getText(R.string.createlistprogresstext), true, false);
  		Thread thread = new Thread(new ImportListThread(importList));
  		thread.start();
  	}
  	
  	private class ImportListThread implements Runnable {

  		private ImportList importList;
  		public ImportListThread(ImportList importList) {
  			this.importList = importList;
  		}

  	    /**
  	     * Any exception counts as failure. The finally block posts message 0 whether importList
  	     * returned or threw, so the handler runs in every case.
  	     */
  	    public void run() {
  	    	try {
  	    		isImportSuccess = importList.importList();
	        } catch(Exception e) {
	        	isImportSuccess = false;
	        } finally {
	        	handler.sendEmptyMessage(0);
	        }
  	    }
  	}
  	
  	/**
  	 * A Handler made with no arguments is bound to the looper of the thread that creates this
  	 * fragment, so handleMessage runs there and can touch the dialog and views.
  	 */
  	private Handler handler = new Handler() {
	       @Override
	       public void handleMessage(Message msg) {
	    	   // The screen was turned or closed while the work ran: this fragment is gone.
	    	   if (getActivity() == null) {
	    		   return;
	    	   }
	    	   progressDialog.dismiss();
	    	   if(!isImportSuccess) {
	    		   alertIOException();
	    	   } else {
	    		   toastSuccess();
	    		   // Result code 39 is passed back to the activity that started the host, and only
	    		   // then is the host finished.
	    		   getActivity().setResult(39);
	    		   getActivity().finish();
	    	   }
	       }
	};
	
	private void alertIOException() {
		new AlertDialog.Builder(getActivity())
        .setTitle(R.string.listcreateerrortitle)
        .setMessage(getResources().getText(R.string.listcreateerrortext))
        .setIcon(android.R.drawable.ic_dialog_alert)
        .setPositiveButton(android.R.string.ok, null)
        .show();
	}
	
	private void toastSuccess() {
		Toast.makeText(getActivity(), getResources().getText(R.string.createlistsuccess), Toast.LENGTH_SHORT).show();
	}
}
