/*
 * Left navigation pane for the import screen. It inflates its layout and, once the host activity
 * exists, makes the "my lists" title row clickable so that a tap asks the host to open the lists
 * screen. It adds nothing to the options menu.
 */
package com.solsavio.choreslistfrgoog.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.solsavio.choreslistfrgoog.R;
import com.solsavio.choreslistfrgoog.activity.ImportListActivityNew;

public class ImportListActivityLeftPaneFragment extends Fragment {
	
	public ImportListActivityLeftPaneFragment() {
		
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.import_list_activity_leftpane, container, true);
    	return v;
    }
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		//set fragment related menu options
		this.setHasOptionsMenu(false);
		
		// attach myLists event-listening to myLists title
		((LinearLayout) getView().findViewById(R.id.importlistleftpanemyliststitleId)).setOnClickListener(myListsListener);
		
	}
	
	/**
	 * Casts the host to ImportListActivityNew, so this fragment must be attached to that activity,
	 * or a tap throws ClassCastException.
	 */
	public View.OnClickListener myListsListener = new View.OnClickListener() {
  		
  		@Override
  		public void onClick(View v) {
  			((ImportListActivityNew) getActivity()).callMyListsActivity();
  		}
  	};
}
