/*
 * Builds the left pane of the change-password screen, whose only behavior is a my-lists row that
 * leads back through CloudChangePasswordActivity.callMyListsActivity.
 */
package com.solsavio.choreslistfrgoog.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.solsavio.choreslistfrgoog.R;
import com.solsavio.choreslistfrgoog.activity.CloudChangePasswordActivity;

public class CloudChangePasswordActivityLeftPaneFragment extends Fragment 
{
    /**
     * The cast requires this fragment to be hosted by CloudChangePasswordActivity.
     */
    public View.OnClickListener myListsListener = new View.OnClickListener() 
    {
        @Override
        public void onClick(View v) 
        {
            ((CloudChangePasswordActivity)getActivity()).callMyListsActivity();
        }
    };
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		View v = inflater.inflate(R.layout.cloud_change_password_activity_leftpane, container, true);
		return v;
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) 
	{
		super.onActivityCreated(savedInstanceState);

        // The pane adds no menu items. The row lookup below happens here because the view exists
        // only after onCreateView has returned.
        setHasOptionsMenu(false); 
        LinearLayout myListsTitleLayout = (LinearLayout)getView().findViewById(R.id.cloudchangepasswordleftpanemyliststitleId);	        
        myListsTitleLayout.setOnClickListener(myListsListener);
	}

}
