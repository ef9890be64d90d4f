/*
 * Left pane of the local password update screen: with no options menu, its only work is to make
 * the lists title clickable and hand that click to the host's callMyListsActivity.
 */
package com.solsavio.choreslistfrgoog.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.solsavio.choreslistfrgoog.R;
import com.solsavio.choreslistfrgoog.activity.CloudUpdateLocalPasswordActivity;

public class CloudUpdateLocalPasswordActivityLeftPaneFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.cloud_update_local_password_activity_leftpane, container, true);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// No options menu in this fragment.
        setHasOptionsMenu(false);

		// Register button listeners
        ((LinearLayout)getView().findViewById(R.id.cloudupdatelocalpasswordleftpanemyliststitleId)).setOnClickListener(myListsListener);
	}

	/**
	 * Casts the host to CloudUpdateLocalPasswordActivity, so this fragment throws
	 * ClassCastException if placed in any other activity.
	 */
	public View.OnClickListener myListsListener = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
            ((CloudUpdateLocalPasswordActivity)getActivity()).callMyListsActivity();
		}
	};
}
