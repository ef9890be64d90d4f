/*
 * Shows the left pane of the forgot-password screen. Tapping its title row asks the host activity
 * to open the lists screen.
 */
package com.solsavio.choreslistfrgoog.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.solsavio.choreslistfrgoog.R;
import com.solsavio.choreslistfrgoog.activity.CloudForgotPasswordActivity;

public class CloudForgotPasswordActivityLeftPaneFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(
				R.layout.cloud_forgot_password_activity_leftpane,
				container, true);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// This pane adds no action-bar items of its own.
		setHasOptionsMenu(false);
		LinearLayout leftpaneTitle = (LinearLayout) getView()
				.findViewById(R.id.cloudforgotpasswordleftpanemyliststitleId);
		leftpaneTitle
				.setOnClickListener(myListsListener);
	}

	public View.OnClickListener myListsListener = new View.OnClickListener() {
		public void onClick(View v) {
			// The cast requires the host to be a CloudForgotPasswordActivity; any other host
			// throws ClassCastException on the first tap.
			CloudForgotPasswordActivity activity = ((CloudForgotPasswordActivity) getActivity());
			activity.callMyListsActivity();
		}
	};

}
