/*
 * Lets the user create a new list, rename an existing one, or build a list from a chosen template,
 * all from one pane. The title field can be filled from the database, from speech input or from a
 * template name. The host activity passes the list id in its intent. Save picks the path: a plain
 * create or rename writes the name through DBHelper and closes the activity at once. A template
 * import instead runs on a worker thread behind a progress dialog, stores its outcome in a field
 * and reports back through a Handler.
 */
package com.solsavio.choreslistfrgoog.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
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
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solsavio.choreslistfrgoog.R;
import com.solsavio.choreslistfrgoog.activity.MyListsEditActivityNew;
import com.solsavio.choreslistfrgoog.ads.AdServer;
import com.solsavio.choreslistfrgoog.constants.Constants;
import com.solsavio.choreslistfrgoog.db.DBHelper;
import com.solsavio.choreslistfrgoog.db.LoaderRefreshManager;
import com.solsavio.choreslistfrgoog.model.FactoryList;
import com.solsavio.choreslistfrgoog.model.ImportList;
import com.solsavio.choreslistfrgoog.model.MyList;
import com.solsavio.choreslistfrgoog.utility.GeneralUtility;

public class MyListsEditActivityRightPaneFragment extends Fragment {

	private static final int MENU_SAVE_ID = Menu.FIRST;
	private static final int MENU_CANCEL_ID = Menu.FIRST + 1;
	/**
	 * Set only by applyTemplateSelection; once non-null on a new list, Save imports this template
	 * instead of creating an empty list.
	 */
	private ImportList importList;
	/**
	 * Null means a new list is being made; non-null means the list with this id is being renamed,
	 * which also hides template selection.
	 */
	private Long myListsId;
	/**
	 * Shown by startImportList and dismissed either by the handler or by onDestroy.
	 */
	private ProgressDialog progressDialog;
	
	/**
	 * Both listeners cast the host to MyListsEditActivityNew, so this fragment can only live
	 * inside that activity.
	 */
	public OnClickListener titleVoiceButtonListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			((MyListsEditActivityNew)getActivity()).callTitleSpeechRecognitionIntent();
		}
	};
	
	public OnClickListener selectTemplateListener = new OnClickListener() {
		
		public void onClick(View v) {
			((MyListsEditActivityNew)getActivity()).callSelectTemplateActivity();
		}
	};
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		
		View v = inflater.inflate(R.layout.mylists_edit_activity_rightpane, container, true);
		
		// Ads are keyed by this class name; onPause, onResume and onDestroy pass the same key, so
		// they act on the ad served here.
		AdServer.serveAds(this.getClass().getName(), (ViewGroup) v.findViewById(R.id.adlayout), getActivity());

		return v;
	}
	
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		
		setHasOptionsMenu(true);
		
		Bundle extras = getActivity().getIntent().getExtras();
		
		if(extras != null)
		{
			// Without extras the id stays null and the pane works in new-list mode.
			myListsId = extras.getLong("sel_mylists_id");
		}
		
		String defaultTitle = null;
		
		if(myListsId != null)
		{
			MyList ml = DBHelper.getDBHelper(getActivity()).getMyList(myListsId);
			
			// An id with no matching list returns here, leaving the title empty, the voice button
			// unwired and the action bar title unset.
			if(ml == null)
			return;
			
			defaultTitle = ml.getTitle();
			
			// Template choice applies only to a new list, so its section is hidden while renaming.
			View v = getView().findViewById(R.id.selecttemplatesectionid);
			v.setVisibility(View.GONE);
		}
		else
		{
			((LinearLayout)getView().findViewById(R.id.selecttemplateid)).setOnClickListener(selectTemplateListener);
		}
		
		// Prefills only when a stored title passes GeneralUtility.isValid; for a new list
		// defaultTitle is still null here.
		if(GeneralUtility.isValid(defaultTitle))
		{
			EditText editTextView = (EditText)getView().findViewById(R.id.titletextid);
			editTextView.setText(defaultTitle);
		}
		
		// The voice button is wired only when the support constant equals 2; any other value hides
		// it.
		if(Constants.DEVICE_SPEECH_RECOGNITION_SUPPORT == 2)
		{
			((ImageButton)getView().findViewById(R.id.titlevoiceButton)).setOnClickListener(titleVoiceButtonListener);
		}
		else
		{
			((ImageButton)getView().findViewById(R.id.titlevoiceButton)).setVisibility(View.GONE);
		}		
		
		displayTitle();
	}
	
	/**
	 * Replaces the whole title text with the recognised string rather than appending to it.
	 */
	public void applyTitleSpeechRecognizerResult(String result)
	{
		((EditText)getView().findViewById(R.id.titletextid)).setText(result);
	}
	
	/**
	 * Builds the template import from the chosen name and resource id and stores it, which
	 * switches Save to createListFromTemplate for a new list. The chosen name is shown in white.
	 * It becomes the list title only if the title field holds nothing GeneralUtility.isValid
	 * accepts, so a name the user typed is kept. For example, picking template "Weekly" with an
	 * empty field fills the field with "Weekly".
	 */
	public void applyTemplateSelection(String title, int id)
	{
		FactoryList fl = new FactoryList(getActivity());
		fl.setListName(title);
		fl.setResourceId(id);
		fl.setTypeName(getResources().getText(R.string.factorylisttype).toString());

		importList = fl;
		
		TextView tView = (TextView)getView().findViewById(R.id.templatetextid);
		tView.setText(title);
		tView.setTextColor(Color.parseColor("#FFFFFF"));
		
		String listName = ((EditText)getView().findViewById(R.id.titletextid)).getText().toString();
		if(!GeneralUtility.isValid(listName))
		{
			((EditText)getView().findViewById(R.id.titletextid)).setText(title);
		}
	}	
	
	/**
	 * The title is the same in both modes; only the subtitle tells editing from creating, by
	 * whether myListsId is set.
	 */
	private void displayTitle()
	{
		((ActionBarActivity)getActivity()).getSupportActionBar().setTitle(getResources().getText(R.string.mylistsleftpanetext));
		
		if(myListsId != null)
		{
			((ActionBarActivity)getActivity()).getSupportActionBar().setSubtitle(getResources().getText(R.string.editlist));
		}
		else
		{
			((ActionBarActivity)getActivity()).getSupportActionBar().setSubtitle(getResources().getText(R.string.newlist));
		}
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	    
	    MenuItem menuItem;
	    
	    // Save and Cancel are added in code with orders 1 and 2, so Save comes first, and both go
	    // on the action bar when there is room.
	    menuItem = menu.add(Menu.NONE, MENU_SAVE_ID, 1, R.string.save);
	    menuItem.setIcon(R.drawable.ic_action_accept);
	    MenuItemCompat.setShowAsAction(menuItem, MenuItem.SHOW_AS_ACTION_IF_ROOM);

	    menuItem = menu.add(Menu.NONE, MENU_CANCEL_ID, 2, R.string.cancel);
	    menuItem.setIcon(R.drawable.ic_action_cancel);
	    MenuItemCompat.setShowAsAction(menuItem, MenuItem.SHOW_AS_ACTION_IF_ROOM);
	    	    
	    super.onCreateOptionsMenu(menu, inflater);
	}
	
	public boolean onOptionsItemSelected(MenuItem item)
	{
		return onMenuItemsSelected(item);
	}	
	
	/**
	 * Save chooses among three paths: an existing list is always renamed, a new list without a
	 * template is created empty, and a new list with a template is imported. Unknown ids return
	 * false so other handlers can take them.
	 */
	public boolean onMenuItemsSelected(MenuItem item)
	{
		switch (item.getItemId()) 
		{
		case MENU_SAVE_ID:
			
			if(myListsId != null)
			{
				addOrEditList();
			}
			else if(importList == null)
			{
				addOrEditList();
			}
			else
			{
				createListFromTemplate();
			}
			
			return true; 
		case MENU_CANCEL_ID:
			getActivity().finish();
			return true;
		}
		
		return false;
	}
	
	/**
	 * Returns quietly, leaving the screen open, when the extracted name fails
	 * GeneralUtility.isValid. A name already in the database only shows an alert whose OK does
	 * nothing, so the user must choose another. Otherwise the list is created or renamed, loaders
	 * are flagged as modified, and the activity closes.
	 */
	public void addOrEditList()
	{
		String listName = extractListName();
		
		if(GeneralUtility.isValid(listName))
		{
			if(isListExists(listName))
			{
				alertFileNameExistsWhenEditingList(listName);
			}
			else
			{
				editListName(listName);
				LoaderRefreshManager.everythingWasModified();
				getActivity().finish();
			}
		}
	}
	
	/**
	 * A null id creates an empty list under the name; otherwise only the stored name for that id
	 * changes.
	 */
	private void editListName(String newListName)
	{
		if(myListsId == null)
		{
			DBHelper.getDBHelper(getActivity()).createNewEmptyList(newListName);
		}
		else
		{
			DBHelper.getDBHelper(getActivity()).updateListName(myListsId, newListName);
		}
	}

	/**
	 * Leading and trailing spaces are trimmed before GeneralUtility.validateListName runs; callers
	 * then test the returned value with GeneralUtility.isValid.
	 */
	public String extractListName()
	{
		TextView nameTextView = (TextView)getView().findViewById(R.id.titletextid);
		String listName = nameTextView.getText().toString().trim();
		
		return GeneralUtility.validateListName(listName, getActivity());
	}
	
	private void alertFileNameExistsWhenEditingList(String listName)
	{
		new AlertDialog.Builder(getActivity())
        .setTitle(R.string.listalreadyexiststitle)
        .setMessage(getResources().getText(R.string.listalreadyexistscannonttext))
        .setIcon(android.R.drawable.ic_dialog_alert)
        .setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                })
        .show();
	}
	
	/**
	 * Resets the shared result flag before any import starts, so a success left from an earlier
	 * run cannot be read. Unlike renaming, a clashing name only warns: the alert's OK goes ahead
	 * with the import under that name, and Cancel drops it.
	 */
	public void createListFromTemplate()
	{
		isImportSuccess = false;
		
		String listName = extractListName();
		
		if(GeneralUtility.isValid(listName))
		{
			if(isListExists(listName))
			{
				alertFileNameExistsWhenCreatingFromTemplate(listName);
			}
			else
			{
				processListCreation(listName);
			}
		}
	}
	
	/**
	 * The template takes the final name and the import starts in the background. Loaders are
	 * flagged as modified right away, before the import has finished.
	 */
	public void processListCreation(String listName)
	{
		importList.setListName(listName);
		startImportList(importList);
		LoaderRefreshManager.everythingWasModified();
	}
	
	private boolean isListExists(String listName)
	{
		return DBHelper.getDBHelper(getActivity()).isListNameExists(listName);
	}
	
	private void alertFileNameExistsWhenCreatingFromTemplate(final String listName)
	{
		new AlertDialog.Builder(getActivity())
        .setTitle(R.string.listalreadyexiststitle)
        .setMessage(getResources().getText(R.string.listalreadyexiststext))
        .setIcon(android.R.drawable.ic_dialog_alert)
        .setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    	processListCreation(listName);
                    }
                })
        .setNegativeButton(android.R.string.cancel, null).show();
	}
	
    private void startImportList(ImportList importList)
    {
    	// Indeterminate and not cancelable, so the user cannot back out while the worker runs; it
    	// stays up until the handler or onDestroy dismisses it.
    	progressDialog = ProgressDialog.show(getActivity(), getResources().getText(R.string.createlistprogresstitle), 
    			getResources().getText(R.string.createlistprogresstext), true, false);
    	

        Thread thread = new Thread(new ImportListThread(importList));
        thread.start();
    }
    
    /**
     * Written by the worker thread before it posts its message, then read by handleMessage; reset
     * to false in createListFromTemplate.
     */
    private boolean isImportSuccess = false;
    
    /**
     * Runs importList on a separate thread. Any exception counts as failure, and finally always
     * posts message 0 so the progress dialog is closed on both outcomes.
     */
    private class ImportListThread implements Runnable
    {
    	private ImportList importList;
    	
    	public ImportListThread(ImportList importList)
    	{
    		this.importList = importList;
    	}
    	
        public void run() {
            try {
            	isImportSuccess = importList.importList();
			} 
            catch (Exception e) 
            {
				isImportSuccess = false;
			}
            finally
            {
            	handler.sendEmptyMessage(0);
            }
        }
    }
    
    /**
     * Built with no Looper argument, so it is bound to the thread that creates the fragment, and
     * handleMessage runs there rather than on the worker.
     */
    private Handler handler = new Handler()
    {
        public void handleMessage(Message msg) 
        {
        	// The screen was turned or closed while the work ran: this fragment is gone.
        	if (getActivity() == null)
        	{
        		return;
        	}
        	progressDialog.dismiss();
        	
        	// Failure shows an alert and keeps the screen open so Save can be tried again; success
        	// shows a toast, returns RESULT_OK to the caller and closes the activity.
        	if(!isImportSuccess)
        	{
        		alertIOException();
        	}
        	else
        	{
        		toastSuccess();
        		getActivity().setResult(Activity.RESULT_OK);
        		getActivity().finish();
        	}
        }
    };
    
    private void alertIOException()
    {
    	new AlertDialog.Builder(getActivity())
        .setTitle(R.string.listcreateerrortitle)
        .setMessage(getResources().getText(R.string.listcreateerrortext))
        .setIcon(android.R.drawable.ic_dialog_alert)
        .setPositiveButton(android.R.string.ok, null).show();
    }
    
    private void toastSuccess()
    {
    	Toast.makeText(getActivity(), getResources().getText(R.string.createlistsuccess), Toast.LENGTH_SHORT).show();
    }
    
	public void onDestroy() {
		
		// A template import still running when the screen goes keeps no window of it open.
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		// Releases the ad served under this class name.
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
