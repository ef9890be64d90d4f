/*
 * Shows all of the user's lists in a drag-sortable list and saves their new order.
 * onActivityCreated fills a RearrangeAdapter with a sorted cursor of lists, hands it to the
 * DragSortListView and sets a fixed action bar title. Save takes the adapter's rearranged order.
 * If there is one, updateOrder shows a progress dialog and starts UpdateOrderThread, which writes
 * through DBHelper, records the outcome in isUpdateOrderSuccess and then messages handler. The
 * handler dismisses the dialog and then either shows a failure alert or marks everything modified,
 * shows a toast and finishes the activity.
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

public class RearrangeMyListsActivityRightPaneFragment extends Fragment {

	/**
	 * Menu.FIRST is 1, so Save has id 1 and Cancel has id 2; onMenuItemsSelected switches on these
	 * ids.
	 */
	private static final int MENU_CANCEL_ID = Menu.FIRST + 1;
	private static final int MENU_SAVE_ID = Menu.FIRST;

	private RearrangeAdapter rearrangeAdapter;
	private DragSortListView dragSortListView;
    private ProgressDialog progressDialog;
	/**
	 * Sets the drag-scroll speed from w. Above 0.8 the speed is the list count divided by 0.001,
	 * so 5 lists give 5000. At or below 0.8 it grows linearly, so w of 0.3 gives 3.
	 */
	private DragSortListView.DragScrollProfile ssProfile =
		    new DragSortListView.DragScrollProfile() {
		        @Override
		        public float getSpeed(float w, long t) {
		            if (w > 0.8f) {
		                return ((float) rearrangeAdapter.getCount()) / 0.001f;
		            } else {
		                return 10.0f * w;
		            }
		        }
	    };

	/**
	 * Shared between the worker thread, which writes it, and handler, which reads it once the
	 * worker's message arrives.
	 */
	private boolean isUpdateOrderSuccess = false;
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.rearrange_mylists_activity_rightpane, container, true);
        return v;
    }
 
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
 
        setHasOptionsMenu(true);
        
        // Binds cursor column O_TITLE to each row's title view; the adapter starts with no cursor
        // and receives one below.
        String[] from = new String[] {"O_TITLE"};
        int[] to = new int[] { R.id.rearrangemyliststitle };
        
        this.rearrangeAdapter = new RearrangeAdapter(getActivity(), R.layout.rearrange_mylists_row, null, from, to, 0);
        
        // getView returns the inflated layout here because onCreateView has already run.
        this.dragSortListView = (DragSortListView) getView().findViewById(R.id.mylists);
        this.dragSortListView.setDragScrollProfile(ssProfile);
        this.dragSortListView.setAdapter(this.rearrangeAdapter);
        
        Cursor cursor = getAllListsCursorInSortedOrder();
        this.rearrangeAdapter.changeCursor(cursor);
        
        displayName();
    }

    private Cursor getAllListsCursorInSortedOrder() {
    	
    	// Unlike the item screen, this query takes no category key, so every list is loaded.
    	return DBHelper.getDBHelper(getActivity()).getAllListsCursorInSortedOrder();
    	
    }
    
	/**
	 * The title comes from a string resource, so no intent extras are needed.
	 */
	private void displayName() {
		((ActionBarActivity) getActivity()).getSupportActionBar().setTitle(R.string.mylistsleftpanetext);
		((ActionBarActivity) getActivity()).getSupportActionBar().setSubtitle(this.getResources().getText(R.string.arrange));
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Save and Cancel are added in code with orders 1 and 2 and shown as action icons when
		// there is room.
		MenuItem item = menu.add(Menu.NONE, //groupId
					MENU_SAVE_ID, //itemId
					1,  //order
					R.string.save //titleRes
				 );
		item.setIcon(R.drawable.ic_action_accept);
		MenuItemCompat.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_IF_ROOM);
	 	
		item = menu.add(Menu.NONE, 
					MENU_CANCEL_ID, 
					2, 
					R.string.cancel
				 );
		item.setIcon(R.drawable.ic_action_cancel);
		MenuItemCompat.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_IF_ROOM);
		
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Returns true for Save or Cancel and false for any other item, so other items are not
	    // consumed here.
	    return onMenuItemsSelected(item);
	}

	public boolean onMenuItemsSelected(MenuItem item) {

    	boolean result = true;
     
    	switch (item.getItemId()) {
	      case MENU_SAVE_ID:
	    	  // A null or empty map means there is nothing to write, so the activity closes just
	    	  // as Cancel would.
	    	  Map<Integer, Integer> updatedOrderMap = this.rearrangeAdapter.getRearrangedOrder();
	    	  
	    	  if (updatedOrderMap != null && updatedOrderMap.size() > 0) {
	    		  updateOrder(updatedOrderMap);
	    	  }
	    	  else {
	    		  getActivity().finish();
	    	  }
	    	  break;
	    	  
	      case MENU_CANCEL_ID:
	    	  getActivity().finish();
	    	  break;
	    	  
	     default:
	    	  result = false;
    			  
    	}
		
		return result;
		
	}
	
	private void updateOrder(Map<Integer, Integer> updatedOrderMap) {
		// Cleared before the worker starts; the worker then sets it to the DB result, or to false
		// on an exception.
		this.isUpdateOrderSuccess = false;
		
		// Because the dialog cannot be cancelled, the user waits until handler dismisses it.
		this.progressDialog = ProgressDialog.show(getActivity(), 
	    					getResources().getText(R.string.updateorderprogresstitle),
	    					getResources().getText(R.string.updateorderprogress), 
	    					true, // indeterminate duration
	    					false); // not cancel-able

		
        // The DB write runs on its own thread, so this method returns at once.
        Thread thread = new Thread(new UpdateOrderThread(updatedOrderMap));
        thread.start();
	}
    
    /**
     * Saves the new list order on a thread that is separate from the UI thread.
     */
    private class UpdateOrderThread implements Runnable {
    	
    	private Map<Integer, Integer> updatedOrderMap;
    	    	
		public UpdateOrderThread(Map<Integer, Integer> updatedOrderMap) {
    		super();
			this.updatedOrderMap = updatedOrderMap;
    	}

		@Override
		public void run() {
			try {
				// Any exception counts as failure, and finally sends the message on every outcome,
				// so handler always runs.
				isUpdateOrderSuccess = DBHelper.getDBHelper(getActivity()).updateOrderForAllMyLists(updatedOrderMap);
			}
			catch(Exception e) {
				isUpdateOrderSuccess = false;
			}
			finally {
				// signal Handler that the thread is done
	            handler.sendEmptyMessage(0);
			}
		}
    }

    /**
     * Built along with the fragment, this Handler is bound to the looper of the thread that
     * creates the fragment, so handleMessage runs there and not on the worker. The message's
     * content is ignored; only its arrival matters.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
	        // The screen was turned or closed while the work ran: this fragment is gone.
	        if (getActivity() == null) {
	        	return;
	        }
	        progressDialog.dismiss();
	   	 	
        	if (!isUpdateOrderSuccess) {
        		// On failure the activity stays open, so the user can save again or cancel.
        		alertFailure();
        	}
        	else {
        		// Reordering lists triggers the broader everythingWasModified refresh, where the
        		// item screen uses itemsViewWasModified.
        		LoaderRefreshManager.everythingWasModified();
        		toastSuccess();
        		getActivity().finish(); //close this activity
        	}
	    }
	};

    private void toastSuccess() {
		Toast.makeText(getActivity(), 
				getResources().getText(R.string.updateordersuccess),
				Toast.LENGTH_SHORT)
				.show();
	}
    
    private void alertFailure() {
		// The OK button has no listener; pressing it only closes the alert.
		new AlertDialog.Builder(getActivity())
			.setTitle(R.string.updateordererrortitle)
			.setMessage(getResources().getText(R.string.updateordererrortext))
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setPositiveButton(android.R.string.ok, null)
			.show();
	}    

}
