/*
 * Right pane of the import screen, which lists the personal lists found in the backup location and
 * lets the user open or delete one. On activity creation it loads the lists through FileUtility
 * into allImportLists, sorts them and gives a copy to an ImportListAdapter. Each later change,
 * such as a delete or a new backup location, edits allImportLists first and then rebuilds the
 * adapter from it in refreshAdapter. Row delete buttons go through deleteButtonListener to a
 * confirmation dialog. A row tap passes the list's name and path to the host
 * ImportListActivityNew.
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
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.solsavio.choreslistfrgoog.R;
import com.solsavio.choreslistfrgoog.activity.ImportListActivityNew;
import com.solsavio.choreslistfrgoog.adapter.ImportListAdapter;
import com.solsavio.choreslistfrgoog.model.ImportList;
import com.solsavio.choreslistfrgoog.model.PersonalList;
import com.solsavio.choreslistfrgoog.utility.FileUtility;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ImportListActivityRightPaneFragment extends ListFragment {
	private static final int MENU_CANCEL_ID = Menu.FIRST + 1;
	private static final int MENU_CHANGE_BACKUP_ID = Menu.FIRST + 2;
	private static final int MENU_WHERE_TEMPLATES_ID = Menu.FIRST + 3;
	
	private ImportListAdapter importListAdapter;
	/**
	 * Holds the rows in sorted order. Each populateAllLists call replaces it with a new list, and
	 * refreshAdapter copies its contents into the adapter.
	 */
	private List<ImportList> allImportLists;
	
	
	
	
	
	public ImportListActivityRightPaneFragment() {
		
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.import_list_activity_rightpane, container, true);
    	return v;
    }
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		//set fragment related menu options
		this.setHasOptionsMenu(true);
		
		//initial list setup
		this.populateAllLists();
		// The adapter is given a separate copy, so refreshAdapter's clear-then-add loop reads from
		// allImportLists, a list the adapter was not given.
		List<ImportList> tempList = new ArrayList<ImportList>();
		tempList.addAll(allImportLists);
		importListAdapter = new ImportListAdapter(this, R.layout.import_list_row, tempList);
		this.setListAdapter(importListAdapter);
		//displayTitle
		this.displayTitle();
	}
	
	//displayTitle
	private void displayTitle() {
		((ActionBarActivity) getActivity()).getSupportActionBar().setTitle(this.getResources().getText(R.string.mylistsleftpanetext));
		((ActionBarActivity) getActivity()).getSupportActionBar().setSubtitle(this.getResources().getText(R.string.importl));
	}
	
	/**
	 * Called after the backup location changes: reloads from the new location and rebuilds the
	 * rows. It relies on the adapter created in onActivityCreated, so it must run after that.
	 */
	public void applyBackupLocationUpdated() {
		populateAllLists();
		refreshAdapter();
	}
	
	/**
	 * The message shows the list name in quotes. Only OK deletes; cancel just closes the dialog.
	 */
	public void alertDeletePersonalList(ImportList selectedImportList) {
		new AlertDialog.Builder(getActivity())
        .setTitle(R.string.confirmdelete)
        .setMessage(getResources().getText(R.string.confirmdeletelistqns) + " \"" + selectedImportList.getListName() + "\" ?")
        .setIcon(android.R.drawable.ic_dialog_alert)
        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int whichButton) {
            	deleteList(selectedImportList);
            }
        })
        .setNegativeButton(android.R.string.cancel, null)
        .show();
	}
	
	/**
	 * Only when ImportList.delete reports success is the entry removed and the adapter rebuilt. A
	 * false result leaves the row on screen and shows an error toast instead.
	 */
	private void deleteList(ImportList importList) {
		boolean deleteResult = importList.delete();
		if(!deleteResult) {
			toastMessage(getResources().getText(R.string.unabletodeletelist));
		} else {
			allImportLists.remove(importList);
			refreshAdapter();
			toastMessage(getResources().getText(R.string.successdeletelist));
		}
	}
	
	/**
	 * Empties the adapter and refills it in the current order of allImportLists, then notifies the
	 * list view so the rows redraw.
	 */
	private void refreshAdapter() {
		importListAdapter.clear();
		for(ImportList currentImportList : allImportLists) {
			importListAdapter.add(currentImportList);
		}
		importListAdapter.notifyDataSetChanged();
	}
	
	private void toastMessage(CharSequence message) {
		Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
	}
	
	public View.OnClickListener deleteButtonListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// The clicked delete button's tag must hold the ImportList of its row; that object is
			// what gets confirmed and deleted.
			ImportList selectedImportList = (ImportList) v.getTag();
			alertDeletePersonalList(selectedImportList);
		}
	};
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Order values Menu.FIRST to Menu.FIRST + 2 place cancel, change backup location and the
		// templates info in that order. Only cancel asks for a place in the action bar.
		MenuItem item = menu.add(Menu.NONE, MENU_CANCEL_ID, Menu.FIRST,R.string.cancel);
		item.setIcon(R.drawable.ic_action_cancel);
		MenuItemCompat.setShowAsAction(item, MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);
		
		item = menu.add(Menu.NONE, MENU_CHANGE_BACKUP_ID, Menu.FIRST + 1,R.string.changebackuploc);
		item.setIcon(R.drawable.ic_action_save);
		MenuItemCompat.setShowAsAction(item, MenuItemCompat.SHOW_AS_ACTION_NEVER);
		
		item = menu.add(Menu.NONE, MENU_WHERE_TEMPLATES_ID, Menu.FIRST + 2,R.string.wheretemplates);
		MenuItemCompat.setShowAsAction(item, MenuItemCompat.SHOW_AS_ACTION_NEVER);
		
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	/**
	 * Starts from a fresh empty list each time, so a failed read leaves no rows. A null result or
	 * any exception shows the "unable to read" text in the empty view, and an empty result shows
	 * the "no lists" text.
	 */
	private void populateAllLists() {
		allImportLists = new ArrayList<ImportList>();
		try {
			List<PersonalList> externalLists = FileUtility.getExternalLists(getResources().getText(R.string.personallisttype).toString(), getActivity());
			if(externalLists == null) {
				applyEmptyListText(getResources().getText(R.string.unabletoreadbackuplocation));
			} else if(externalLists.size() <= 0) {
				applyEmptyListText(getResources().getText(R.string.nolistsinbackuplocation));
			} else {
				allImportLists.addAll(externalLists);
			}
	    } catch(Exception e) {
	    	applyEmptyListText(getResources().getText(R.string.unabletoreadbackuplocation));
	    }
		// Uses ImportList's natural ordering. On the failure paths this sorts an empty list.
		Collections.sort(allImportLists);
	}
	
	/**
	 * Writes to the ListFragment empty view android.R.id.empty, which must exist in the inflated
	 * layout. It needs getView(), so it only works after onCreateView.
	 */
	private void applyEmptyListText(CharSequence text) {
		((TextView) getView().findViewById(android.R.id.empty)).setText(text);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return onMenuItemsSelected(item);
	}
	
	/**
	 * Returns true for the three items handled here and false for any other id, so unhandled items
	 * keep propagating.
	 */
	public boolean onMenuItemsSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
        	case MENU_CANCEL_ID:
        		getActivity().finish();
        		break;
        	case MENU_CHANGE_BACKUP_ID:
        		((ImportListActivityNew) getActivity()).callBackupLocationActivity();
        		break;
        	case MENU_WHERE_TEMPLATES_ID:
        		factoryListAlert();
        		break;
            default:
                result = false;
                break;
        }

        return result;
    }
	
	private void factoryListAlert() {
		new AlertDialog.Builder(getActivity())
        .setTitle(R.string.wheretemplates)
        .setMessage(getResources().getText(R.string.factorylistslocation))
        .setIcon(android.R.drawable.ic_dialog_info)
        .setPositiveButton(android.R.string.ok, null)
        .show();
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// The tapped row's ImportList is read from the row view's tag rather than from the
		// position. Its name and path open the create screen.
		ImportList importList = (ImportList) v.getTag();
		((ImportListActivityNew) getActivity()).callImportListCreateActivity(importList.getListName(), importList.getListPath());
		super.onListItemClick(l, v, position, id);
	}
	
	
}
