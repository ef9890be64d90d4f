/*
 * Right pane of the add-account screen: takes an email address, validates it and shares the list
 * with that address. Save runs addUser and cancel finishes the activity. On success it writes
 * through DBHelper, shows a toast, asks the host to return to the share list and marks loaders
 * modified. Invalid or already-active addresses get a modal alert instead, and nothing is written.
 */
package com.solsavio.choreslistfrgoog.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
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
import com.solsavio.choreslistfrgoog.activity.ShareListAddAccountActivity;
import com.solsavio.choreslistfrgoog.db.DBHelper;
import com.solsavio.choreslistfrgoog.db.LoaderRefreshManager;
import com.solsavio.choreslistfrgoog.model.UserList;
import com.solsavio.choreslistfrgoog.utility.GeneralUtility;

public class ShareListAddAccountActivityRightPaneFragment extends Fragment {

	private String myListsLinkId; 
	
	//Menu variables starts
	private static final int MENU_SAVE_ID = Menu.FIRST;
	/**
	 * Menu.FIRST and Menu.FIRST+1 only need to differ from each other within this fragment's menu.
	 */
	private static final int MENU_CANCEL_ID = Menu.FIRST+1;
	//Menu variables ends
	
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.share_list_add_account_activity_rightpane, container, true);
        return v;
    }
    
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
        Bundle bundle = getActivity().getIntent().getExtras();
		// Unlike the left pane, there is no null check; an intent without extras throws here.
		myListsLinkId = bundle.getString("sel_mylists_link_id");
        displayTitle();
    }

    private void displayTitle() {
        ((ActionBarActivity) getActivity()).getSupportActionBar().setTitle(getResources().getText(R.string.sharelist));
        ((ActionBarActivity) getActivity()).getSupportActionBar().setSubtitle(getResources().getText(R.string.adduser));
    }
    
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    	MenuItem saveItem = menu.add(Menu.NONE, MENU_SAVE_ID, 1, R.string.save); 
    	saveItem.setIcon(R.drawable.ic_action_accept);
		MenuItemCompat.setShowAsAction(saveItem, MenuItem.SHOW_AS_ACTION_IF_ROOM);
		MenuItem cancelItem = menu.add(Menu.NONE, MENU_CANCEL_ID, 2, R.string.cancel); 
		cancelItem.setIcon(R.drawable.ic_action_cancel);
		MenuItemCompat.setShowAsAction(cancelItem, MenuItem.SHOW_AS_ACTION_IF_ROOM);
    	super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return onMenuItemsSelected(item);
	}
	
	public boolean onMenuItemsSelected(MenuItem item) {
		switch (item.getItemId()) {
			case MENU_SAVE_ID:
				addUser();
				return true;
			case MENU_CANCEL_ID:
				getActivity().finish();
				return true;
			default:
				break;
		}
		return false;
	}

	private void addUser() {
		String enteredEmailId = ((EditText)(getView().findViewById(R.id.emailtextid))).getText().toString().trim();
		//Check if valid email or not
		if(GeneralUtility.isValidEmail(enteredEmailId)) {
			UserList userListFromDB = DBHelper.getDBHelper(getActivity()).getUserList(enteredEmailId, myListsLinkId);
			//Check if email already exists with status 1
			if(userListFromDB!=null && userListFromDB.getStatus()==1) {
				alertEmailExists(getActivity());
			} else {
				// Uses the address after trimming, the same value that was validated and looked
				// up.
				DBHelper.getDBHelper(getActivity()).addNewUserList(enteredEmailId,myListsLinkId);
				toastMessage(String.format(getActivity().getResources().getString(R.string.addusersuccess), enteredEmailId));
				((ShareListAddAccountActivity) getActivity()).callPreviousShareListActivityWithSuccess();
				// Runs after the host is asked to navigate back, marking shared data changed so
				// loaders reload.
				LoaderRefreshManager.everythingWasModified();
			}
		} else {
			alertInvalidEmail(getActivity());
		}
	}

	private void toastMessage(CharSequence message) {
		Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
	}
	
	/**
	 * Static so any activity can show it; the OK handler is empty, so the button only dismisses
	 * the dialog.
	 */
	public static void alertInvalidEmail(Activity activity) {
	    new AlertDialog.Builder(activity)
	     .setTitle(R.string.invalidemailtitle)
	     .setMessage(R.string.adduserinvalidemail)
	     .setIcon(android.R.drawable.ic_dialog_alert)
	     .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
	      public void onClick(DialogInterface dialog, int whichButton) {
	    	 //Do nothing
	      }
	     })
	    .show();
	}
	
	/**
	 * Shown when the address already has an active share for this list; like the invalid-email
	 * alert, it only dismisses.
	 */
	public static void alertEmailExists(Activity activity) {
	    new AlertDialog.Builder(activity)
	     .setTitle(R.string.adduseremailexiststitle)
	     .setMessage(R.string.adduseremailexistsmessage)
	     .setIcon(android.R.drawable.ic_dialog_alert)
	     .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
	      public void onClick(DialogInterface dialog, int whichButton) {
	    	 //Do nothing
	      }
	     })
	    .show();
	}

}
