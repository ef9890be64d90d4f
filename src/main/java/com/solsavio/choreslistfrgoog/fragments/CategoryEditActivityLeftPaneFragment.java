/*
 * Builds the left navigation pane of the category editor. It reads the selected category id and
 * list link id from the intent extras, shows the list's name and an add-or-edit heading, and wires
 * two links back to CategoryEditActivityNew. Whether the heading reads edit or add depends only on
 * whether the "sel_cat_id" extra passes GeneralUtility.isValid.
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
import com.solsavio.choreslistfrgoog.activity.CategoryEditActivityNew;
import com.solsavio.choreslistfrgoog.db.DBHelper;
import com.solsavio.choreslistfrgoog.utility.GeneralUtility;

public class CategoryEditActivityLeftPaneFragment extends Fragment 
{
    /**
     * Taken from "sel_cat_id"; it stays null when the intent has no extras.
     */
    private String strCategoryId;
    /**
     * Link id of the owning list, used to look up that list's name through DBHelper.getListName.
     */
    private String myListsLinkId; 
    public View.OnClickListener myListsListener = new View.OnClickListener() 
    {
        @Override
        public void onClick(View v) 
        {
            ((CategoryEditActivityNew)getActivity()).callMyListsActivity();
        }
    };
	/**
	 * Clicking the list-name row asks the hosting activity to return to the category list of the
	 * current list.
	 */
	public View.OnClickListener listListener = new View.OnClickListener(){

		@Override
		public void onClick(View v) 
		{
			((CategoryEditActivityNew)getActivity()).callPreviousCategoryListActivity();						
		}};
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		View v = inflater.inflate(R.layout.category_edit_activity_leftpane, container, true);
		return v;
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) 
	{
		super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(false); 

		Bundle bundle = getActivity().getIntent().getExtras();	 
        if (bundle != null) 
		{
     	 this.strCategoryId  = bundle.getString("sel_cat_id");
     	 this.myListsLinkId  = bundle.getString("sel_mylists_link_id");
 		}        
		// The name is looked up even when the extras were missing, in which case myListsLinkId is
		// still null.
		String listTitle = DBHelper.getDBHelper(getActivity()).getListName(myListsLinkId);
        TextView listNameTextView = (TextView)getView().findViewById(R.id.categoryeditleftpanelistnametitleId);
        listNameTextView.setText(listTitle);
        
		// A valid id means an existing category is being edited; otherwise a new one is being
		// added. Both branches write to the same TextView and differ only in the string resource.
		if(GeneralUtility.isValid(strCategoryId))
		{
        TextView addNewCategoryTextView = (TextView)getView().findViewById(R.id.categoryeditleftpaneneworedittitleId);
        addNewCategoryTextView.setText(R.string.editcategorytitle);
		}
		else
		{
        TextView addNewCategoryTextView = (TextView)getView().findViewById(R.id.categoryeditleftpaneneworedittitleId);
        addNewCategoryTextView.setText(R.string.addcategory);
		}
        
        // Both rows get listeners that cast getActivity() to CategoryEditActivityNew, so this pane
        // must be hosted by that activity.
        LinearLayout myListsTitleLayout = (LinearLayout)getView().findViewById(R.id.categoryeditleftpanemyliststitleId);	        
        myListsTitleLayout.setOnClickListener(myListsListener);
        LinearLayout listNameLayout = (LinearLayout)getView().findViewById(R.id.categoryeditleftpanelistnamelayoutId);
        listNameLayout.setOnClickListener(listListener);	

	}
	
}
