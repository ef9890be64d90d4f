/*
 * Shows the left-pane path for the category arrange screen: the list name taken from the
 * "sel_mylists_title" extra, and two tappable rows leading back. Tapping the lists header or the
 * list name asks the host, cast to RearrangeCategoryActivityNew, to open the lists screen or the
 * category list.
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
import com.solsavio.choreslistfrgoog.activity.RearrangeCategoryActivityNew;

public class RearrangeCategoryListActivityLeftPaneFragment extends Fragment {

	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		
		View v = inflater.inflate(R.layout.rearrange_category_list_activity_leftpane, container, true);

		return v;
	}
	
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		
		// This pane contributes no options menu items.
		setHasOptionsMenu(false);
		
		Bundle extras = getActivity().getIntent().getExtras(); 
		
		String listName = extras.getString("sel_mylists_title");
		              	
		((TextView)getView().findViewById(R.id.rearrangecategorylistleftpanelistnametitleId)).setText(listName);
		
		((LinearLayout)getView().findViewById(R.id.rearrangecategorylistleftpanemyliststitleId)).setOnClickListener(myListsListener);
		((LinearLayout)getView().findViewById(R.id.rearrangecategorylistleftpanelistnamelayoutId)).setOnClickListener(listListener);
	}
	
	/**
	 * Both listeners are built with the fragment and attached in onActivityCreated; each click
	 * casts the host, so only RearrangeCategoryActivityNew can host this pane.
	 */
	public OnClickListener myListsListener = new OnClickListener() {
		
		public void onClick(View v) {
			((RearrangeCategoryActivityNew)getActivity()).callMyListsActivity();
		}
	};
	
	public OnClickListener listListener = new OnClickListener() {
		
		public void onClick(View v) {
			((RearrangeCategoryActivityNew)getActivity()).callPreviousCategoryListActivity();
		}
	};
}
