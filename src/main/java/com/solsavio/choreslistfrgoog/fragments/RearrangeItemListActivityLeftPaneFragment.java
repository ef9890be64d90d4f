/*
 * Shows the left-pane path for the item arrange screen: list name, then category name, each a
 * tappable row leading back. The category name comes straight from the "sel_cat_title" extra,
 * while the list name is looked up in the database by the "sel_mylists_link_id" extra. Taps cast
 * the host to RearrangeItemActivityNew and ask it to open the lists screen, the category list or
 * the item list.
 */
package com.solsavio.choreslistfrgoog.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solsavio.choreslistfrgoog.R;
import com.solsavio.choreslistfrgoog.activity.RearrangeItemActivityNew;
import com.solsavio.choreslistfrgoog.db.DBHelper;

public class RearrangeItemListActivityLeftPaneFragment extends Fragment {
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		
		View v = inflater.inflate(R.layout.rearrange_item_list_activity_leftpane, container, true);

		return v;
	}
	
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		
		// This pane contributes no options menu items.
		setHasOptionsMenu(false);  
		
		Bundle extras = getActivity().getIntent().getExtras(); 
		
		String categoryName = extras.getString("sel_cat_title");
		
		String listLinkId = extras.getString("sel_mylists_link_id");
		// The intent carries only the list's link id, so its name is read through DBHelper.
		String listName = DBHelper.getDBHelper(getActivity()).getListName(listLinkId);
		              	
		((TextView)getView().findViewById(R.id.rearrangeitemlistleftpanecategorynametitleId)).setText(categoryName);
		((TextView)getView().findViewById(R.id.rearrangeitemlistleftpanelistnametitleId)).setText(listName);
		
		((LinearLayout)getView().findViewById(R.id.rearrangeitemlistleftpanemyliststitleId)).setOnClickListener(myListsListener);
		((LinearLayout)getView().findViewById(R.id.rearrangeitemlistleftpanelistnamelayoutId)).setOnClickListener(listListener);
		((LinearLayout)getView().findViewById(R.id.rearrangeitemlistleftpanecategorynamelayoutId)).setOnClickListener(categoryListListener);
	}
	
	/**
	 * Each listener is built with the fragment and attached in onActivityCreated; because each
	 * casts the host, only RearrangeItemActivityNew can host this pane.
	 */
	public OnClickListener myListsListener = new OnClickListener() {
		
		public void onClick(View v) {
			((RearrangeItemActivityNew)getActivity()).callMyListsActivity();
		}
	};
	
	public OnClickListener listListener = new OnClickListener() {
		
		public void onClick(View v) {
			((RearrangeItemActivityNew)getActivity()).callPreviousCategoryListActivity();
		}
	};
	
	public OnClickListener categoryListListener = new OnClickListener() {
		
		public void onClick(View v) {
			((RearrangeItemActivityNew)getActivity()).callPreviousItemListActivity();
		}
	};
}
