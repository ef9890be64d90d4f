/*
 * Shows who a shared list is shared with, lets the list owner add people, and lets any user remove
 * a share after confirming. When the activity is created, it reads the list link id from the
 * launching intent. It then loads the undeleted shares from DBHelper, sorts them, and gives a copy
 * to ShareListAdapter, along with whether the current user owns the list and the user's own email.
 * The allUserLists field is the working data, and each change rebuilds the adapter from it. Rows
 * call back through deleteButtonListener, which picks the confirmation dialog by comparing the
 * row's email with the user's own.
 */
package com.solsavio.choreslistfrgoog.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.solsavio.choreslistfrgoog.R;
import com.solsavio.choreslistfrgoog.activity.ShareListActivityNew;
import com.solsavio.choreslistfrgoog.adapter.ShareListAdapter;
import com.solsavio.choreslistfrgoog.db.DBHelper;
import com.solsavio.choreslistfrgoog.db.LoaderRefreshManager;
import com.solsavio.choreslistfrgoog.model.ISyncableFragment;
import com.solsavio.choreslistfrgoog.model.UserList;
import com.solsavio.choreslistfrgoog.utility.SyncUtility;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ShareListActivityRightPaneFragment extends ListFragment implements ISyncableFragment {

	/**
	 * Link id of the list being shown, taken from the "sel_mylists_link_id" extra; null until
	 * onActivityCreated assigns it.
	 */
	private String myListsLinkId;
	private ShareListAdapter shareListAdapter;
	/**
	 * Sorted shares from populateAllLists; refreshAdapter copies from this list, so changes must
	 * be made here first.
	 */
	private List <UserList> allUserLists;
	private String myEmailId;
	
	//Menu variables starts
	private static final int MENU_CANCEL_ID = Menu.FIRST+1;
	private static final int MENU_ADD_ACCOUNT_ID = Menu.FIRST+2;
	private static final int MENU_CLOUD_SYNC_REFRESH_ID = Menu.FIRST+3;
	//Menu variables ends
	
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.share_list_activity_rightpane, container, true);
        return v;
    }
    
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
        // Requires the launching intent to carry extras; getExtras() is dereferenced directly.
        myListsLinkId = getActivity().getIntent().getExtras().getString("sel_mylists_link_id");
        populateAllLists();
        // The adapter receives a separate list, so it and allUserLists are distinct objects.
        List<UserList> allUserListsForAdapter = new ArrayList<UserList>();
    	allUserListsForAdapter.addAll(allUserLists);
    	myEmailId=DBHelper.getDBHelper(getActivity()).getUsername();
    	// The ownership flag and own email are computed once here and passed to the adapter.
    	shareListAdapter = new ShareListAdapter(this, R.layout.share_list_row, allUserListsForAdapter,DBHelper.getDBHelper(getActivity()).amIListOwner(myListsLinkId),myEmailId);
		setListAdapter(shareListAdapter);
        displayTitle();
    }
    
    /**
     * Sets the list's name as the action bar title with a fixed subtitle; the host must be an
     * ActionBarActivity or the cast throws.
     */
    private void displayTitle() {
    	String listTitle = DBHelper.getDBHelper(getActivity()).getListName(myListsLinkId);
    	((ActionBarActivity) getActivity()).getSupportActionBar().setTitle(listTitle);
    	((ActionBarActivity) getActivity()).getSupportActionBar().setSubtitle(getResources().getText(R.string.sharelist));
    }
    
    /**
     * Reloads from the database rather than inserting the new entry, so the new share lands in its
     * sorted place.
     */
    public void applyNewAccountAdded(){
    	populateAllLists();
    	refreshAdapter();
    }
    
    /**
     * Confirmation before removing the user's own share; cancel just dismisses.
     */
    public void alertDeleteMyShare(final UserList selectedUserList) {
	    new AlertDialog.Builder(getActivity())
	     .setTitle(R.string.confirmdelete)
	     .setMessage(getResources().getText(R.string.confirmdeletemyselfqns))
	     .setIcon(android.R.drawable.ic_dialog_alert)
	     .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
	      public void onClick(DialogInterface dialog, int whichButton) {
	    	 deleteMyShare(selectedUserList);
	      }
	     })
	    .setNegativeButton(android.R.string.cancel, null)
	    .show();
	}
    
    public void alertDeleteOtherShare(final UserList selectedUserList) {
	    new AlertDialog.Builder(getActivity())
	     .setTitle(R.string.confirmdelete)
	     .setMessage(String.format(getActivity().getResources().getString(R.string.confirmdeleteothersqns),selectedUserList.getEmailId()))
	     .setIcon(android.R.drawable.ic_dialog_alert)
	     .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
	      public void onClick(DialogInterface dialog, int whichButton) {
	    	 deleteOtherShare(selectedUserList);
	      }
	     })
	    .setNegativeButton(android.R.string.cancel, null)
	    .show();
	}
    
    /**
     * Deletes the share row, then drops the entry from the local list and rebuilds the adapter
     * without re-querying; remove relies on UserList equality to find the entry.
     */
    private void deleteOtherShare(UserList userList) {
    	DBHelper.getDBHelper(getActivity()).deleteUserShare(userList.getEmailId(),userList.getMyListsLinkId());
    	allUserLists.remove(userList);
    	refreshAdapter();
    	toastMessage(String.format(getActivity().getResources().getString(R.string.userremovedconfirmation), userList.getEmailId()));
    	// Flags loaders as stale so other screens reload the changed shares.
    	LoaderRefreshManager.everythingWasModified();
	}
    
    /**
     * Leaving a list updates no local data here; the host activity is asked to refresh everything
     * instead.
     */
    private void deleteMyShare(UserList userList) {
    	DBHelper.getDBHelper(getActivity()).deleteMyUserShare(userList.getEmailId(),userList.getMyListsLinkId());
    	toastMessage(getActivity().getResources().getString(R.string.myselfremovedconfirmation));
    	((ShareListActivityNew) getActivity()).callMyListsActivityRefreshAll();
	}
    
    /**
     * Clears the adapter and re-adds every entry in allUserLists order, then notifies once.
     */
    private void refreshAdapter() {
    	shareListAdapter.clear();
    	for(UserList currentUserList : allUserLists) {
    		shareListAdapter.add(currentUserList);
    	}
    	shareListAdapter.notifyDataSetChanged();
    }

    private void toastMessage(CharSequence message) {
		Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
	}
    
	/**
	 * Each row's view must carry its UserList as the tag. String.equals is case-sensitive, so an
	 * address that differs from myEmailId only in case gets the other-user dialog.
	 */
	public View.OnClickListener deleteButtonListener=new View.OnClickListener(){
		public void onClick(View v){
			UserList selectedUserList = (UserList)(v.getTag());
			String selectedEmailId = selectedUserList.getEmailId();
			if (selectedEmailId.equals(myEmailId)) {
				alertDeleteMyShare(selectedUserList);
			}
			else {
				alertDeleteOtherShare(selectedUserList);
			}
		}
	};
    
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// myListsLinkId can still be null if the menu is built before onActivityCreated assigns
		// it, so the extra is read directly.
		String listsLinkId=myListsLinkId;
		if(listsLinkId==null)
			listsLinkId=getActivity().getIntent().getExtras().getString("sel_mylists_link_id");
		boolean amIListOwner = DBHelper.getDBHelper(getActivity()).amIListOwner(listsLinkId);
		MenuItem addUserAccountItem;
		// Only the owner gets the add-user item.
		if(amIListOwner) {
			addUserAccountItem = menu.add(Menu.NONE, MENU_ADD_ACCOUNT_ID, 1, R.string.adduser); 
			addUserAccountItem.setIcon(R.drawable.ic_action_add);
	        MenuItemCompat.setShowAsAction(addUserAccountItem, MenuItem.SHOW_AS_ACTION_IF_ROOM);
		}
		// Order values 1, 2, 3 put add, sync and cancel in that order.
		MenuItem cloudSyncRefreshItem = menu.add(Menu.NONE, MENU_CLOUD_SYNC_REFRESH_ID, 2, R.string.cloudsync); 
		cloudSyncRefreshItem.setIcon(R.drawable.cloud_refresh);
    	MenuItemCompat.setShowAsAction(cloudSyncRefreshItem, MenuItem.SHOW_AS_ACTION_IF_ROOM);
    	MenuItem cancelItem = menu.add(Menu.NONE, MENU_CANCEL_ID, 3, R.string.cancel); 
    	cancelItem.setIcon(R.drawable.ic_action_cancel);
    	MenuItemCompat.setShowAsAction(cancelItem, MenuItem.SHOW_AS_ACTION_IF_ROOM);
    	super.onCreateOptionsMenu(menu, inflater);
	}

	/**
	 * Replaces allUserLists with a fresh query result and sorts it by UserList's natural ordering.
	 */
	private void populateAllLists() {
		allUserLists = DBHelper.getDBHelper(getActivity()).getAllUnDeletedUserListsForSync(myListsLinkId);
		Collections.sort(allUserLists);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return onMenuItemsSelected(item);
	}
	
	/**
	 * Returns true for this fragment's three ids; false lets other handlers see the item.
	 */
	public boolean onMenuItemsSelected(MenuItem item) {
		switch (item.getItemId()) {
			case MENU_ADD_ACCOUNT_ID:
				((ShareListActivityNew) getActivity()).callShareListAddAccountActivity(myListsLinkId);
				return true;
			case MENU_CANCEL_ID:
				getActivity().finish();
				return true;
			case MENU_CLOUD_SYNC_REFRESH_ID:
				// Passes this fragment to SyncUtility as the ISyncableFragment.
				SyncUtility.performSync(this);
				return true;
			default:
				break;
		}
		return false;
	}

	@Override
	public void refreshAll() {
		LoaderRefreshManager.everythingWasModified();
		populateAllLists();
		refreshAdapter();
	} 
	
}
