/*
 * Shows the left pane of the create-account screen; its title row sends the user to the lists
 * screen through the hosting CloudCreateAccountActivity.
 */
package com.solsavio.choreslistfrgoog.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.solsavio.choreslistfrgoog.R;
import com.solsavio.choreslistfrgoog.activity.CloudCreateAccountActivity;

public class CloudCreateAccountActivityLeftPaneFragment extends Fragment {
  
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) { 
		View v = inflater.inflate(R.layout.cloud_create_account_activity_leftpane, container, true); /*LayoutInflater attachedToRoot value is true*/
    
    	return v;
	}
  
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// This pane adds no menu items.
		setHasOptionsMenu(false); 
		// Link listeners for left pane buttons
		registerListeners();
	}

	/**
	 * The cast assumes the host is a CloudCreateAccountActivity; any other host throws a
	 * ClassCastException on tap.
	 */
	public View.OnClickListener myListsListener = new View.OnClickListener() {
	    public void onClick(View v) {
	    	((CloudCreateAccountActivity)getActivity()).callMyListsActivity();
	    }
	};

	/**
	 * Called from onActivityCreated because getView() is only set after onCreateView has returned.
	 */
	private void registerListeners() {
		((LinearLayout)getView().findViewById(R.id.cloudcreateaccountleftpanemyliststitleId)).setOnClickListener(myListsListener);
	}
}
