/*
 * Shows the user's lists in a loader-backed list view and runs every action on them from the
 * options menu, the long-press context menu and each row's popup menu. All three menus end in
 * onMenuItemsSelected; the two per-row menus come from addContextMenu, which stores the row's list
 * id as each item's group id. Long work (exporting every list, deleting checked items, the server
 * time check) runs on plain threads that set result fields and then message a Handler, which reads
 * those fields on the main thread. Changes are shown by marking LoaderRefreshManager as modified
 * and then calling refreshCursor, which restarts loader 0 only when a refresh is pending. Most
 * actions check Constants.GOOGLE_IAP_STATUS and open the purchase option instead when it is not 1.
 */
package com.solsavio.choreslistfrgoog.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.PopupMenu;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.solsavio.choreslistfrgoog.R;
import com.solsavio.choreslistfrgoog.activity.BackupLocationActivity;
import com.solsavio.choreslistfrgoog.activity.ImportListActivityNew;
import com.solsavio.choreslistfrgoog.activity.MyListsActivityNew;
import com.solsavio.choreslistfrgoog.activity.MyListsEditActivityNew;
import com.solsavio.choreslistfrgoog.activity.SaveListActivityNew;
import com.solsavio.choreslistfrgoog.activity.SecurityActivityNew;
import com.solsavio.choreslistfrgoog.adapter.MyListsAdapterNew;
import com.solsavio.choreslistfrgoog.ads.AdServer;
import com.solsavio.choreslistfrgoog.constants.Constants;
import com.solsavio.choreslistfrgoog.db.DBHelper;
import com.solsavio.choreslistfrgoog.db.LoaderRefreshManager;
import com.solsavio.choreslistfrgoog.db.SqliteCursorLoader;
import com.solsavio.choreslistfrgoog.iap.IPurchaseableActivity;
import com.solsavio.choreslistfrgoog.iap.SolsavioPurchasingHelper;
import com.solsavio.choreslistfrgoog.model.AsynchronousJob;
import com.solsavio.choreslistfrgoog.model.FileRow;
import com.solsavio.choreslistfrgoog.model.IAsynchronousJobCaller;
import com.solsavio.choreslistfrgoog.model.IPasteable;
import com.solsavio.choreslistfrgoog.model.ISyncableFragment;
import com.solsavio.choreslistfrgoog.model.MyList;
import com.solsavio.choreslistfrgoog.utility.ConnectionUtility;
import com.solsavio.choreslistfrgoog.utility.FileUtility;
import com.solsavio.choreslistfrgoog.utility.GeneralUtility;
import com.solsavio.choreslistfrgoog.utility.SyncUtility;

import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.StringTokenizer;

public class MyListsActivityRightPaneFragment  extends ListFragment implements 
	LoaderManager.LoaderCallbacks<Cursor>, IAsynchronousJobCaller,
	IPurchaseableActivity, ISyncableFragment
{
	/**
	 * Makes backupReminder check the last backup time at most once for this fragment instance.
	 */
	private boolean isBackupVerified = false;
	private MyListsAdapterNew myListsAdapter;
	/**
	 * The pasteable read while the last row menu was built; the paste action uses this object, not
	 * a fresh database read.
	 */
	private IPasteable currentPasteable = null;
	/**
	 * The last paste or duplicate job started, kept in a field after processJob is called.
	 */
	private AsynchronousJob currentJob = null;
	private ProgressDialog progressDialog;
	private ProgressDialog deleteAllCheckedProgressDialog;
	/**
	 * Written by SaveListThread just before it sends its message, and read by handler on the main
	 * thread.
	 */
	private boolean isSaveSuccess;
	/**
	 * Written by DeleteAllCheckedThread just before it sends its message, and read by
	 * deleteAllCheckedhandler.
	 */
	private boolean isDeleteAllCheckedSuccess;
	
	/**
	 * Context-menu and options-menu ids go through the same switch in onMenuItemsSelected, so
	 * every id in both groups must differ; the twenty values here are all distinct.
	 */
	private static final int CONTEXT_MENU_COPY_ID = 10;
	private static final int CONTEXT_MENU_PASTE_ID = 9;
	private static final int CONTEXT_MENU_EDIT_LIST_NAME_ID = 4;
	private static final int CONTEXT_MENU_DELETE_LIST_ID = 5;
	private static final int CONTEXT_MENU_EXPORT_LIST_ID = 6;
	private static final int CONTEXT_MENU_MOVE_ID = 11;
	private static final int CONTEXT_MENU_DUPLICATE_ID = 12;
	
	/**
	 * Shown only when GOOGLE_IAP_STATUS is 1; otherwise the row menu offers an entry with
	 * MENU_CLOUD_SYNC_REFRESH_ID in its place.
	 */
	private static final int CONTEXT_MENU_SHARE_ID = 20;
	
	private static final int MENU_IMPORT_LIST_ID = 1;
	private static final int MENU_EXPORT_ALL_LIST_ID = 2;
	private static final int MENU_NEW_LIST_ID = 3;
	private static final int MENU_EDIT_BACKUP_LOC_ID = 7;
	private static final int MENU_SECURITY_LIST_ID = 8;
	private static final int MENU_REARRANGE_ID = 13;
	private static final int MENU_SORT_ID = 14;
	private static final int MENU_DELETE_CHECKED_ID = 15;
	
	/**
	 * Ids 16 to 19 are used by the options menu, and 17 is also reused for the per-row prompts
	 * shown when GOOGLE_IAP_STATUS is not 1.
	 */
	private static final int MENU_CLOUD_SYNC_INITIALIZE_ID = 16;
	private static final int MENU_CLOUD_SYNC_REFRESH_ID = 17;
	private static final int MENU_CLOUD_SYNC_UPDATE_LOCAL_PASSWORD_ID = 18;
	private static final int MENU_CLOUD_SYNC_CHANGE_PASSWORD_ID = 19;
	
	/**
	 * Exposed for row views; it expects the clicked view's tag to be a
	 * MyListsAdapterNew.ViewHolder and passes that list's link id to the hosting
	 * MyListsActivityNew.
	 */
	public View.OnClickListener shareListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// Get the list represented by the clicked row.
			MyList myList = ((MyListsAdapterNew.ViewHolder) v.getTag()).myList;
			((MyListsActivityNew) getActivity()).callShareListActivity(myList.getMyListsLinkId());
		}
	};
	
	/**
	 * Only the mylists_button_popup view opens a menu; clicks from any other id are ignored.
	 */
	public View.OnClickListener popupMenuListener = new View.OnClickListener()
	{
		@Override
		public void onClick(final View v)
		{
			switch(v.getId())
			{
				case R.id.mylists_button_popup:
				{
					// Posting defers building and showing the popup until the current click has
					// been fully dispatched.
					v.post(new Runnable() {
						@Override
				        public void run() {
							showPopupMenu(v);
				        }
				    } );
				}

			}
		}
	};
	
	/**
	 * Popup clicks go through the same dispatcher as the options and context menus, so the group
	 * id carries the list id in all of them.
	 */
	public PopupMenu.OnMenuItemClickListener popupMenuItemListener = new PopupMenu.OnMenuItemClickListener()
	{
		@Override
	    public boolean onMenuItemClick(MenuItem item)
		{
			return onMenuItemsSelected(item);
		}
	};
	
	/**
	 * Shared between ServerTimeCheckThread, which writes them, and serverTimeCheckHandler, which
	 * reads them after the thread's message arrives; -1 and null mean not yet measured.
	 */
	private boolean isTimeServerCheckInProgress = false;
	private boolean isServerTimeCheckSuccess = false;
	private long serverRequestStartTime = -1;
	private long serverRequestEndTime = -1;
	private String timeCheckFinalResult = null;

	// This handler gets fired once time check is complete i.e. to work on the result sent back by the thread.
	private Handler serverTimeCheckHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			// The flag is cleared first, so a later performTimeCheck can start again even if the
			// result below is rejected or fails to parse.
			isTimeServerCheckInProgress = false;
			// If the time check succeeded and the time received back is valid and it also took less than one minute,
			// then the result is reliable.
			if( isServerTimeCheckSuccess &&
				GeneralUtility.isValid(timeCheckFinalResult) &&
				serverRequestEndTime - serverRequestStartTime < 60000)
			{
				try
				{
					long serverTime = -1;
					// The result is either a plain time value, e.g. {1249454688093}, or comma-separated
					// key=value pairs, e.g. {t=<time>,u=<interval>,v=<url>,w=<url>,x=<url>,y=<url>,z=<url>,s=<url>}.
					// The key=value form also carries the cloud service settings, which are stored as well.
					if(timeCheckFinalResult.contains(","))
					{
						String timeCheckInterval = null, timeCheckURL = null, syncURL = null,
								changePasswordURL = null, createAccountURL = null, forgotPasswordURL = null,
								loginURL = null;
						// Multi-phase value.
						StringTokenizer keyValuePairs = new StringTokenizer(timeCheckFinalResult,",");
					    while(keyValuePairs.hasMoreElements()) 
					    {
					    	// Each pair is split on '=' into a key and a value; any failure here,
					    	// such as a pair with no value or a non-numeric t or u, jumps to the
					    	// catch, so neither the settings nor the time check are written.
					    	String keyValuePair = keyValuePairs.nextElement().toString().trim();
					    	StringTokenizer keyValue = new StringTokenizer(keyValuePair,"=");
					    	while(keyValue.hasMoreElements()) 
						    {
						    	String key = keyValue.nextElement().toString().trim();
						    	String value = keyValue.nextElement().toString().trim();
						    	if(key.equals("t"))
						    	{
						    		serverTime = Long.parseLong(value);
						    	}
						    	else if(key.equals("u"))
								{
						    		timeCheckInterval = value;
						    		// Validates that the interval is numeric.
						    		Long.parseLong(timeCheckInterval);
								}
						    	else if(key.equals("v"))
								{
						    		timeCheckURL = value;
								}
						    	else if(key.equals("w"))
								{
						    		syncURL = value;
								}
						    	else if(key.equals("x"))
								{
						    		changePasswordURL = value;
								}
						    	else if(key.equals("y"))
								{
						    		createAccountURL = value;
								}
						    	else if(key.equals("z"))
								{
						    		forgotPasswordURL = value;
								}
						    	else if(key.equals("s"))
								{
						    		loginURL = value;
								}
						    }
					    }
					    
					    // The cloud settings are saved before the time comparison, so they are
					    // kept even when that comparison then fails.
					    DBHelper.getDBHelper(getActivity()).updateCloudSettings(timeCheckInterval,
					    		timeCheckURL, syncURL, changePasswordURL, createAccountURL,
					    		forgotPasswordURL, loginURL);
					}
					else
					{
						// Single value indicating the server time.
						serverTime = Long.parseLong(timeCheckFinalResult);
					}
					
					// Now compare the server time and the actual send-time, to ensure that the difference
					// is not more than three minutes.
					// Note: We are performing this step for both result formats.
					if(Math.abs(serverTime - serverRequestStartTime) > 180000)
					{
						// -1 is the same value the time fields use for not measured.
						DBHelper.getDBHelper(getActivity()).updateLastTimeCheck(-1);
						toastTimeCheckFailed();
					}
					else
					{
						// Success.
						DBHelper.getDBHelper(getActivity()).updateLastTimeCheck(serverRequestStartTime);
					}
				}
				catch(Throwable t)
				{
					// Ignore.
				}
			}
		}
	};
	
	// This handler gets fired once the backup thread is complete. It is used to invoke an alert dialog
	// with respect to the success or failure of the backup operation.
	private Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			// The screen was turned or closed while the work ran: this fragment is gone.
			if (getActivity() == null)
			{
				return;
			}
			// progressDialog is set by saveLists before the thread starts, so it is never null
			// when this message arrives.
			progressDialog.dismiss();
			if(!isSaveSuccess)
			{
				alertIOException();
			}
			else
			{
				toastSuccess();
			}
		}
	};
	
	// This handler gets fired once delete all checked items operation is complete. It is used to invoke 
	// an alert dialog with respect to the success or failure of the completion of the operation.
	private Handler deleteAllCheckedhandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			// The screen was turned or closed while the work ran: this fragment is gone.
			if (getActivity() == null)
			{
				return;
			}
			// The dialog was created in deleteAllCheckedItems before the worker thread started, so
			// it exists here.
			deleteAllCheckedProgressDialog.dismiss();
			if(isDeleteAllCheckedSuccess == false)
			{
				alertDeleteAllCheckedException();
			}
			else
			{
				toastDeleteAllCheckedSuccess();
				// This will ensure that any listviews visible/created after the operation is complete,
				// are refreshed from the database.
				LoaderRefreshManager.everythingWasModified();
				// refreshCursor restarts the loader only because everythingWasModified has just
				// marked a refresh as pending.
				refreshCursor();
			}
		}
	};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// The ad container is looked up inside the inflated layout and handed to AdServer under
		// this class's name; onResume, onPause and onDestroy use the same key.
		View v = inflater.inflate(R.layout.mylists_activity_rightpane, container, true);
		AdServer.serveAds(getClass().getName(), (ViewGroup) v.findViewById(R.id.adlayout), getActivity());
		return v;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
	    super.onActivityCreated(savedInstanceState);
	    setHasOptionsMenu(true);
	    // The adapter starts with no cursor and must be set before initLoader, because
	    // onLoadFinished swaps the loaded cursor into it.
	    myListsAdapter = new MyListsAdapterNew(this, null, true);
	    setListAdapter(myListsAdapter);
	    
	    // Loader id 0 is the same id that refreshCursor checks and restarts.
	    getActivity().getSupportLoaderManager().initLoader(0, null, this);
	    // Long-pressing a row then calls onCreateContextMenu.
	    registerForContextMenu(getListView());
	    backupReminder();
	    
	    // When cloud sync is logged in, perform a time check.
	    if(DBHelper.getDBHelper(getActivity()).getCloudSyncStatus() == 2)
	    	performTimeCheck();
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args)
	{
		// The cursor is queried here, on the calling thread, and handed ready-made to
		// SqliteCursorLoader.
		Cursor currentCursor = DBHelper.getDBHelper(getActivity()).getAllListsCursorInSortedOrder(); // Grab all mylists.
	    return new SqliteCursorLoader(getActivity(), currentCursor);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor)
	{
		myListsAdapter.swapCursor(cursor);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader)
	{
		// Clears the adapter's reference to the cursor that the loader is releasing.
		myListsAdapter.swapCursor(null);
	}
	
	/**
	 * Builds the per-row menu for both the context menu and the popup. The id passed in is the
	 * list id, stored as the group id of every item so onMenuItemsSelected can read it back with
	 * getGroupId.
	 */
	private void addContextMenu(Menu menu, int id)
	{
		// Refreshing currentPasteable here ties the later paste action to what was pasteable when
		// this menu opened.
		currentPasteable = DBHelper.getDBHelper(getActivity()).getPasteable();
	    if(currentPasteable != null)
	    {
	    	String contextMenu = currentPasteable.getContextMenuForListView();
	    	if(contextMenu != null)
	    	{
	    		// A paste entry is added only when a pasteable exists and supplies a label for the
	    		// list view.
	    		menu.add(id, CONTEXT_MENU_PASTE_ID, Menu.NONE, contextMenu);
	    	}
	    }
	    
	    menu.add(id, CONTEXT_MENU_EDIT_LIST_NAME_ID, Menu.NONE, R.string.editlistname);
	    menu.add(id, CONTEXT_MENU_DELETE_LIST_ID, Menu.NONE, R.string.delete);
	    menu.add(id, CONTEXT_MENU_EXPORT_LIST_ID, Menu.NONE, R.string.export);
	    
	    // When GOOGLE_IAP_STATUS is not 1, two entries with MENU_CLOUD_SYNC_REFRESH_ID are added
	    // (share and sync prompts); both open the purchase option when chosen.
	    if(Constants.GOOGLE_IAP_STATUS != 1)
	    	menu.add(id, MENU_CLOUD_SYNC_REFRESH_ID, Menu.NONE, R.string.cloudsharepro);
	    else
	    {
	    	menu.add(id, CONTEXT_MENU_SHARE_ID, Menu.NONE, R.string.share);
	    }
	    
	    if(Constants.GOOGLE_IAP_STATUS != 1)
	    	menu.add(id, MENU_CLOUD_SYNC_REFRESH_ID, Menu.NONE, R.string.cloudsyncpro);
	    
	    // The copy, move and duplicate entries keep the same ids in both modes; only their labels
	    // change, and the dispatcher decides whether to buy or act.
	    if(Constants.GOOGLE_IAP_STATUS != 1)
	    	menu.add(id, CONTEXT_MENU_COPY_ID, Menu.NONE, R.string.copypro);
	    else
	    	menu.add(id, CONTEXT_MENU_COPY_ID, Menu.NONE, R.string.copy);
	    
	    if(Constants.GOOGLE_IAP_STATUS != 1)
	    	menu.add(id, CONTEXT_MENU_MOVE_ID, Menu.NONE, R.string.movepro);
	    else
	    	menu.add(id, CONTEXT_MENU_MOVE_ID, Menu.NONE, R.string.move);
	    
	    if(Constants.GOOGLE_IAP_STATUS != 1)
	    	menu.add(id, CONTEXT_MENU_DUPLICATE_ID, Menu.NONE, R.string.duplicatepro);
	    else
	    	menu.add(id, CONTEXT_MENU_DUPLICATE_ID, Menu.NONE, R.string.duplicate);
	}
	
	private void showPopupMenu(View view)
	{
		PopupMenu popup;
		// Get the data that is represented in the list item whose popup menu has been opened.
		MyList myList = ((MyListsAdapterNew.ViewHolder) view.getTag()).myList;
		// The Long id is narrowed to int because menu group ids are ints.
		int id = myList.getId().intValue();
		
		popup = new PopupMenu(getActivity(), view);
	    Menu menu = popup.getMenu();
	    addContextMenu(menu, id);
	    popup.setOnMenuItemClickListener(popupMenuItemListener);
	    popup.show();
	}

	/**
	 * Restarting is skipped unless LoaderRefreshManager reports that loader 0 needs it, so callers
	 * mark a change first; restartComplete then clears that pending state.
	 */
	@Override
	public void refreshCursor()
	{
		if(LoaderRefreshManager.doINeedRefresh(0))
	    {
		    getActivity().getSupportLoaderManager().restartLoader(0, null, this);
		    LoaderRefreshManager.restartComplete(0);
	    }
	}
	
	/**
	 * Nothing happens if no list exists for the id. Owners are asked to delete the whole list;
	 * other users are asked only to remove their own share. In both cases the database change is
	 * followed by a refresh.
	 */
	private void deleteList(final long itemId)
	{
		final MyList myList = DBHelper.getDBHelper(getActivity()).getMyList(itemId);
		if(myList != null)
		{
			// Is the current user the owner of this list?
			if(DBHelper.getDBHelper(getActivity()).amIListOwner(myList.getMyListsLinkId()))
			{
				// The owner deletes the list itself.
				new AlertDialog.Builder(getActivity())
					.setTitle(R.string.confirmdelete)
					.setMessage(getResources().getText(R.string.confirmdeletelistqns) + " \"" + myList.getTitle() + "\" ?")
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							// The delete runs on the main thread inside the dialog's OK handler,
							// and the refresh follows once it returns.
							deleteMyList(itemId);
							LoaderRefreshManager.everythingWasModified();
							refreshCursor();
						}
					})
					.setNegativeButton(android.R.string.cancel, null)
					.show();
			}
			else
			{
				// If not owner, this list has been shared to the current user, so only the
				// current user's share is deleted.
				new AlertDialog.Builder(getActivity())
					.setTitle(R.string.confirmdelete)
					.setMessage(getResources().getText(R.string.confirmdeletemyselfqns))
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							deleteMyShare(myList.getMyListsLinkId());
							LoaderRefreshManager.everythingWasModified();
							refreshCursor();
						}
					})
					.setNegativeButton(android.R.string.cancel, null)
					.show();
			}
		}
	}

	private void deleteMyList(long id)
	{
		DBHelper.getDBHelper(getActivity()).deleteList(id);
	}
	
	private void deleteMyShare(String myListsLinkId)
	{
		// The stored username is used as the user key when removing that user's share.
		String myEmailId = DBHelper.getDBHelper(getActivity()).getUsername();
		DBHelper.getDBHelper(getActivity()).deleteMyUserShare(myEmailId, myListsLinkId);
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		// The menu info from a ListView registered with registerForContextMenu is an
		// AdapterContextMenuInfo, and its targetView carries the row's ViewHolder tag.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// Get the data that is represented in the list item on which context item menu has been selected.
		MyList myList = ((MyListsAdapterNew.ViewHolder) info.targetView.getTag()).myList;
		int id = myList.getId().intValue();
		// Set the header of the context-menu.
	    menu.setHeaderTitle(myList.getTitle());
	    addContextMenu(menu, id);
	}
	
	/**
	 * Context items share the same id space and dispatcher as the options menu.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		return onMenuItemsSelected(item);
	}
	
	/**
	 * Rebuilt on each supportInvalidateOptionsMenu call, so it reflects the current sort type,
	 * cloud sync status and GOOGLE_IAP_STATUS. The third argument of each add sets the display
	 * order from 1 to 11.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		int previousSortOption = DBHelper.getDBHelper(getActivity()).getMyListsSortType();
		int cloudSyncStatus = DBHelper.getDBHelper(getActivity()).getCloudSyncStatus();
		MenuItem item = menu.add(Menu.NONE, MENU_NEW_LIST_ID, 1, R.string.newlist);
		item.setIcon(R.drawable.ic_action_add);
		MenuItemCompat.setShowAsAction(item, MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);
		
		if(Constants.GOOGLE_IAP_STATUS == 1)
		{
			// Only status values 1 and 2 add a cloud action bar item; any other value adds none
			// here.
			switch(cloudSyncStatus)
			{
				case 1:
				{
					item = menu.add(Menu.NONE, MENU_CLOUD_SYNC_INITIALIZE_ID, 2, R.string.cloudsync);
					item.setIcon(R.drawable.cloud_add);
					MenuItemCompat.setShowAsAction(item, MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);
					break;
				}
				
				case 2:
				{
					item = menu.add(Menu.NONE, MENU_CLOUD_SYNC_REFRESH_ID, 2, R.string.cloudsync);
					item.setIcon(R.drawable.cloud_refresh);
					MenuItemCompat.setShowAsAction(item, MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);
					break;
				}
			}
		}
		
		item = menu.add(Menu.NONE, MENU_EXPORT_ALL_LIST_ID, 3, R.string.exportAll);
		item.setIcon(R.drawable.ic_action_save);
		MenuItemCompat.setShowAsAction(item, MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);
		
		item = menu.add(Menu.NONE, MENU_EDIT_BACKUP_LOC_ID, 4, R.string.changebackuploc);
		item.setIcon(R.drawable.ic_action_save);
		MenuItemCompat.setShowAsAction(item, MenuItemCompat.SHOW_AS_ACTION_NEVER);
		
		// When GOOGLE_IAP_STATUS is not 1, both cloud prompts reuse MENU_CLOUD_SYNC_REFRESH_ID, so
		// selecting either opens the purchase option.
		if(Constants.GOOGLE_IAP_STATUS != 1)
		{
			item = menu.add(Menu.NONE, MENU_CLOUD_SYNC_REFRESH_ID, 5, R.string.cloudsyncpro);
			item.setIcon(R.drawable.cloud_refresh);
			MenuItemCompat.setShowAsAction(item, MenuItemCompat.SHOW_AS_ACTION_NEVER);
		}
		
		if(Constants.GOOGLE_IAP_STATUS != 1)
		{
			item = menu.add(Menu.NONE, MENU_CLOUD_SYNC_REFRESH_ID, 5, R.string.cloudsharepro);
			item.setIcon(R.drawable.cloud_refresh);
			MenuItemCompat.setShowAsAction(item, MenuItemCompat.SHOW_AS_ACTION_NEVER);
		}
		
		if(Constants.GOOGLE_IAP_STATUS != 1)
			item = menu.add(Menu.NONE, MENU_IMPORT_LIST_ID, 5, R.string.importlpro);
		else
			item = menu.add(Menu.NONE, MENU_IMPORT_LIST_ID, 5, R.string.importl);
		item.setIcon(android.R.drawable.ic_menu_upload);
		MenuItemCompat.setShowAsAction(item, MenuItemCompat.SHOW_AS_ACTION_NEVER);
		
		if(Constants.GOOGLE_IAP_STATUS != 1)
			item = menu.add(Menu.NONE, MENU_DELETE_CHECKED_ID, 6, R.string.deleteallcheckedpro);
		else
			item = menu.add(Menu.NONE, MENU_DELETE_CHECKED_ID, 6, R.string.deleteallchecked);
		item.setIcon(R.drawable.ic_action_delete);
		MenuItemCompat.setShowAsAction(item, MenuItemCompat.SHOW_AS_ACTION_WITH_TEXT);
		
		if(Constants.GOOGLE_IAP_STATUS != 1)
			item = menu.add(Menu.NONE, MENU_SECURITY_LIST_ID, 7, R.string.securitypro);
		else
			item = menu.add(Menu.NONE, MENU_SECURITY_LIST_ID, 7, R.string.security);
		item.setIcon(R.drawable.ic_action_secure);
		MenuItemCompat.setShowAsAction(item, MenuItemCompat.SHOW_AS_ACTION_NEVER);
		
		if(Constants.GOOGLE_IAP_STATUS != 1)
			item = menu.add(Menu.NONE, MENU_SORT_ID, 8, R.string.picksortoptiontitlepro);
		else
			item = menu.add(Menu.NONE, MENU_SORT_ID, 8, R.string.picksortoptiontitle);
		item.setIcon(R.drawable.ic_action_sort_by_size);
		MenuItemCompat.setShowAsAction(item, MenuItemCompat.SHOW_AS_ACTION_WITH_TEXT);
		
		// Sort type 2 is the third choice in displaySortOptions (the sortoptionmanual label), and
		// only then is the rearrange entry shown.
		if(previousSortOption == 2)
		{
			if(Constants.GOOGLE_IAP_STATUS != 1)
				item = menu.add(Menu.NONE, MENU_REARRANGE_ID, 9, R.string.arrangepro);
			else
				item = menu.add(Menu.NONE, MENU_REARRANGE_ID, 9, R.string.arrange);
			item.setIcon(R.drawable.ic_action_sort_by_size);
			MenuItemCompat.setShowAsAction(item, MenuItemCompat.SHOW_AS_ACTION_WITH_TEXT);
		}
		
		// The two password entries appear for every cloud sync status other than 1.
		if(cloudSyncStatus != 1)
		{
			item = menu.add(Menu.NONE, MENU_CLOUD_SYNC_CHANGE_PASSWORD_ID, 10, R.string.changeCloudPassword);
			item.setIcon(R.drawable.cloud_refresh);
			MenuItemCompat.setShowAsAction(item, MenuItemCompat.SHOW_AS_ACTION_NEVER);
			
			item = menu.add(Menu.NONE, MENU_CLOUD_SYNC_UPDATE_LOCAL_PASSWORD_ID, 11, R.string.updatelocalCloudPassword);
			item.setIcon(R.drawable.cloud_refresh);
			MenuItemCompat.setShowAsAction(item, MenuItemCompat.SHOW_AS_ACTION_NEVER);
		}
	    super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		return onMenuItemsSelected(item);
	}
	
	/**
	 * Asks for confirmation before exporting every list; the confirmed path checks storage again
	 * in saveLists.
	 */
	private void saveAllLists()
	{
		new AlertDialog.Builder(getActivity())
			.setTitle(R.string.confirmsaveallliststitle)
			.setMessage(R.string.confirmsavealllists)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					saveLists();
				}
			})
			.setNegativeButton(android.R.string.cancel, null)
			.show();
	}
	
	/**
	 * Clears the previous result so the handler cannot read stale values from an earlier check.
	 */
	private void initializeTimeCheckMemberVariables()
	{
		isTimeServerCheckInProgress = false;
		isServerTimeCheckSuccess = false;
		serverRequestStartTime = -1;
		serverRequestEndTime = -1;
		timeCheckFinalResult = null;
	}
	
	/**
	 * A check starts only when none is running, the database says a check is due, and the network
	 * is available; otherwise nothing starts and the in-progress flag stays false.
	 */
	private void performTimeCheck()
	{
		if(!isTimeServerCheckInProgress)
		{
			if(DBHelper.getDBHelper(getActivity()).isItTimeToCheckTime())
			{
				initializeTimeCheckMemberVariables();
				if(GeneralUtility.isNetworkAvailable(getActivity()))
				{
					Thread thread = new Thread(new ServerTimeCheckThread());
					// Set here, not on the worker, so a second call does not start another check.
					isTimeServerCheckInProgress = true;
				    thread.start();
				}
			}
		}
	}
	
	private void toastTimeCheckFailed()
	{
		Toast.makeText(getActivity(), getResources().getText(R.string.timecheckfailure), Toast.LENGTH_LONG).show();
	}
	
	private void saveLists()
	{
		if(!FileUtility.isExternalStorageAvailableForWriting())
		{
			alertExternalStorageNotAvailable();
		}
		else
		{
			// An indeterminate, non-cancelable progress dialog stays open until handler dismisses
			// it after the worker's message.
			progressDialog = ProgressDialog.show(getActivity(), getResources().getText(R.string.savinglistsprogresstitle),
	               getResources().getText(R.string.savinglistsprogress), true, false);
			Thread thread = new Thread(new SaveListThread());
		    thread.start();
		}
	}
	
	private void alertExternalStorageNotAvailable()
	{
		new AlertDialog.Builder(getActivity())
			.setTitle(R.string.externalstoragenatitle)
			.setMessage(getResources().getText(R.string.externalstoragenatext))
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setPositiveButton(android.R.string.ok, null)
			.show();
	}
	
	private void alertIOException()
	{
		new AlertDialog.Builder(getActivity())
			.setTitle(R.string.listsaveerrortitle)
			.setMessage(getResources().getText(R.string.listsaveerrortext))
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setPositiveButton(android.R.string.ok, null)
			.show();
	}
	
	private void toastSuccess()
	{
		Toast.makeText(getActivity(), getResources().getText(R.string.alllistssavesuccess), Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Exports every list as a .csv file into the current export directory. Any failure, including
	 * on one list midway, marks the whole save as failed, and files written before it stay on
	 * disk.
	 */
	private class SaveListThread implements Runnable
	{
		public SaveListThread()
		{
		}
		
		@Override
		public void run()
		{
			// The database needs to be read. Therefore, this work runs on a different thread.
			try
			{
				List<MyList> listMyLists = getAllLists();
				String currentExportPath = getCurrentExportPath();
				File file = new File(currentExportPath);
				// mkdirs() creates any missing parent directory as well.
				if(!file.exists())
				{
					// Directory does not exist. Try to create it.
					if(!file.mkdirs())
					{
						// If directory was not created, then throw exception.
						throw new Exception("unable to create directory");
					}
				}
				
				for(MyList myList: listMyLists)
				{
					String listName = myList.getTitle();
					// Example: a list whose title comes out of removeExtraSpaces as "Weekly
					// Chores" is saved as the export path followed by "Weekly-Chores.csv".
					String fileName = GeneralUtility.removeExtraSpaces(listName).replaceAll(" ", "-");
					// The file name is appended directly to the export path, so that path needs
					// its trailing separator for the file to land inside the directory.
					String sdFileName =  currentExportPath + fileName + ".csv";
					
					FileUtility.saveList(getAllRows(myList.getMyListsLinkId()), sdFileName);
				}
				isSaveSuccess = true;
			}
			catch(Exception e)
			{
				isSaveSuccess = false;
			}
			finally
			{
				// Sent from finally, so the progress dialog is dismissed whether the export
				// succeeded or threw.
				handler.sendEmptyMessage(0);
			}
		}
	}
	
	/**
	 * Times one HTTPS POST to the stored time-check URL, using 30,000 ms for each of the two
	 * timeout arguments. The end time is recorded only when the request returns, so a failed
	 * request leaves it at -1 and the handler rejects the result.
	 */
	private class ServerTimeCheckThread implements Runnable
	{
		public ServerTimeCheckThread()
		{
		}
		
		@Override
		public void run()
		{
			// The server request must not run on the UI thread.
			try
			{
				isServerTimeCheckSuccess = false;
				serverRequestStartTime = GeneralUtility.getCurrentTime();
				timeCheckFinalResult = ConnectionUtility.httpsPostConnect(30000,
						30000, DBHelper.getDBHelper(getActivity()).getCloudServerTimeCheckUrl(), null);
				serverRequestEndTime = GeneralUtility.getCurrentTime();
				isServerTimeCheckSuccess = true;
			}
			catch(RuntimeException re)
			{
				isServerTimeCheckSuccess = false;
			}
			catch(Exception e)
			{
				isServerTimeCheckSuccess = false;
			}
			finally
			{
				// Always sent, so serverTimeCheckHandler runs and clears the in-progress flag even
				// after a failure.
				serverTimeCheckHandler.sendEmptyMessage(0);
			}
		}
	}
	
	/**
	 * Runs the database delete off the main thread and reports through deleteAllCheckedhandler,
	 * which dismisses the progress dialog and refreshes on success.
	 */
	private class DeleteAllCheckedThread implements Runnable
	{
		public DeleteAllCheckedThread()
		{
		}
		
		@Override
		public void run()
		{
			try
			{
				// Deletes all checked items in all rows. "null" parameter is used to denote that
				// all rows should be processed.
				DBHelper.getDBHelper(getActivity()).deleteAllCheckedItems(null, null);	
				isDeleteAllCheckedSuccess = true;
			}
			catch(Exception e)
			{
				isDeleteAllCheckedSuccess = false;
			}
			finally
			{
				deleteAllCheckedhandler.sendEmptyMessage(0);
			}
		}
	}
	
	private List<MyList> getAllLists()
	{
		return DBHelper.getDBHelper(getActivity()).getAllLists();
	}
	
	private List<FileRow> getAllRows(String myListsLinkId)
	{
		return DBHelper.getDBHelper(getActivity()).getAllCategoriesAndItems(myListsLinkId);
	}
	
	private String getCurrentExportPath()
	{
		return DBHelper.getDBHelper(getActivity()).getCurrentExportPath();
	}
	
	/**
	 * If no backup time is stored, no reminder is shown, but the check still counts as done for
	 * this instance.
	 */
	private void backupReminder()
	{
		// This code makes sure that this check is executed only once during the lifetime of this fragment.
		if(!isBackupVerified)
		{
			String lastBackupStr = DBHelper.getDBHelper(getActivity()).getLastBackupTime();
			if(lastBackupStr != null)
			{
				// The stored value is parsed as milliseconds; a non-numeric string would throw
				// from here.
				long lastBackupMilliseconds = Long.valueOf(lastBackupStr);
				long currentMilliseconds = new Date().getTime();
				// 60 * 60 * 24 * 7 * 1000 is 604,800,000 ms; for example, a last backup eight days
				// ago is about 691,200,000 ms old, which exceeds it and triggers the reminder.
				if(currentMilliseconds - lastBackupMilliseconds >
						60 * 60 * 24 * 7 * 1000) // If there hasn't been a backup in one week, remind the user.
				{
					DBHelper.getDBHelper(getActivity()).updateLastBackup();
					Toast.makeText(getActivity(), getResources().getText(R.string.backupReminder), 
							Toast.LENGTH_LONG).show();
				}
			}
			isBackupVerified = true;
		}
	}

	/**
	 * Shared handler for options, context and popup menu items. Row actions read the list id from
	 * item.getGroupId(), set by addContextMenu; options items use group Menu.NONE. Returns true
	 * for every handled id and false otherwise, so unknown items continue through normal menu
	 * dispatch.
	 */
	public boolean onMenuItemsSelected(MenuItem item)
	{
		switch(item.getItemId())
		{
			case MENU_EXPORT_ALL_LIST_ID:
			{
				// Storage is checked before the confirmation dialog appears, and saveLists checks
				// it again after confirmation.
				if(!FileUtility.isExternalStorageAvailableForWriting())
				{
					alertExternalStorageNotAvailable();
				}
				else
				{
					saveAllLists();
				}
				
				return true;
			}
			case MENU_IMPORT_LIST_ID:
			{
				if(Constants.GOOGLE_IAP_STATUS != 1)
				{
					SolsavioPurchasingHelper.getSolsavioPurchasingHelper(this).invokePurchaseOption();
				}
				else
				{
					Intent intent = new Intent(getActivity(), ImportListActivityNew.class);
					startActivity(intent);	
				}
				
				return true;
			}
			case MENU_NEW_LIST_ID:
			{
				boolean bAllowNewList = true;
				// When GOOGLE_IAP_STATUS is not 1, a new list is blocked once the count reaches
				// TOTAL_LISTS_SUPPORTED_FOR_FREE_APP; the purchasing helper is initialized before
				// the dialog so its Yes button can display the purchase option.
				if(Constants.GOOGLE_IAP_STATUS != 1)
				{
					// Check whether user has reached the limit for the number of lists supported by the free app.
					int totalLists = DBHelper.getDBHelper(getActivity()).getTotalNumberOfLists();
					if(totalLists >= Constants.TOTAL_LISTS_SUPPORTED_FOR_FREE_APP)
					{
						bAllowNewList = false;
						SolsavioPurchasingHelper.getSolsavioPurchasingHelper(this).initialize();
						new AlertDialog.Builder(getActivity())
							.setTitle(R.string.upgradeoptiontitle)
							.setMessage(getResources().getText(R.string.listupgradeoptiontext))
							.setIcon(android.R.drawable.ic_dialog_alert)
							.setPositiveButton(android.R.string.yes,
									new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int which)
								{
									displayPurchaseOption();
								}
							})
							.setNegativeButton(android.R.string.no, null)
							.show();
					}
				}
				
				if(bAllowNewList)
				{
					Intent intent = new Intent(getActivity(), MyListsEditActivityNew.class);
					// Request code 148 is also used when editing a list name, so both flows return
					// under the same code.
					startActivityForResult(intent, 148);
				}
				
				return true;
			}
			case MENU_SECURITY_LIST_ID:
			{
				if(Constants.GOOGLE_IAP_STATUS != 1)
				{
					SolsavioPurchasingHelper.getSolsavioPurchasingHelper(this).invokePurchaseOption();
				}
				else
				{
					Intent intent = new Intent(getActivity(), SecurityActivityNew.class);
	    			startActivity(intent);
				}
				
				return true;
			}
			
			case MENU_CLOUD_SYNC_INITIALIZE_ID:
			{
				((MyListsActivityNew) getActivity()).callCloudLoginActivity();
				return true;
			}
			
			case MENU_CLOUD_SYNC_REFRESH_ID:
			{
				if(Constants.GOOGLE_IAP_STATUS != 1)
				{
					SolsavioPurchasingHelper.getSolsavioPurchasingHelper(this).invokePurchaseOption();
				}
				else
				{
					SyncUtility.performSync(this);
				}
				return true;
			}
			
			case MENU_CLOUD_SYNC_UPDATE_LOCAL_PASSWORD_ID:
			{
				((MyListsActivityNew) getActivity()).callCloudUpdateLocalPasswordActivity();
				return true;
			}
			
			case MENU_CLOUD_SYNC_CHANGE_PASSWORD_ID:
			{
				((MyListsActivityNew) getActivity()).callCloudChangePasswordActivity();
				return true;
			}
			
			case CONTEXT_MENU_PASTE_ID:
			{
				if(Constants.GOOGLE_IAP_STATUS != 1)
				{
					SolsavioPurchasingHelper.getSolsavioPurchasingHelper(this).invokePurchaseOption();
				}
				else
				{
					if(currentPasteable != null)
					{
						// The group id is the target row's list id, and the pasteable is the one
						// captured when the menu was built.
						long listId = item.getGroupId();
						currentJob = new AsynchronousJob(getActivity(), this, 2,
								R.string.generalPasteErrorTitle, R.string.generalPasteErrorText,
								R.string.generalPasteSuccessToast, listId, null, currentPasteable);
						// Marked as modified before the job starts, so the next refreshCursor call
						// reloads the lists.
						LoaderRefreshManager.everythingWasModified();
						currentJob.processJob();
					}
				}
	    		return true;
			}
			
			case CONTEXT_MENU_COPY_ID:
			{
				if(Constants.GOOGLE_IAP_STATUS != 1)
				{
					SolsavioPurchasingHelper.getSolsavioPurchasingHelper(this).invokePurchaseOption();
				}
				else
				{
					long listId = item.getGroupId();
					// Copy and move call copyOrMoveList synchronously on the main thread with mode
					// 1 or 2, and the success dialog shows once the call returns.
					DBHelper.getDBHelper(getActivity()).copyOrMoveList(listId, 1);
					new AlertDialog.Builder(getActivity())
						.setTitle(R.string.copysuccessfultitle)
						.setMessage(getResources().getText(R.string.copysuccessfulListtext))
						.setIcon(android.R.drawable.ic_dialog_info)
						.setPositiveButton(android.R.string.ok, null)
						.show();
				}
				
	    		return true;
			}
			
			case CONTEXT_MENU_MOVE_ID:
			{
				if(Constants.GOOGLE_IAP_STATUS != 1)
				{
					SolsavioPurchasingHelper.getSolsavioPurchasingHelper(this).invokePurchaseOption();
				}
				else
				{
					long listId = item.getGroupId();
					DBHelper.getDBHelper(getActivity()).copyOrMoveList(listId, 2);
					new AlertDialog.Builder(getActivity())
						.setTitle(R.string.movesuccessfultitle)
						.setMessage(getResources().getText(R.string.movesuccessfulListtext))
						.setIcon(android.R.drawable.ic_dialog_info)
						.setPositiveButton(android.R.string.ok, null)
						.show();
				}
				return true;
			}
			
			case CONTEXT_MENU_DUPLICATE_ID:
			{
				if(Constants.GOOGLE_IAP_STATUS != 1)
				{
					SolsavioPurchasingHelper.getSolsavioPurchasingHelper(this).invokePurchaseOption();
				}
				else
				{
					long listId = item.getGroupId();
					// Job type 1 with no pasteable, compared with type 2 carrying the pasteable
					// for paste.
					currentJob = new AsynchronousJob(getActivity(), this, 1,
							R.string.duplicateerrortitle, R.string.duplicatelisterrortext,
							R.string.duplicatelistsuccesstoast, listId, null, null);
					LoaderRefreshManager.everythingWasModified();
					currentJob.processJob();
				}
				return true;
			}
			
			case MENU_REARRANGE_ID:
			{
				if(Constants.GOOGLE_IAP_STATUS != 1)
				{
					SolsavioPurchasingHelper.getSolsavioPurchasingHelper(this).invokePurchaseOption();
				}
				else
				{
					((MyListsActivityNew) getActivity()).callRearrangeActivity();
				}
				return true;
			}
			
			case MENU_SORT_ID:
			{
				if(Constants.GOOGLE_IAP_STATUS != 1)
				{
					SolsavioPurchasingHelper.getSolsavioPurchasingHelper(this).invokePurchaseOption();
				}
				else
				{
					displaySortOptions();
				}
				return true;
			}
			
			case MENU_DELETE_CHECKED_ID:
			{
				if(Constants.GOOGLE_IAP_STATUS != 1)
				{
					SolsavioPurchasingHelper.getSolsavioPurchasingHelper(this).invokePurchaseOption();
				}
				else
				{
					alertConfirmDeleteChecked();
				}
				return true;
			}
			
			case CONTEXT_MENU_SHARE_ID:
			{
				// Status 1 leads to the login screen and status 2 to sharing; for any other status
				// the item does nothing but still reports handled.
				switch(DBHelper.getDBHelper(getActivity()).getCloudSyncStatus())
				{
					case 1:
					{
						((MyListsActivityNew) getActivity()).callCloudLoginActivity();
						break;
					}
					
					case 2:
					{
						long listId = item.getGroupId();
						MyList myListToShare = DBHelper.getDBHelper(getActivity()).getMyList(listId);
						((MyListsActivityNew) getActivity()).callShareListActivity(myListToShare.getMyListsLinkId());
						break;
					}
				}
				
				return true;
			}
			
			case CONTEXT_MENU_DELETE_LIST_ID:
			{
				long listId = item.getGroupId();
				deleteList(listId);
	    		return true;
			}
			
			// Passing sel_mylists_id opens the same edit screen as a new list, set up to work on
			// an existing one.
			case CONTEXT_MENU_EDIT_LIST_NAME_ID:
			{
				long listId = item.getGroupId();
				Intent intent = new Intent(getActivity(), MyListsEditActivityNew.class);
    			intent.putExtra("sel_mylists_id", listId);
    			startActivityForResult(intent, 148);
	    		return true;
			}
			
			case CONTEXT_MENU_EXPORT_LIST_ID:
			{
				long listId = item.getGroupId();
	    		if(!FileUtility.isExternalStorageAvailableForWriting())
				{
		    		new AlertDialog.Builder(getActivity())
		    		.setTitle(R.string.externalstoragenatitle)
		    		.setMessage(getResources().getText(R.string.externalstoragenatext))
		    		.setIcon(android.R.drawable.ic_dialog_alert)
		    		.setPositiveButton(android.R.string.ok, null)
		    		.show();
				}
				else
				{
					Intent intent = new Intent(getActivity(), SaveListActivityNew.class);
					// The title becomes the suggested file name, and cal_activity 2 is passed to
					// the save screen, as it is to the backup location screen.
					MyList myList = DBHelper.getDBHelper(getActivity()).getMyList(listId);
					String defaultListName = myList.getTitle();
					intent.putExtra("def_list_name", defaultListName);
					intent.putExtra("sel_mylists_link_id", myList.getMyListsLinkId());
					intent.putExtra("cal_activity", 2);
			        startActivity(intent);
				}
	    		return true;
			}
			
			case MENU_EDIT_BACKUP_LOC_ID:
			{
    			Intent intent = new Intent(getActivity(), BackupLocationActivity.class);
				intent.putExtra("cal_activity", 2);
    			startActivity(intent);
	    		return true;
			}
			
			default:
			{
				return false;
			}
		}
	}
	
	private void displayPurchaseOption()
	{
		SolsavioPurchasingHelper.getSolsavioPurchasingHelper(this).displayPurchaseOption();
	}
	
	/**
	 * Rebuilds the menu and list for the new cloud state, then tries a time check (still gated by
	 * isItTimeToCheckTime and network) before syncing.
	 */
	public void afterSuccesfulLogin()
	{
		refreshAll();
		// Try initializing time estimate.
		performTimeCheck();
		// Now attempt synchronization.
		SyncUtility.performSync(this);
	}
	
	/**
	 * Runs the same steps as after a login.
	 */
	public void afterSuccesfulCreateAccount()
	{
		refreshAll();
		// Try initializing time estimate.
		performTimeCheck();
		// Now attempt synchronization.
		SyncUtility.performSync(this);
	}
	
	/**
	 * Invalidating the options menu makes onCreateOptionsMenu run again, so the cloud and sort
	 * entries match the current state.
	 */
	@Override
	public void refreshAll()
	{
		getActivity().supportInvalidateOptionsMenu();
	    LoaderRefreshManager.everythingWasModified();
		refreshCursor();
	}
	
	/**
	 * Shows the three sort choices with the stored one preselected. Picking the current choice
	 * only closes the dialog; any index other than 0 or 1 is treated as 2.
	 */
	private void displaySortOptions()
	{
		CharSequence[] sortOptions = {getString(R.string.sortoptionasc),
				getString(R.string.sortoptiondesc), getString(R.string.sortoptionmanual)};
		final int previousSortOption = DBHelper.getDBHelper(getActivity()).getMyListsSortType();
		new AlertDialog.Builder(getActivity())
		.setTitle(R.string.picksortoptiontitle)
		.setSingleChoiceItems(sortOptions, previousSortOption,
				new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int selectedOption)
			{
				switch(selectedOption)
				{
					case 0:
					{
						if(previousSortOption != 0)
						{
							DBHelper.getDBHelper(getActivity()).updateMyListsSortType(0);
							// The menu is rebuilt because the rearrange entry depends on the sort
							// type.
							getActivity().supportInvalidateOptionsMenu();
							LoaderRefreshManager.everythingWasModified();
							refreshCursor();
						}
						break;
					}
					
					case 1:
					{
						if(previousSortOption != 1)
						{
							DBHelper.getDBHelper(getActivity()).updateMyListsSortType(1);
							getActivity().supportInvalidateOptionsMenu();
							LoaderRefreshManager.everythingWasModified();
							refreshCursor();
						}
						break;
					}
					
					default:
					{
						// For the third choice the rearrange screen is opened instead of calling
						// refreshCursor; the list is marked as modified so it reloads when this
						// fragment resumes.
						if(previousSortOption != 2)
						{
							DBHelper.getDBHelper(getActivity()).updateMyListsSortType(2);
							getActivity().supportInvalidateOptionsMenu();
							LoaderRefreshManager.everythingWasModified();
							((MyListsActivityNew) getActivity()).callRearrangeActivity();
						}
						break;
					}
				}
				dialog.dismiss();
			}
		})
		.show();
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id)
	{
		MyList myList = DBHelper.getDBHelper(getActivity()).getMyList(id);
		((MyListsActivityNew) getActivity()).callCategoryListActivity(myList.getMyListsLinkId());
    }
	
	private void alertConfirmDeleteChecked()
	{
		new AlertDialog.Builder(getActivity())
			.setTitle(R.string.deleteallcheckedtitle)
			.setMessage(getResources().getText(R.string.deleteallcheckedmylistview))
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					deleteAllCheckedItems();
				}
			})
			.setNegativeButton(android.R.string.cancel, null)
			.show();
	}
	
	/**
	 * The progress dialog is stored in a field so deleteAllCheckedhandler and onDestroy can
	 * dismiss it.
	 */
	private void deleteAllCheckedItems()
	{
		deleteAllCheckedProgressDialog = ProgressDialog.show(getActivity(), getResources().getText(R.string.deleteallcheckedprogresstitle),
	               getResources().getText(R.string.deleteallcheckedprogresstext), true, false);
		Thread thread = new Thread(new DeleteAllCheckedThread());
	    thread.start();
	}
	
	private void toastDeleteAllCheckedSuccess()
	{
		Toast.makeText(getActivity(), getResources().getText(R.string.deleteallcheckedsuccess), Toast.LENGTH_SHORT).show();
	}
	
	private void alertDeleteAllCheckedException()
	{
		new AlertDialog.Builder(getActivity())
			.setTitle(R.string.deleteallcheckedfailtitle)
			.setMessage(getResources().getText(R.string.deleteallcheckedfailtext))
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setPositiveButton(android.R.string.ok, null)
			.show();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Reload the lists if they were modified elsewhere.
		refreshCursor();
		// The ad is resumed under the same class-name key used when it was served.
		AdServer.resumeAd(getClass().getName());
	}
	
	@Override
	public void onDestroy()
	{
	    // Work still running when the screen goes keeps no window of it open.
	    if (progressDialog != null)
	    {
	        progressDialog.dismiss();
	    }
	    if (deleteAllCheckedProgressDialog != null)
	    {
	        deleteAllCheckedProgressDialog.dismiss();
	    }
	    super.onDestroy();
	    AdServer.destroyAd(getClass().getName());
	    // Releases the purchasing helper bound to this fragment.
	    SolsavioPurchasingHelper.getSolsavioPurchasingHelper(this).destroy();
	}
	
	@Override
	public void onPause()
	{
        // The ad is paused before the fragment itself pauses.
        AdServer.pauseAd(getClass().getName());
		super.onPause();
	}

	@Override
	public void onPurchaseFail()
	{
		SolsavioPurchasingHelper.getSolsavioPurchasingHelper(this).invokeOnPurchaseFailed();
	}

	@Override
	public void onPurchaseSuccess()
	{
		// Report the upgrade to the caller and close the activity.
		getActivity().setResult(147);
		// Finishing right after setting the result hands the result code 147 back to the activity
		// that started this one.
		getActivity().finish();
	}
	
	@Override
	public void onUserPreviouslyBoughtUpgrade()
	{
		// A previously bought upgrade is handled in the same way as a new purchase.
		onPurchaseSuccess();
	}
}
