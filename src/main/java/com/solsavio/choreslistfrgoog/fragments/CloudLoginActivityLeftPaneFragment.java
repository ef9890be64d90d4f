/*
 * Shows the left pane of the login screen. Tapping its title row asks the host activity to open
 * the lists screen.
 */
package com.solsavio.choreslistfrgoog.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.solsavio.choreslistfrgoog.R;
import com.solsavio.choreslistfrgoog.activity.CloudLoginActivity;

public class CloudLoginActivityLeftPaneFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.cloud_login_activity_leftpane, container,
				true);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// This pane adds no action-bar items.
		setHasOptionsMenu(false);
		LinearLayout leftpaneTitle  = (LinearLayout) getView().findViewById(R.id.cloudloginleftpanemyliststitleId);
		leftpaneTitle.setOnClickListener(myListsListener);
	}

	public View.OnClickListener myListsListener = new View.OnClickListener() {
		public void onClick(View v) {
			// The cast requires the host to be a CloudLoginActivity; any other host throws
			// ClassCastException when the row is tapped.
			CloudLoginActivity activity = ((CloudLoginActivity) getActivity());
			activity.callMyListsActivity();
		}
	};

}
