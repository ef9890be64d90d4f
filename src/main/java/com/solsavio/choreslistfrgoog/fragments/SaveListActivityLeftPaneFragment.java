/*
 * Left pane of the save-list screen, shaped by two intent extras. If GeneralUtility accepts
 * def_list_name, that name replaces the list-name title text. The cal_activity value chooses the
 * layout: 2 hides the list-name row, its separator and the with-name section; 3 hides the
 * without-name section and makes the list-name row open the category screen; any other value keeps
 * the inflated layout. The My Lists row always calls back into SaveListActivityNew.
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
import com.solsavio.choreslistfrgoog.activity.SaveListActivityNew;
import com.solsavio.choreslistfrgoog.utility.GeneralUtility;

public class SaveListActivityLeftPaneFragment extends Fragment {

	public View.OnClickListener myListsListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			SaveListActivityNew activity = (SaveListActivityNew) getActivity();
		    activity.callMyListsActivity();
		}
		
	};
	
	public View.OnClickListener categoryListListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			SaveListActivityNew activity = (SaveListActivityNew) getActivity();
		    activity.callCategoryActivity();
		}
		
	};

	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.save_list_activity_leftpane, container, true);
        return v;
    }
 
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
 
        setHasOptionsMenu(false);

        // Stays 0 when the intent has no extras, which selects the default case.
        int callingActivity = 0;
        
        Bundle extras = getActivity().getIntent().getExtras();
        if (extras != null) {
        	String defListName = extras.getString("def_list_name");
        	if (GeneralUtility.isValid(defListName)) {
        		TextView listNameTitleValue = (TextView) getView().findViewById(R.id.savelistleftpanelistnametitleId);
        		listNameTitleValue.setText(defListName);
        	}
        
        	// getInt returns 0 when the key is absent, which also selects the default case.
        	callingActivity = extras.getInt("cal_activity");
        }

        // the calling activity decides which parts of the pane are shown
        switch(callingActivity) {
    	case 2:
    		getView().findViewById(R.id.savelistleftpanelistnamelayoutId).setVisibility(View.GONE);
    		getView().findViewById(R.id.savelistleftpanelistnamesepId).setVisibility(View.GONE);
    		getView().findViewById(R.id.savelistleftpanewithlistname).setVisibility(View.GONE);
    		break;
    		
    	case 3:        		
        	// The list-name row stays visible here, and a click on it calls callCategoryActivity.
        	LinearLayout categoryListLinearLayout = (LinearLayout) getView().findViewById(R.id.savelistleftpanelistnamelayoutId);
        	categoryListLinearLayout.setOnClickListener(this.categoryListListener);
        	getView().findViewById(R.id.savelistleftpanewithoutlistname).setVisibility(View.GONE);
        	break;
    	
    	default: 
    		break;
    	
    
    	}
		
        // Runs for every cal_activity value, so the My Lists row is always clickable.
        LinearLayout myListsLinearLayout = (LinearLayout) getView().findViewById(R.id.savelistleftpanemyliststitleId);
		myListsLinearLayout.setOnClickListener(this.myListsListener);
		
        
    }
    

}
