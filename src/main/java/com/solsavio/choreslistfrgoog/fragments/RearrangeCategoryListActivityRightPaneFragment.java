/*
 * Lets the user drag the categories of one list into a new order and save it. onActivityCreated
 * loads the categories for the list link id from the intent into a drag-sort list through
 * RearrangeAdapter. Save asks the adapter for the changed positions and, if there are any, writes
 * them on a worker thread behind a progress dialog. The worker stores its result in a shared flag
 * and posts to a Handler, which closes the dialog and then either reports failure or refreshes
 * loaders and closes the activity.
 */
package com.solsavio.choreslistfrgoog.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.solsavio.choreslistfrgoog.R;
import com.solsavio.choreslistfrgoog.adapter.RearrangeAdapter;
import com.solsavio.choreslistfrgoog.db.DBHelper;
import com.solsavio.choreslistfrgoog.db.LoaderRefreshManager;
import com.mobeta.android.dslv.DragSortListView;

import java.util.Map;

public class RearrangeCategoryListActivityRightPaneFragment extends Fragment {

	private static final int MENU_SAVE_ID = Menu.FIRST;
	private static final int MENU_CANCEL_ID = Menu.FIRST + 1;
	/**
	 * Holds the drag state; its getRearrangedOrder result is what Save writes.
	 */
	private RearrangeAdapter rearrangeAdapter;
	private DragSortListView dragSortListView;
	/**
	 * Taken from the "sel_mylists_link_id" extra; selects which list's categories are loaded.
	 */
	private String myListsLinkId;
	private ProgressDialog progressDialog;
	
	/**
	 * With w above 0.8 the speed is the item count divided by 0.001, which is the count times
	 * 1000, so 20 rows give 20000. Otherwise speed grows linearly as 10 times w, so a w of 0.5
	 * gives 5. t is not used.
	 */
	private DragSortListView.DragScrollProfile ssProfile =
	        new DragSortListView.DragScrollProfile() {
	            @Override
	            public float getSpeed(float w, long t) {
	                if (w > 0.8f) {
	                    // Traverse entire list
	                    return ((float) rearrangeAdapter.getCount()) / 0.001f;
	                } else {
	                    return (10.0f * w);
	                }
	            }
	        };
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		
		View v = inflater.inflate(R.layout.rearrange_category_list_activity_rightpane, container, true);
	
		return v;
	}
	
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		
		setHasOptionsMenu(true);
		
		Bundle extras = getActivity().getIntent().getExtras();
		myListsLinkId = extras.getString("sel_mylists_link_id");
		String listName = extras.getString("sel_mylists_title");
		
		String[] from = new String[]{"O_TITLE"};
		int[] to = new int[]{R.id.rearrangecategorytitle};

		// The adapter starts with no cursor and maps the O_TITLE column into each row's title
		// view; the cursor is supplied after the adapter is attached to the list.
		rearrangeAdapter = new RearrangeAdapter(getActivity(), R.layout.rearrange_category_row, null, from, to, 0);
				
		dragSortListView = (DragSortListView)getView().findViewById(R.id.category_list);

        dragSortListView.setDragScrollProfile(ssProfile);
        dragSortListView.setAdapter(rearrangeAdapter);
        // Categories arrive in their stored sort order for this list, which is the starting order
        // the user rearranges.
        rearrangeAdapter.changeCursor(getAllCategoriesCursorInSortedOrder());
        
		displayListName(listName);
	}
	
	private Cursor getAllCategoriesCursorInSortedOrder()
	{
		return DBHelper.getDBHelper(getActivity()).getAllCategoriesCursorInSortedOrder(myListsLinkId);
	}			
	
	/**
	 * A null title leaves the action bar as it was, subtitle included.
	 */
	private void displayListName(String listName)
	{
		if(listName != null)
		{
			((ActionBarActivity)getActivity()).getSupportActionBar().setTitle(listName);
			((ActionBarActivity)getActivity()).getSupportActionBar().setSubtitle(getResources().getText(R.string.arrange));
		}
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	    
	    MenuItem menuItem;
	    
	    menuItem = menu.add(Menu.NONE, MENU_SAVE_ID, 1, R.string.save);
	    menuItem.setIcon(R.drawable.ic_action_accept);
	    MenuItemCompat.setShowAsAction(menuItem, MenuItem.SHOW_AS_ACTION_IF_ROOM);

	    menuItem = menu.add(Menu.NONE, MENU_CANCEL_ID, 2, R.string.cancel);
	    menuItem.setIcon(R.drawable.ic_action_cancel);
	    MenuItemCompat.setShowAsAction(menuItem, MenuItem.SHOW_AS_ACTION_IF_ROOM);
	    	    
	    super.onCreateOptionsMenu(menu, inflater);
	}
	
	public boolean onOptionsItemSelected(MenuItem item)
	{
		return onMenuItemsSelected(item);
	}
	
	/**
	 * Save with a null or empty change map closes the screen without touching the database; only a
	 * non-empty map starts the write. Cancel closes without saving, and unknown ids return false.
	 */
	public boolean onMenuItemsSelected(MenuItem item)
	{
		switch (item.getItemId()) 
		{
		case MENU_SAVE_ID:

			Map<Integer, Integer> updatedOrderMap = rearrangeAdapter.getRearrangedOrder();
			
			if(updatedOrderMap != null && updatedOrderMap.size() > 0)
			{
				updateOrder(updatedOrderMap);
			}
			else
			{
				getActivity().finish();
			}
			
			return true; 
		case MENU_CANCEL_ID:
			getActivity().finish();
			return true;
		}
		
		return false;
	}
	
	/**
	 * Shared between the worker and the handler: written by the worker before it posts, read in
	 * handleMessage, and reset in updateOrder.
	 */
	private boolean isUpdateOrderSuccess = false;
    
    private void updateOrder(Map<Integer, Integer> updatedOrderMap)
    {
    	isUpdateOrderSuccess = false;
    	
    	// Not cancelable and indeterminate, so the screen is held until the handler dismisses it.
    	progressDialog = ProgressDialog.show(getActivity(), getResources().getText(R.string.updateorderprogresstitle), 
    			getResources().getText(R.string.updateorderprogress), true, false);
    	
        Thread thread = new Thread(new UpdateOrderThread(updatedOrderMap));
        thread.start();
    }
    
    /**
     * Any exception from the database update counts as failure; finally always posts message 0 so
     * the handler runs on both outcomes.
     */
    private class UpdateOrderThread implements Runnable
    {
    	private Map<Integer, Integer> updatedOrderMap;
    	
    	public UpdateOrderThread(Map<Integer, Integer> updatedOrderMap)
    	{
    		this.updatedOrderMap = updatedOrderMap;
    	}
    	
        public void run() {
            try {
            	// getActivity is called here on the worker thread to reach the DBHelper.
            	isUpdateOrderSuccess = DBHelper.getDBHelper(getActivity()).updateOrderForAllCategories(updatedOrderMap);
			} 
            catch (Exception e) 
            {
				isUpdateOrderSuccess = false;
			}
            finally
            {
            	handler.sendEmptyMessage(0);
            }
        }
    }
    
    /**
     * Built with no Looper, so it is bound to the thread that creates the fragment, and the UI
     * work in handleMessage does not run on the worker.
     */
    private Handler handler = new Handler()
    {
        public void handleMessage(Message msg) 
        {
        	// The screen was turned or closed while the work ran: this fragment is gone.
        	if (getActivity() == null)
        	{
        		return;
        	}
        	progressDialog.dismiss();
        	
        	// On failure the screen stays open with the dragged order still shown, so Save can be
        	// tried again. On success, loaders are flagged before the activity closes.
        	if(!isUpdateOrderSuccess)
        	{
        		alertFailure();
        	}
        	else
        	{
        		LoaderRefreshManager.everythingWasModified();
        		toastSuccess();
        		getActivity().finish();
        	}
        }
    };
    
    private void toastSuccess()
    {
    	Toast.makeText(getActivity(), getResources().getText(R.string.updateordersuccess), Toast.LENGTH_SHORT).show();
    }
    
    private void alertFailure()
    {
    	new AlertDialog.Builder(getActivity())
        .setTitle(R.string.updateordererrortitle)
        .setMessage(getResources().getText(R.string.updateordererrortext))
        .setIcon(android.R.drawable.ic_dialog_alert)
        .setPositiveButton(android.R.string.ok, null).show();
    }
}
