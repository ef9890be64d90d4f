/*
 * Left pane of the add-account screen: shows the list's name and three clickable areas for moving
 * back up the navigation. Once the activity exists, it reads the link id from the intent extras if
 * they are present, looks up the list name and attaches the listeners. Each listener casts the
 * host to ShareListAddAccountActivity and hands the navigation to it.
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
import com.solsavio.choreslistfrgoog.activity.ShareListAddAccountActivity;
import com.solsavio.choreslistfrgoog.db.DBHelper;

public class ShareListAddAccountActivityLeftPaneFragment extends Fragment {
	/**
	 * Stays null when the intent has no extras, yet is still passed to getListName and the list
	 * navigation.
	 */
	private String myListsLinkId; 
	
	 public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
	        View v = inflater.inflate(R.layout.share_list_add_account_activity_leftpane, container, true);
	        return v;
	    }
	    
	    public void onActivityCreated(Bundle savedInstanceState) {
	        super.onActivityCreated(savedInstanceState);
	        // This pane adds no action-bar items.
	        setHasOptionsMenu(false);
	        Bundle bundle = getActivity().getIntent().getExtras();
			if(bundle!=null)
			{
				myListsLinkId = bundle.getString("sel_mylists_link_id");
			}
	        String listTitle = DBHelper.getDBHelper(getActivity()).getListName(myListsLinkId);
	        TextView titleTextView = (TextView) (getView().findViewById(R.id.sharelistaddaccountleftpanelistnametitleId));
	        titleTextView.setText(listTitle);
	    	((LinearLayout)(getView().findViewById(R.id.sharelistaddaccountleftpanemyliststitleId))).setOnClickListener(myListsListener);
	    	((LinearLayout)(getView().findViewById(R.id.sharelistaddaccountleftpanelistnamelayoutId))).setOnClickListener(listListener);
	    	((LinearLayout)(getView().findViewById(R.id.sharelistaddaccountleftpanesharelayoutId))).setOnClickListener(shareListener);
	        
	    }
	    
	    /**
	     * Listeners are created with the fragment, but they read myListsLinkId only at click time,
	     * so they see the value set in onActivityCreated.
	     */
	    public View.OnClickListener myListsListener=new View.OnClickListener(){
			public void onClick(View v){
				((ShareListAddAccountActivity)getActivity()).callMyListsActivity();
			}
		};
		
		public View.OnClickListener listListener=new View.OnClickListener(){
			public void onClick(View v){
				((ShareListAddAccountActivity)getActivity()).callPreviousCategoryListActivity(myListsLinkId);
			}
		};

		public View.OnClickListener shareListener=new View.OnClickListener(){
			public void onClick(View v){
				((ShareListAddAccountActivity)getActivity()).callPreviousShareListActivity();
			}
		};
}
