/*
 * Left pane of the share screen. It shows the current list's name, looked up through DBHelper by
 * the link id from the intent extras. It wires one row back to My Lists and another back to that
 * list's category screen. Both listeners call methods on the host ShareListActivityNew.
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
import com.solsavio.choreslistfrgoog.activity.ShareListActivityNew;
import com.solsavio.choreslistfrgoog.db.DBHelper;

public class ShareListActivityLeftPaneFragment extends Fragment {
	
	/**
	 * Read in onActivityCreated and used both for the name lookup and by listListener.
	 */
	private String myListsLinkId;
	
	public View.OnClickListener myListsListener =
		    new View.OnClickListener() {
		     public void onClick(View v) {
		    	 ((ShareListActivityNew) getActivity()).callMyListsActivity();
		     }          
   	};
   	
   
   	/**
   	 * Passes the link id held at click time, which is null if the intent had no extras.
   	 */
   	public View.OnClickListener listListener =
	    new View.OnClickListener() {
	     public void onClick(View v) {
	    	 ((ShareListActivityNew) getActivity()).callPreviousCategoryListActivity(myListsLinkId);
	     }          
   	};
   	
   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      	View v = inflater.inflate(R.layout.share_list_activity_leftpane, container, true);		
      	return v;
   }  
   
   @Override
   public void onActivityCreated(Bundle savedInstanceState) {
       super.onActivityCreated(savedInstanceState);
       setHasOptionsMenu(false);
       // Extras may be absent; the id is then left null rather than defaulted.
       Bundle extras = getActivity().getIntent().getExtras();
       if(extras !=null) {
	        myListsLinkId = extras.getString("sel_mylists_link_id");
       }
       
	   // Runs even without extras, in which case getListName receives null.
	   String listTitle = DBHelper.getDBHelper(getActivity()).getListName(myListsLinkId);
       ((TextView)getView().findViewById(R.id.sharelistleftpanelistnametitleId)).setText(listTitle);
       
       
       ((LinearLayout)getView().findViewById(R.id.sharelistleftpanemyliststitleId)).setOnClickListener(myListsListener);
       ((LinearLayout)getView().findViewById(R.id.sharelistleftpanelistnamelayoutId)).setOnClickListener(listListener);
       
   }
}
