/*
 * Left navigation pane of the import-create screen. After the host activity is created, it wires
 * two title rows so that a tap asks the host ImportListCreateActivity to return either to the
 * lists screen or to the import screen. It adds nothing to the options menu. Both listeners cast
 * the host, so the fragment must be attached to that activity.
 */
package com.solsavio.choreslistfrgoog.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.solsavio.choreslistfrgoog.R;
import com.solsavio.choreslistfrgoog.activity.ImportListCreateActivity;

public class ImportListCreateActivityLeftPaneFragment extends Fragment {
	
	public ImportListCreateActivityLeftPaneFragment() {
		
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.import_list_create_activity_leftpane, container, true);
    	return v;
    }
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		//set fragment related menu options
		this.setHasOptionsMenu(false);
		
		// attach myLists event-listening to myLists title
		((LinearLayout) getView().findViewById(R.id.importlistcreateleftpanemyliststitleId)).setOnClickListener(myListsListener);
		
		// attach importList event-listening to importList title
		((LinearLayout) getView().findViewById(R.id.importlistcreateleftpaneimportlisttitleId)).setOnClickListener(importListListener);
		
		
	}
	
	public View.OnClickListener myListsListener = new View.OnClickListener() {
  		
  		@Override
  		public void onClick(View v) {
  			((ImportListCreateActivity) getActivity()).callMyListsActivity();
  		}
  	};
  	public View.OnClickListener importListListener = new View.OnClickListener() {
 		
 		@Override
 		public void onClick(View v) {
 			((ImportListCreateActivity) getActivity()).callImportListActivity();
 		}
 	};
}
