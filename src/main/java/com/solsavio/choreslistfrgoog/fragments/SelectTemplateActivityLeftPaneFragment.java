/*
 * Left pane of the template picker: it inflates its layout and wires two rows to navigation
 * methods on the host SelectTemplateActivity, one for My Lists and one for editing My Lists. It
 * adds nothing to the options menu.
 */
package com.solsavio.choreslistfrgoog.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.solsavio.choreslistfrgoog.R;
import com.solsavio.choreslistfrgoog.activity.SelectTemplateActivity;

public class SelectTemplateActivityLeftPaneFragment extends Fragment {
	
	/**
	 * The cast requires the host to be SelectTemplateActivity; any other host throws
	 * ClassCastException on click.
	 */
	public View.OnClickListener myListsListener =
		    new View.OnClickListener() {
		     public void onClick(View v) {
		    	 ((SelectTemplateActivity) getActivity()).callMyListsActivity();
		     }          
   };
   	
   /**
    * This listener asks the host to open My Lists in edit mode, not the plain list view.
    */
   public View.OnClickListener myListsEditListener =
	    new View.OnClickListener() {
	     public void onClick(View v) {
	    	 ((SelectTemplateActivity) getActivity()).callMyListsEditActivity();
	     }          
   };
   
   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      	View v = inflater.inflate(R.layout.select_template_activity_leftpane, container, true);		
      	return v;
   }     
   
   @Override
   public void onActivityCreated(Bundle savedInstanceState) {
       super.onActivityCreated(savedInstanceState);
       // With false, this pane adds no items to the action bar.
       setHasOptionsMenu(false);
       ((LinearLayout)getView().findViewById(R.id.selecttemplateleftpanemyliststitleId)).setOnClickListener(myListsListener);
       ((LinearLayout)getView().findViewById(R.id.selecttemplateleftpanemylistsedittitleId)).setOnClickListener(myListsEditListener);
   }
}
