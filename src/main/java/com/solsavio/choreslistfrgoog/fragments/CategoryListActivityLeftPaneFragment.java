/*
 * Shows the left pane of the category list screen: every list loaded through a cursor loader, a
 * heading with the current list's name and a count of its unchecked items, and a link back to the
 * lists overview. The current list comes from the "sel_mylists_link_id" extra and is also handed
 * to the adapter. Data flows from DBHelper into SqliteCursorLoader, then through onLoadFinished
 * into the adapter. refreshCursor reloads the data and the counts only when LoaderRefreshManager
 * reports this loader as stale. Tapping a row asks CategoryListActivityNew to open that list's
 * categories.
 */
package com.solsavio.choreslistfrgoog.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.solsavio.choreslistfrgoog.R;
import com.solsavio.choreslistfrgoog.activity.CategoryListActivityNew;
import com.solsavio.choreslistfrgoog.adapter.MyListsAdapterLeftPane;
import com.solsavio.choreslistfrgoog.db.DBHelper;
import com.solsavio.choreslistfrgoog.db.LoaderRefreshManager;
import com.solsavio.choreslistfrgoog.db.SqliteCursorLoader;
import com.solsavio.choreslistfrgoog.model.MyList;
import com.solsavio.choreslistfrgoog.utility.GeneralUtility;

public class CategoryListActivityLeftPaneFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> 
{
	/**
	 * Id of this fragment's loader in the activity's support LoaderManager, and also the key used
	 * with LoaderRefreshManager. It must differ from any other loader registered on the same
	 * activity.
	 */
	private static final int LIST_FOR_CATEGORY_LOADER_ID = 3;
	private MyListsAdapterLeftPane myListsAdapter;
    private String myListsLinkId; 
    public View.OnClickListener myListsListener = new View.OnClickListener() 
    {
        @Override
        public void onClick(View v) 
        {
            ((CategoryListActivityNew)getActivity()).callMyListsActivity();
        }
    };
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		View v = inflater.inflate(R.layout.category_list_activity_leftpane, container, true);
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
          this.myListsLinkId  = bundle.getString("sel_mylists_link_id");
    	}
        
		 // The adapter starts with no cursor and receives one in onLoadFinished. The fragment and
		 // the current link id are passed to it.
		 myListsAdapter = new MyListsAdapterLeftPane
				(
						   this,
						   null,
						   true,
						   this.myListsLinkId
				 );

		 setListAdapter(myListsAdapter);
		 LoaderManager lm = getActivity().getSupportLoaderManager();
		 // initLoader reuses an existing loader with this id if the activity already has one,
		 // instead of creating a new one.
		 lm.initLoader(LIST_FOR_CATEGORY_LOADER_ID, null, this);		

		 setListName();	 
		 displayUncheckedItems();
		 registerListeners();
	}
 
	private void registerListeners()
	{
        LinearLayout myListsTitleLayout = (LinearLayout)getView().findViewById(R.id.categorylistleftpanemyliststitleId);	        
        myListsTitleLayout.setOnClickListener(myListsListener);		
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle bundle) 
	{
		// The cursor is queried here when the loader is created, and the loader is given the
		// already open cursor.
		Cursor currentCursor = DBHelper.getDBHelper(getActivity()).getAllListsCursorInSortedOrder();
		return new SqliteCursorLoader(getActivity(), currentCursor);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) 
	{
		myListsAdapter.swapCursor(cursor);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> cursorLoader) 
	{
		// Passing null makes the adapter stop using the cursor the loader is releasing.
		myListsAdapter.swapCursor(null);
	}
    public void setListName()
    {
	     String listName = DBHelper.getDBHelper(getActivity()).getListName(myListsLinkId);
	     TextView textView = (TextView)getView().findViewById(R.id.categorylistleftpanelistnametitleId);
	     textView.setText(listName);
    }
    private void displayUncheckedItems() 
    {
		int numberOfItems  = DBHelper.getDBHelper(getActivity()).getTotalNumberOfItemsInList(myListsLinkId);
		int numberOfUncheckedItems = DBHelper.getDBHelper(getActivity()).getTotalNumberOfUnCheckedItemsInList(myListsLinkId);

		// With 3 unchecked items out of 10, the text is the tocomplete string followed by " 3/10".
		// The same two counts choose the style applied by applyPercentageStyle.
		String numberTitle = getResources().getString(R.string.tocomplete) + " " + numberOfUncheckedItems + "/" + numberOfItems;
		TextView numberTextView = (TextView)getView().findViewById(R.id.categorylistleftpaneliststatusId);	 
        numberTextView.setText(numberTitle);
        GeneralUtility.applyPercentageStyle(numberOfUncheckedItems, numberOfItems, getActivity(),  numberTextView);   
     } 
    /**
     * Does nothing unless a refresh is pending for this loader id. Otherwise restartLoader runs
     * onCreateLoader again, so the query is repeated; then the stale flag is cleared and the
     * counts are recomputed.
     */
    public void refreshCursor() 
    {
      boolean needRefresh = LoaderRefreshManager.doINeedRefresh(LIST_FOR_CATEGORY_LOADER_ID);
      if(needRefresh)
      {
          LoaderManager lm = getActivity().getSupportLoaderManager();
    	  lm.restartLoader(LIST_FOR_CATEGORY_LOADER_ID, null,this);
    	  LoaderRefreshManager.restartComplete(LIST_FOR_CATEGORY_LOADER_ID);
    	  displayUncheckedItems();
      }
    }
   	@Override
	public void onListItemClick(ListView l, View v, int position, long id) 
	{
        // The row id supplied by the adapter is used as the MyList key. The activity is then told
        // to show the categories of that list's link id.
        MyList myList = DBHelper.getDBHelper(getActivity()).getMyList(Long.valueOf(id));
		((CategoryListActivityNew)getActivity()).callCategoryListActivity(myList.getMyListsLinkId());
	}
	@Override
	public void onResume() 
	{
	    super.onResume();
	}
}
