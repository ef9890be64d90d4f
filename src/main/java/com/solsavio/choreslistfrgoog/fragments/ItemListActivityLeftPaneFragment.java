/*
 * Fills the left pane of the item list screen from the intent's list and category link ids: the
 * list name, the category name, unchecked-item counts for both, and a list of the list's
 * categories bound through a cursor loader. The loader uses id 4, both here and in refreshCursor,
 * which restarts it only when LoaderRefreshManager reports that id stale and then recomputes the
 * counts. Taps on the pane's headers and categories are forwarded to ItemListActivityNew for
 * navigation.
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
import com.solsavio.choreslistfrgoog.activity.ItemListActivityNew;
import com.solsavio.choreslistfrgoog.adapter.CategoryAdapterLeftPane;
import com.solsavio.choreslistfrgoog.db.DBHelper;
import com.solsavio.choreslistfrgoog.db.LoaderRefreshManager;
import com.solsavio.choreslistfrgoog.db.SqliteCursorLoader;
import com.solsavio.choreslistfrgoog.model.Category;
import com.solsavio.choreslistfrgoog.utility.GeneralUtility;

/**
 * This list fragment basically holds all left pane elements
 *
 */
public class ItemListActivityLeftPaneFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor>  {
	/**
	 * Created with a null cursor; the loader callbacks swap in the real cursor and later remove
	 * it.
	 */
	private CategoryAdapterLeftPane categoryAdapter;
	private String categoryListLinkId;
	/**
	 * Both link ids stay null when the intent has no extras, and the DB queries below then receive
	 * null.
	 */
	private String myListsLinkId;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.item_list_activity_leftpane, container, true);
		return v;
	}


	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// No options menu for this fragment
		setHasOptionsMenu(false);

		Bundle extras = getActivity().getIntent().getExtras();
		String categoryTitle = null;
		if(extras != null){
			categoryListLinkId = extras.getString("sel_cat_link_id");
			myListsLinkId = extras.getString("sel_mylists_link_id");
			categoryTitle = extras.getString("sel_cat_title");
		}

		// Create the cursor adapter and get a cursor loader to bind it
		categoryAdapter = new CategoryAdapterLeftPane(this, null, true, categoryListLinkId);
		// The adapter is attached before the loader starts, so onLoadFinished always has an
		// adapter to swap into.
		setListAdapter(categoryAdapter);
		// The loader is registered on the activity's LoaderManager under id 4, the same id
		// refreshCursor restarts.
		getActivity().getSupportLoaderManager().initLoader(4, null, this);

		setListName();
		setCategoryName(categoryTitle);
		displayUncheckedItems();
		registerListeners();
	}


	private void registerListeners(){
		LinearLayout ll = (LinearLayout)getView().findViewById(R.id.itemlistleftpanemyliststitleId);
		ll.setOnClickListener(myListsListener);
		ll = (LinearLayout)getView().findViewById(R.id.itemlistleftpanelistnamelayoutId);
		ll.setOnClickListener(categoryListListener);
	}

	// Navigates back to the lists screen
	public View.OnClickListener myListsListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			((ItemListActivityNew) getActivity()).callMyListsActivity();
		}
	};
	// Navigates back to the category list
	public View.OnClickListener categoryListListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			((ItemListActivityNew) getActivity()).callPreviousCategoryListActivity();
		}
	};


	// Here is a small cursor loader we need.
	@Override
	public Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {

		// The query runs here when the loader is created, and SqliteCursorLoader only wraps the
		// ready cursor.
		Cursor currentCursor = DBHelper.getDBHelper(getActivity()).getAllCategoriesCursorInSortedOrder(myListsLinkId);
		return new SqliteCursorLoader(getActivity(), currentCursor);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		categoryAdapter.swapCursor(cursor);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Dropping the cursor keeps the adapter from holding one the loader is about to release.
		categoryAdapter.swapCursor(null);
	}


	private void setListName(){
		//Fetch by id
		String listName = DBHelper.getDBHelper(getActivity()).getListName(myListsLinkId);
		TextView textView = (TextView) getView().findViewById(R.id.itemlistleftpanelistnametitleId);
		textView.setText(listName);

	}
	private void setCategoryName(String categoryName){

		TextView textView = (TextView) getView().findViewById(R.id.itemlistleftpanecategorynametitleId);
		textView.setText(categoryName);
	}

	private void displayUncheckedItems(){
		//List
		displayUncheckedItemsForList();
		//Category
		displayUncheckedItemsForCategory();
	}
	private void displayUncheckedItemsForList(){
		int numberOfItems = DBHelper.getDBHelper(getActivity()).getTotalNumberOfItemsInList(myListsLinkId);
		int numberOfUncheckedItems = DBHelper.getDBHelper(getActivity()).getTotalNumberOfUnCheckedItemsInList(myListsLinkId);
		// Shows unchecked over total; for example, 3 unchecked of 10 items reads as the tocomplete
		// text followed by " 3/10".
		String numberTitle = getResources().getString(R.string.tocomplete)+" "+numberOfUncheckedItems+"/"+numberOfItems;
		TextView numberTextView = (TextView) getView().findViewById(R.id.itemlistleftpaneliststatusId);
		numberTextView.setText(numberTitle);
		GeneralUtility.applyPercentageStyle(numberOfUncheckedItems, numberOfItems, getActivity(), numberTextView);
	}
	private void displayUncheckedItemsForCategory(){
		// Same display as for the whole list, but counted only within the category.
		int numberOfItems = DBHelper.getDBHelper(getActivity()).getNumberOfItems(categoryListLinkId);
		int numberOfUncheckedItems = DBHelper.getDBHelper(getActivity()).getNumberOfUnCheckedItems(categoryListLinkId);
		String numberTitle = getResources().getString(R.string.tocomplete)+" "+numberOfUncheckedItems+"/"+numberOfItems;
		TextView numberTextView = (TextView) getView().findViewById(R.id.itemlistleftpanecategorystatusId);
		numberTextView.setText(numberTitle);
		GeneralUtility.applyPercentageStyle(numberOfUncheckedItems, numberOfItems, getActivity(), numberTextView);
	}



	public void refreshCursor(){
		// Restarting happens only when the flag is set, and the flag is cleared right away so the
		// next call does nothing until something else marks id 4 stale.
		if(LoaderRefreshManager.doINeedRefresh(4)){
			getActivity().getSupportLoaderManager().restartLoader(4, null, this);
			LoaderRefreshManager.restartComplete(4);
			displayUncheckedItems();
		}
	}


	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// The list row id is used as the category's database id to fetch the category before
		// handing it to the activity.
		Category category = DBHelper.getDBHelper(getActivity()).getCategory(id);
		((ItemListActivityNew) getActivity()).callItemListActivity(category);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

}
