/*
 * Left pane of the item edit screen, acting as a breadcrumb. It shows the category title and the
 * list name, labels the screen as editing or adding an item, and wires three rows back to the host
 * ItemEditActivityNew. The category title and item id come from the host intent's extras. The list
 * name is looked up in the database using the list link id.
 */
package com.solsavio.choreslistfrgoog.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solsavio.choreslistfrgoog.R;
import com.solsavio.choreslistfrgoog.activity.ItemEditActivityNew;
import com.solsavio.choreslistfrgoog.db.DBHelper;
import com.solsavio.choreslistfrgoog.utility.GeneralUtility;

public class ItemEditActivityLeftPaneFragment extends Fragment {
	
	public ItemEditActivityLeftPaneFragment() {
		
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.item_edit_activity_leftpane, container, true);
    	return v;
    }
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		//set fragment related menu options
		this.setHasOptionsMenu(false);
		
		//get bundle-intent extras
		Bundle extras = this.getActivity().getIntent().getExtras();
		// The host must be started with extras, since they are read here directly. A missing key
		// yields a null string.
		String categoryTitle = extras.getString("sel_cat_title");
		String myListsLinkId = extras.getString("sel_mylists_link_id");
		String strItemId = extras.getString("sel_item_id");
		// Converts the link id passed in the extras into the list's display name through the
		// shared DBHelper.
		String listTitle = DBHelper.getDBHelper(getActivity()).getListName(myListsLinkId);

		// set Category Name
		((TextView) getView().findViewById(R.id.itemeditleftpanecategorynametitleId)).setText(categoryTitle);
		// set List Name
		((TextView) getView().findViewById(R.id.itemeditleftpanelistnametitleId)).setText(listTitle);
		
		//if editing an existing item, then display edit new item
		if(GeneralUtility.isValid(strItemId)){
			((TextView) getView().findViewById(R.id.itemeditleftpaneneworedittitleId)).setText(R.string.edititemtitle);
		} else {
			((TextView) getView().findViewById(R.id.itemeditleftpaneneworedittitleId)).setText(R.string.additem);
		}
		
		
		// attach myLists event-listening to myLists title
		((LinearLayout) getView().findViewById(R.id.itemeditleftpanemyliststitleId)).setOnClickListener(myListsListener);
		// attach list event-listening to listNAme title
		((LinearLayout) getView().findViewById(R.id.itemeditleftpanelistnamelayoutId)).setOnClickListener(listListener);
		// attach category event-listening to categoryName title
		((LinearLayout) getView().findViewById(R.id.itemeditleftpanecategorynamelayoutId)).setOnClickListener(categoryListListener);
	}
	
	public View.OnClickListener myListsListener = new View.OnClickListener() {
  		
  		@Override
  		public void onClick(View v) {
  			((ItemEditActivityNew) getActivity()).callMyListsActivity();
  		}
  	};
  	public View.OnClickListener listListener = new View.OnClickListener() {
 		
 		@Override
 		public void onClick(View v) {
 			((ItemEditActivityNew) getActivity()).callPreviousCategoryListActivity();
 		}
 	};
 	public View.OnClickListener categoryListListener = new View.OnClickListener() {
 		
 		@Override
 		public void onClick(View v) {
 			((ItemEditActivityNew) getActivity()).callPreviousItemListActivity();
 		}
 	};
}
