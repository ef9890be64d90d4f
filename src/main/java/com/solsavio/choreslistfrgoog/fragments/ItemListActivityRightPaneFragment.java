/*
 * Shows the items of one category as a checkable list in the right pane of the item-list screen,
 * and runs every item action the user can start there. Item rows come from a cursor loader with id
 * 2, and the loader is restarted only when LoaderRefreshManager reports pending changes. Each
 * write to DBHelper is followed by everythingWasModified() and then refreshCursor(), which also
 * asks the host activity to reload its left pane. Options, context and popup menu choices all
 * funnel into onMenuItemsSelected. Most advanced actions open the purchase flow unless
 * Constants.GOOGLE_IAP_STATUS is 1. Deleting all checked items runs on a worker thread and reports
 * back through a Handler.
 */
package com.solsavio.choreslistfrgoog.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.PopupMenu;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import com.solsavio.choreslistfrgoog.R;
import com.solsavio.choreslistfrgoog.activity.ItemListActivityNew;
import com.solsavio.choreslistfrgoog.adapter.ItemListAdapterNew;
import com.solsavio.choreslistfrgoog.ads.AdServer;
import com.solsavio.choreslistfrgoog.constants.Constants;
import com.solsavio.choreslistfrgoog.db.DBHelper;
import com.solsavio.choreslistfrgoog.db.LoaderRefreshManager;
import com.solsavio.choreslistfrgoog.db.SqliteCursorLoader;
import com.solsavio.choreslistfrgoog.iap.IPurchaseableActivity;
import com.solsavio.choreslistfrgoog.iap.SolsavioPurchasingHelper;
import com.solsavio.choreslistfrgoog.model.AsynchronousJob;
import com.solsavio.choreslistfrgoog.model.IAsynchronousJobCaller;
import com.solsavio.choreslistfrgoog.model.ISyncableFragment;
import com.solsavio.choreslistfrgoog.model.ItemList;
import com.solsavio.choreslistfrgoog.utility.SyncUtility;

/**
 * List fragment that is also the loader callback, the async-job caller, the purchase listener and
 * the sync target, so each of those services calls back into this one object. It must be hosted by
 * an ItemListActivityNew, because many methods cast getActivity() to that type.
 */
public class
		ItemListActivityRightPaneFragment
		extends ListFragment
		implements
		LoaderManager.LoaderCallbacks<Cursor>,
		IAsynchronousJobCaller, IPurchaseableActivity, ISyncableFragment {

	// Define the constants
	private static final int MENU_ADD_ITEM_ID                   = 1;
	/**
	 * Every menu id is distinct, so one switch in onMenuItemsSelected can serve the options menu,
	 * the long-press context menu and the row popup menu alike.
	 */
	private static final int MENU_CHECK_ALL_ID                  = 2;
	private static final int MENU_UNCHECK_ALL_ID                = 3;
	private static final int MENU_DELETE_CHECKED_ID             = 4;
	private static final int MENU_CHECKED_OPTIONS_ID            = 5;
	private static final int CONTEXT_MENU_EDIT_ITEM_ID          = 6;
	private static final int CONTEXT_MENU_DELETE_ITEM_ID        = 7;
	/**
	 * The context and popup entries also carry the item id as their group id, so these ids only
	 * pick the action and the group id picks the item.
	 */
	private static final int CONTEXT_MENU_COPY_ID               = 11;
	private static final int CONTEXT_MENU_MOVE_ID               = 12;
	private static final int CONTEXT_MENU_DUPLICATE_ID          = 13;
	private static final int MENU_REARRANGE_ID                  = 14;
	private static final int MENU_SORT_ID                       = 15;
	private static final int CONTEXT_MENU_ADD_AFTER_THIS_ID     = 16;
	private static final int CONTEXT_MENU_ADD_BEFORE_THIS_ID    = 17;
    private static final int MENU_CLOUD_SYNC_REFRESH_ID         = 18;

	// Define the member variables
	private ItemListAdapterNew listItemAdapter;

	/**
	 * Link id of the shown category, read from the launching intent; it scopes the loader query,
	 * check/uncheck all, delete all checked and quick add.
	 */
	private String categoryLinkId;
	private String categoryTitle;
	/**
	 * Link id of the parent list; it is passed to the editor and rearrange screens and used to
	 * test whether the list is shared before a bulk delete.
	 */
	private String myListsLinkId;

	/**
	 * Progress dialog shown while the worker thread deletes checked items; it is dismissed by the
	 * handler, or in onDestroy if the screen goes first.
	 */
	private ProgressDialog deleteAllCheckedProgressDialog;
	/**
	 * Written by the worker thread and read by the handler only after the worker's message
	 * arrives, so the handler always sees the outcome of the finished run.
	 */
	private boolean isDeleteAllCheckedSuccess;

    /**
     * Keeps the most recent duplicate job, created fresh for each duplicate request.
     */
    private AsynchronousJob currentJob = null;

	@Override
	public View onCreateView(
			LayoutInflater inflater,
			ViewGroup container,
			Bundle savedInstanceState
	) {
		// Inflate the layout resource that'll be returned
		View v = inflater.inflate(
				R.layout.item_list_activity_rightpane,
				container,
				true);

		// Ads are keyed by this class's name; the same key is used later to pause, resume and
		// destroy the ad.
		AdServer.serveAds(
				getClass().getName(),
				(ViewGroup)v.findViewById(R.id.adlayout),
				getActivity());

		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Setup runs here rather than in onCreateView because it needs both the host activity's
		// intent and the fragment's finished view.
		super.onActivityCreated(savedInstanceState);

		// Without this flag the framework never calls onCreateOptionsMenu for this fragment.
		setHasOptionsMenu(true);

		// The category and list identifiers come from the host activity's intent extras under the
		// keys read below.
		Bundle extras = getActivity().getIntent().getExtras();
		categoryLinkId = extras.getString(
				"sel_cat_link_id");
		categoryTitle = extras.getString("sel_cat_title");

		myListsLinkId = extras.getString(
				"sel_mylists_link_id");

		// Set the adapter
		listItemAdapter = new ItemListAdapterNew(this, null, true);
		// The adapter starts with a null cursor; rows appear once the loader delivers its first
		// cursor to onLoadFinished.
		setListAdapter(listItemAdapter);

		// Register with the Loader Manager!
        getActivity().getSupportLoaderManager().initLoader(
                2, null, this);

		// Configure the various element listeners
		registerListeners();

		// Add context menu to the ListView
		registerForContextMenu(getListView());

		// Runs last so the action bar title is set once the rest of the screen is wired.
		displayCategoryName();
	}
	
	/**
	 * Wires the quick-add row: the voice button gets a listener only when the speech-support
	 * constant equals 2 and is removed from layout otherwise; the quick-add button gets both a tap
	 * and a long-press handler.
	 */
	private void registerListeners() {
		
		// Show voice button when device supports speech recognition
		if(Constants.DEVICE_SPEECH_RECOGNITION_SUPPORT == 2)
			((ImageButton)(getView().findViewById(R.id.voiceButton))).setOnClickListener(voiceButtonListener);
		else
			((ImageButton)(getView().findViewById(R.id.voiceButton))).setVisibility(View.GONE);
		
		((ImageButton)(getView().findViewById(R.id.quickAddButton))).setOnClickListener(quickAddButtonListener);
		((ImageButton)(getView().findViewById(R.id.quickAddButton))).setOnLongClickListener(quickAddButtonLongClickListener);
		
	}
	
	/**
	 * Leaves the action bar title untouched when the intent carried no category title.
	 */
	private void displayCategoryName() {
        if(categoryTitle != null) {
            ((ActionBarActivity)getActivity()).getSupportActionBar().setTitle(categoryTitle);
		}
    }

	/**
	 * Runs the category query at once, passing -1 as the second argument, and hands the ready
	 * cursor to SqliteCursorLoader, which delivers it to onLoadFinished.
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Query all items of the category in the chosen sort order
		Cursor currentCursor = DBHelper.getDBHelper(getActivity()).getAllItemsCursorInSortedOrder(categoryLinkId, -1);

		// Now create and return a loader that will take care of
		// delivering the Cursor for the data being displayed.
		return new SqliteCursorLoader(getActivity(), currentCursor);
	}

	/**
	 * swapCursor, unlike changeCursor, does not close the previous cursor, leaving that to the
	 * loader that owns it.
	 */
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// Swap the new cursor in.
		listItemAdapter.swapCursor(data);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// This is called when the last Cursor provided to onLoadFinished()
		// above is about to be closed.  We need to make sure we are no
		// longer using it.
		listItemAdapter.swapCursor(null);
	}

    /**
     * Tap on a row's completion box: the tag holding the ViewHolder sits on the box's parent or,
     * if that parent has no tag, one level higher, so both layouts resolve to the same holder and
     * item.
     */
    public View.OnClickListener completeBoxListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            View container = (View)v.getParent();

            if(container.getTag() == null)
                container = (View)container.getParent();

            ItemListAdapterNew.ViewHolder holder = (ItemListAdapterNew.ViewHolder)container.getTag();
            ItemList listItem = holder.listItem;

            // Passes the state cached in the row holder, so the toggle acts on the state the row
            // was last drawn with.
            changeState(container, listItem.getId(), listItem.getState());
        }
    };

    /**
     * Ignores clicks from any view other than the row's popup button.
     */
    public View.OnClickListener popupMenuListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            if (v.getId() == R.id.itemlist_button_popup) {
                // Posting defers building the popup until the current click dispatch has finished
                // on the view's message queue.
                v.post(new Runnable() {
                    @Override
                    public void run() {
                        showPopupMenu(v);
                    }
                });
            }
        }
    };

    /**
     * Popup choices go through the same dispatcher as the options and context menus.
     */
    public PopupMenu.OnMenuItemClickListener popupMenuItemListener = new PopupMenu.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            return onMenuItemsSelected(item);
        }
    };

	/**
	 * Fills a menu with the per-item actions, using the item id as the group id of every entry.
	 * Only the labels depend on the purchase status: when GOOGLE_IAP_STATUS is not 1 the "pro"
	 * labels are used with the same ids, and the purchase gate is applied later in
	 * onMenuItemsSelected. Edit and delete are always plain. For item 42 every entry has group 42,
	 * and getGroupId() later returns 42.
	 */
	private void addContextMenu(Menu menu, int id) {
		menu.add(id,
				CONTEXT_MENU_EDIT_ITEM_ID,
				0,
				R.string.edit);

		menu.add(id,
				CONTEXT_MENU_DELETE_ITEM_ID,
				0,
				R.string.delete);

        // The next five blocks repeat the same pattern for add after, add before, copy, move and
        // duplicate.
        if(Constants.GOOGLE_IAP_STATUS != 1)
            menu.add(id,
                    CONTEXT_MENU_ADD_AFTER_THIS_ID,
                    0,
                    R.string.addafterthispro);
        else
            menu.add(id,
                    CONTEXT_MENU_ADD_AFTER_THIS_ID,
                    0,
                    R.string.addafterthis);

        if(Constants.GOOGLE_IAP_STATUS != 1)
            menu.add(id,
                    CONTEXT_MENU_ADD_BEFORE_THIS_ID,
                    0,
                    R.string.addbeforethispro);
        else
            menu.add(id,
                    CONTEXT_MENU_ADD_BEFORE_THIS_ID,
                    0,
                    R.string.addbeforethis);

        if(Constants.GOOGLE_IAP_STATUS != 1)
            menu.add(id,
                    CONTEXT_MENU_COPY_ID,
                    0,
                    R.string.copypro);
        else
            menu.add(id,
                    CONTEXT_MENU_COPY_ID,
                    0,
                    R.string.copy);

        if(Constants.GOOGLE_IAP_STATUS != 1)
            menu.add(id,
                    CONTEXT_MENU_MOVE_ID,
                    0,
                    R.string.movepro);
        else
            menu.add(id,
                    CONTEXT_MENU_MOVE_ID,
                    0,
                    R.string.move);

        if(Constants.GOOGLE_IAP_STATUS != 1)
            menu.add(id,
                    CONTEXT_MENU_DUPLICATE_ID,
                    0,
                    R.string.duplicatepro);
        else
            menu.add(id,
                    CONTEXT_MENU_DUPLICATE_ID,
                    0,
                    R.string.duplicate);
    }

    /**
     * The row's popup button carries the same ViewHolder tag as the row, so it yields the item
     * whose actions are listed.
     */
    private void showPopupMenu(View view) {
        ItemListAdapterNew.ViewHolder holder = (ItemListAdapterNew.ViewHolder)view.getTag();
        ItemList itemList = holder.listItem;

        int id = itemList.getId().intValue();

        PopupMenu popup = new PopupMenu(getActivity(), view);
        Menu menu = popup.getMenu();

        // Same entries and group ids as the long-press context menu, so the two stay in step.
        addContextMenu(menu, id);

        popup.setOnMenuItemClickListener(popupMenuItemListener);
        popup.show();
    }

    /**
     * Restarts loader 2 only when LoaderRefreshManager says it is stale, then clears that flag so
     * later calls do nothing until the next change is flagged. The left pane is refreshed every
     * time, whether or not the loader restarted.
     */
    @Override
    public void refreshCursor() {
        if(LoaderRefreshManager.doINeedRefresh(2)) {

            // Refresh the Loader
            getActivity().getSupportLoaderManager().restartLoader(
                    2, null, this);

            // Set the calling loader
            LoaderRefreshManager.restartComplete(2);
        }

        // Refresh the cursor in the left pane
        ((ItemListActivityNew)getActivity()).refreshCursorInLeftPane();
    }
	
	/**
	 * Long-press menu for a row: the ViewHolder on the pressed view gives the item, whose title
	 * becomes the menu header.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
		ItemListAdapterNew.ViewHolder holder = (ItemListAdapterNew.ViewHolder)info.targetView.getTag();
		ItemList itemList = holder.listItem;

		int id = itemList.getId().intValue();

		menu.setHeaderTitle(itemList.getTitle());

		addContextMenu(menu, id);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Context selections reuse the shared dispatcher; the group id set in addContextMenu tells
		// it which item was chosen.
		return onMenuItemsSelected(item);
	}

	/**
	 * Builds the action bar menu from the stored sort type and cloud-sync status each time the
	 * menu is created. Calling supportInvalidateOptionsMenu after changing the sort type rebuilds
	 * it, which is how Rearrange appears or disappears.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        int previousSortOption = DBHelper.getDBHelper(getActivity()).getItemSortType();
        int cloudSyncStatus = DBHelper.getDBHelper(getActivity()).getCloudSyncStatus();

		MenuItem item = menu.add(0,
				MENU_ADD_ITEM_ID,
				1,
				R.string.additem);
		item.setIcon(R.drawable.ic_action_add);
		MenuItemCompat.setShowAsAction(item,
				MenuItem.SHOW_AS_ACTION_IF_ROOM);

        // Sync NOW Option Implementation
        if(Constants.GOOGLE_IAP_STATUS == 1) {
            // When purchased, the sync item is added only if the stored cloud-sync status is 2;
            // any other status leaves it out.
            switch(cloudSyncStatus) {
                case 2:
                    item = menu.add(0,
                            MENU_CLOUD_SYNC_REFRESH_ID,
                            2,
                            R.string.cloudsync);
                    item.setIcon(R.drawable.cloud_refresh);
                    MenuItemCompat.setShowAsAction(item,
                            MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    break;
            }
        }

		item = menu.add(0,
				MENU_CHECK_ALL_ID,
				2,
				R.string.checkall);
		item.setIcon(android.R.drawable.checkbox_on_background);
		MenuItemCompat.setShowAsAction(item,
				MenuItem.SHOW_AS_ACTION_IF_ROOM);

		item = menu.add(0,
				MENU_UNCHECK_ALL_ID,
				3,
				R.string.uncheckall);
		item.setIcon(android.R.drawable.checkbox_off_background);
		MenuItemCompat.setShowAsAction(item,
				MenuItem.SHOW_AS_ACTION_IF_ROOM);

        // When not purchased, both the sync and share entries use the sync id, so choosing either
        // one reaches the purchase prompt.
        if(Constants.GOOGLE_IAP_STATUS != 1) {
            item = menu.add(0,
                    MENU_CLOUD_SYNC_REFRESH_ID,
                    4,
                    R.string.cloudsyncpro);
            item.setIcon(R.drawable.cloud_refresh);
            MenuItemCompat.setShowAsAction(item,
                    MenuItem.SHOW_AS_ACTION_NEVER);
        }

        if(Constants.GOOGLE_IAP_STATUS != 1) {
            item = menu.add(0,
                    MENU_CLOUD_SYNC_REFRESH_ID,
                    4,
                    R.string.cloudsharepro);
            item.setIcon(R.drawable.cloud_refresh);
            MenuItemCompat.setShowAsAction(item,
                    MenuItem.SHOW_AS_ACTION_NEVER);
        }

        // Delete checked, checked options and sort are always added; only their labels change with
        // purchase status.
        if(Constants.GOOGLE_IAP_STATUS != 1) {
            item = menu.add(0,
                    MENU_DELETE_CHECKED_ID,
                    4,
                    R.string.deleteallcheckedpro);
            item.setIcon(R.drawable.ic_action_delete);
            MenuItemCompat.setShowAsAction(item,
                    MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        } else {
            item = menu.add(0,
                    MENU_DELETE_CHECKED_ID,
                    4,
                    R.string.deleteallchecked);
            item.setIcon(R.drawable.ic_action_delete);
            MenuItemCompat.setShowAsAction(item,
                    MenuItem.SHOW_AS_ACTION_WITH_TEXT);
     	}

        if(Constants.GOOGLE_IAP_STATUS != 1) {
            item = menu.add(0,
                    MENU_CHECKED_OPTIONS_ID,
                    5,
                    R.string.checkedoptionspro);
            item.setIcon(android.R.drawable.ic_menu_view);
            MenuItemCompat.setShowAsAction(item,
                    MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        } else {
            item = menu.add(0,
                    MENU_CHECKED_OPTIONS_ID,
                    5,
                    R.string.checkedoptions);
            item.setIcon(android.R.drawable.ic_menu_view);
            MenuItemCompat.setShowAsAction(item,
                    MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        }
		
		if(Constants.GOOGLE_IAP_STATUS != 1) {
            item = menu.add(0,
                    MENU_SORT_ID,
                    6,
                    R.string.picksortoptiontitlepro);
            item.setIcon(R.drawable.ic_action_sort_by_size);
            MenuItemCompat.setShowAsAction(item,
                    MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        } else {
            item = menu.add(0, MENU_SORT_ID,
                    6,
                    R.string.picksortoptiontitle);
            item.setIcon(R.drawable.ic_action_sort_by_size);
            MenuItemCompat.setShowAsAction(item,
                    MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        }
		
		// Show the Rearrange menu-option only when the manual order option is chosen
		if(Constants.GOOGLE_IAP_STATUS != 1) {
			// Sort type 2 is the manual order that Rearrange works on; the item is omitted for the
			// other sort types.
			if(previousSortOption == 2) {
				item = menu.add(0,
                        MENU_REARRANGE_ID,
                        7,
                        R.string.arrangepro);
                item.setIcon(R.drawable.ic_action_sort_by_size);
                MenuItemCompat.setShowAsAction(item,
                        MenuItem.SHOW_AS_ACTION_WITH_TEXT);
            }
		} else {
            if(previousSortOption == 2) {
                item = menu.add(0,
                        MENU_REARRANGE_ID,
                        7,
                        R.string.arrange);
                item.setIcon(R.drawable.ic_action_sort_by_size);
                MenuItemCompat.setShowAsAction(item,
                        MenuItem.SHOW_AS_ACTION_WITH_TEXT);
            }
        }

		// Call super last.
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return onMenuItemsSelected(item);
	}

	/**
	 * Central dispatcher for options, context and popup menus. Gated actions call
	 * invokePurchaseOption while GOOGLE_IAP_STATUS is not 1. Per-item actions read the item id
	 * from the entry's group id. It returns false only for ids it does not handle, so the
	 * framework can pass those on; every handled id returns true.
	 */
	public boolean onMenuItemsSelected(MenuItem item) {

		boolean retVal = true;

		// Handle item selection
		switch (item.getItemId()) {

		// The seven-argument editor call carries item id, category, list, quick text, title,
		// add-after id and add-before id; a null item id here means a new item.
		case MENU_ADD_ITEM_ID:
			((ItemListActivityNew)getActivity()).callItemEditActivity(null, categoryLinkId, myListsLinkId, null, categoryTitle, null, null);
			break;

		case MENU_CHECK_ALL_ID:
			checkAllItems();
			break;

		case MENU_UNCHECK_ALL_ID:
			unCheckAllItems();
			break;

		case MENU_DELETE_CHECKED_ID:
			if(Constants.GOOGLE_IAP_STATUS != 1)
				SolsavioPurchasingHelper.getSolsavioPurchasingHelper(this).invokePurchaseOption();
			else
				alertConfirmDeleteChecked();
			break;

		case MENU_CHECKED_OPTIONS_ID:
			if(Constants.GOOGLE_IAP_STATUS != 1)
				SolsavioPurchasingHelper.getSolsavioPurchasingHelper(this).invokePurchaseOption();
			else
				displayCheckedOptions();
			break;
		
		case CONTEXT_MENU_EDIT_ITEM_ID:
			{
				// The group id holds the item id; it is sent to the editor as a string, such as
				// "42".
				long itemId = item.getGroupId();
				((ItemListActivityNew)getActivity()).callItemEditActivity("" + itemId, categoryLinkId, myListsLinkId, null, categoryTitle, null, null);
			}
			break;

		case CONTEXT_MENU_DELETE_ITEM_ID:
			{
				long itemId = item.getGroupId();
				deleteItem(itemId);
			}
			break;

        case CONTEXT_MENU_COPY_ID:
            if(Constants.GOOGLE_IAP_STATUS != 1)
                SolsavioPurchasingHelper.getSolsavioPurchasingHelper(this).invokePurchaseOption();
            else {
                long itemId = item.getGroupId();
                // Mode 1 is passed for copy and mode 2 for move below; a confirmation dialog
                // follows without any refresh of this list.
                DBHelper.getDBHelper(getActivity()).copyOrMoveItem(itemId, 1);

                new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.copysuccessfultitle)
                        .setMessage(getResources().getText(R.string.copysuccessfulItemtext))
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
            }
            break;

        case CONTEXT_MENU_MOVE_ID:
            if(Constants.GOOGLE_IAP_STATUS != 1)
                SolsavioPurchasingHelper.getSolsavioPurchasingHelper(this).invokePurchaseOption();
            else {
                long itemId = item.getGroupId();
                DBHelper.getDBHelper(getActivity()).copyOrMoveItem(itemId, 2);

                new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.movesuccessfultitle)
                        .setMessage(getResources().getText(R.string.movesuccessfulItemtext))
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
            }
            break;

        case CONTEXT_MENU_DUPLICATE_ID:
            if(Constants.GOOGLE_IAP_STATUS != 1)
                SolsavioPurchasingHelper.getSolsavioPurchasingHelper(this).invokePurchaseOption();
            else {
                // Duplication runs through AsynchronousJob with job type 5, the error title, error
                // text and success toast resources, and the source item id.
                long itemId = item.getGroupId();

                // Define the current job
                currentJob = new AsynchronousJob(
                        getActivity(),
                        this,
                        5,
                        R.string.duplicateerrortitle,
                        R.string.duplicateitemerrortext,
                        R.string.duplicateitemsuccesstoast,
                        itemId,
                        null,
                        null);

                // Refresh the any pending data in the loader
                LoaderRefreshManager.everythingWasModified();

                // Call the Asynchronous Job Mechanism
                currentJob.processJob();
            }
            break;

		case MENU_REARRANGE_ID:
			if(Constants.GOOGLE_IAP_STATUS != 1)
				SolsavioPurchasingHelper.getSolsavioPurchasingHelper(this).invokePurchaseOption();
			else
				((ItemListActivityNew)getActivity()).callRearrangeActivity(myListsLinkId, categoryLinkId, categoryTitle);
			break;

		case MENU_SORT_ID:
			if(Constants.GOOGLE_IAP_STATUS != 1)
				SolsavioPurchasingHelper.getSolsavioPurchasingHelper(this).invokePurchaseOption();
			else
				displaySortOptions();
			break;

		case CONTEXT_MENU_ADD_AFTER_THIS_ID:
			{
				if(Constants.GOOGLE_IAP_STATUS != 1)
					SolsavioPurchasingHelper.getSolsavioPurchasingHelper(this).invokePurchaseOption();
				else {
					// New items can only be placed relative to another item in manual order: with
					// any other sort type the user is first asked to switch to manual order, and
					// otherwise the editor opens directly with this item as the anchor.
					long itemId = item.getGroupId();

					if(DBHelper.getDBHelper(getActivity()).getItemSortType() != 2)
						alertConfirmSwitchSortOption(null, categoryLinkId, myListsLinkId, null, categoryTitle, "" + itemId, null);
					else
						((ItemListActivityNew)getActivity()).callItemEditActivity(null, categoryLinkId, myListsLinkId, null, categoryTitle, "" + itemId, null);
				}
				}
				break;

		case CONTEXT_MENU_ADD_BEFORE_THIS_ID:
			{
				if(Constants.GOOGLE_IAP_STATUS != 1)
					SolsavioPurchasingHelper.getSolsavioPurchasingHelper(this).invokePurchaseOption();
				else {
					long itemId = item.getGroupId();

					if(DBHelper.getDBHelper(getActivity()).getItemSortType() != 2)
						alertConfirmSwitchSortOption(null, categoryLinkId, myListsLinkId, null, categoryTitle, null, "" + itemId);
					else
						((ItemListActivityNew)getActivity()).callItemEditActivity(null, categoryLinkId, myListsLinkId, null, categoryTitle, null, "" + itemId);
				}
				}
				break;

        case MENU_CLOUD_SYNC_REFRESH_ID:
            if(Constants.GOOGLE_IAP_STATUS != 1)
                SolsavioPurchasingHelper.getSolsavioPurchasingHelper(this).invokePurchaseOption();
            else {
                // Purchased users start a sync with this fragment as the target; refreshAll is the
                // fragment's hook for reloading afterwards.
                SyncUtility.performSync(this);
            }
            break;

		default:
			retVal = false;
		}

		return retVal;
	}
	
	/**
	 * Confirmation used before an add-after or add-before when the list is not in manual order.
	 * Its parameters shadow the fields of the same names and are passed unchanged to the editor.
	 * Cancel leaves the sort type and the screen as they were.
	 */
	private void alertConfirmSwitchSortOption(
			final String itemId,
			final String categoryLinkId,
			final String myListsLinkId,
			final String quickText,
			final String categoryTitle,
			final String addAfterThisItemId,
			final String addBeforeThisItemId
	) {

		new AlertDialog.Builder(getActivity())
		.setTitle(R.string.switchsorttitle)
		.setMessage(getResources().getText(R.string.switchsorttext))
		.setIcon(android.R.drawable.ic_dialog_alert)
		.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {

			public void onClick(
					DialogInterface dialog,
					int whichButton
			) {
				// Switching to manual order first means the new item's position relative to the
				// anchor holds when the list is shown.
				DBHelper.getDBHelper(getActivity()).updateItemSortType(2);
		
				// Ask the activity to refresh the menu
				getActivity().supportInvalidateOptionsMenu();
				
				// Refresh flag the Loader Manager
				LoaderRefreshManager.everythingWasModified();
				
				((ItemListActivityNew)getActivity()).callItemEditActivity(itemId, categoryLinkId, myListsLinkId, quickText, categoryTitle, addAfterThisItemId, addBeforeThisItemId);
			}
		})
		.setNegativeButton(android.R.string.cancel, null)
		.show();
	}
	
	/**
	 * Single-choice dialog whose option index equals the stored sort type: 0 and 1 are the
	 * ascending and descending labels and 2 is manual. The stored value preselects its option.
	 */
	private void displaySortOptions() {

		final CharSequence[] sortOptions = new CharSequence[] {
				getString(R.string.sortoptionasc),
				getString(R.string.sortoptiondesc),
				getString(R.string.sortoptionmanual)
		};

		final int previousSortOption = DBHelper.getDBHelper(getActivity()).getItemSortType();

		new AlertDialog.Builder(getActivity())
		.setTitle(R.string.picksortoptiontitle)
		.setSingleChoiceItems(
				sortOptions,
				previousSortOption,
				new DialogInterface.OnClickListener() {
					public void onClick(
							DialogInterface dialog,
							int selectedOption) {

						// Picking the already-active option only dismisses the dialog, so no write
						// or reload happens.
						switch(selectedOption) {
						case 0:
							if(previousSortOption != 0) {
								DBHelper.getDBHelper(getActivity()).updateItemSortType(
										0);
								
								// Ask the activity to refresh the menu
								getActivity().supportInvalidateOptionsMenu();
								
								// Refresh flag the Loader Manager
								LoaderRefreshManager.everythingWasModified();
								
								// Refresh the cursor
								refreshCursor();
							}
							break;
						case 1:
							if(previousSortOption != 1) {
								DBHelper.getDBHelper(getActivity()).updateItemSortType(
										1);

								// Ask the activity to refresh the menu
								getActivity().supportInvalidateOptionsMenu();
								
								// Refresh flag the Loader Manager
								LoaderRefreshManager.everythingWasModified();
								
								// Refresh the cursor
								refreshCursor();
							}
							break;
						// Index 2 arrives here. It does not reload the cursor; it opens the
						// rearrange screen, which assumes manual order.
						default:
							if(previousSortOption != 2) {
								DBHelper.getDBHelper(getActivity()).updateItemSortType(
										2);

								// Ask the activity to refresh the menu
								getActivity().supportInvalidateOptionsMenu();
								
								// Refresh flag the Loader Manager
								LoaderRefreshManager.everythingWasModified();

								// Start rearrange
								((ItemListActivityNew)getActivity()).callRearrangeActivity(myListsLinkId, categoryLinkId, categoryTitle);
							}
							break;
						}

						dialog.dismiss();
					}
				}
				)
				.show();
	}

	/**
	 * Same pattern as the sort dialog with four options, indexes 0 to 3 matching the stored
	 * checked behavior: hide checked, checked to bottom, checked to top, show all.
	 */
	private void displayCheckedOptions() {

		final CharSequence[] checkedOptions = new CharSequence[] {
				getString(R.string.checkedoptionhidechecked),
				getString(R.string.checkedoptionmovecheckedbottom),
				getString(R.string.checkedoptionmovecheckedtop),
				getString(R.string.checkedoptionshowall)
		};

		final int previousCheckedOption = DBHelper.getDBHelper(getActivity()).getCheckedBehavior();

		new AlertDialog.Builder(getActivity())
		.setTitle(R.string.checkedoptions)
		.setSingleChoiceItems(
				checkedOptions,
				previousCheckedOption,
				new DialogInterface.OnClickListener() {
					public void onClick(
							DialogInterface dialog,
							int selectedOption) {

						// Each new choice is saved, flagged and reloaded at once, because the
						// checked behavior changes which rows the query returns or their order.
						switch(selectedOption) {
						case 0:
							if(previousCheckedOption != 0) {
								DBHelper.getDBHelper(getActivity()).updateCheckedBehavior(
										0);
								
								// Refresh flag the Loader Manager
								LoaderRefreshManager.everythingWasModified();
								
								// Refresh the cursor
								refreshCursor();
							}
							break;
						case 1:
							if(previousCheckedOption != 1) {
								DBHelper.getDBHelper(getActivity()).updateCheckedBehavior(
										1);

								// Refresh flag the Loader Manager
								LoaderRefreshManager.everythingWasModified();
								
								// Refresh the cursor
								refreshCursor();
							}
							break;
						case 2:
							if(previousCheckedOption != 2) {
								DBHelper.getDBHelper(getActivity()).updateCheckedBehavior(
										2);

								// Refresh flag the Loader Manager
								LoaderRefreshManager.everythingWasModified();

								// Refresh the cursor
								refreshCursor();
							}
							break;
						// Index 3 arrives here.
						default:
							if(previousCheckedOption != 3) {
								DBHelper.getDBHelper(getActivity()).updateCheckedBehavior(
										3);
								
								// Refresh flag the Loader Manager
								LoaderRefreshManager.everythingWasModified();
								
								// Refresh the cursor
								refreshCursor();
							}
							break;
						}

						dialog.dismiss();
					}
				}
				)
				.show();
	}

	/**
	 * Checking all goes through a confirmation first; cancel does nothing.
	 */
	private void checkAllItems() {
		
		new AlertDialog.Builder(getActivity())
		.setTitle(R.string.confirmcheckAlltitle)
		.setMessage(R.string.confirmcheckAll)
		.setIcon(android.R.drawable.ic_dialog_alert)
		.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {

					public void onClick(
							DialogInterface dialog,
							int whichButton) {
						checkAll();
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.show();
	}

	/**
	 * Marks every item of this category as checked in one database call, then flags and reloads.
	 */
	private void checkAll() {
		DBHelper.getDBHelper(getActivity()).checkAllItems(categoryLinkId);
		
		// Flag for Loader Refresh
		LoaderRefreshManager.everythingWasModified();
		refreshCursor();
	}

	/**
	 * Same confirm-first pattern as checkAllItems, for unchecking.
	 */
	private void unCheckAllItems() {

		new AlertDialog.Builder(getActivity())
		.setTitle(R.string.confirmuncheckAll)
		.setMessage(R.string.confirmuncheckAll)
		.setIcon(android.R.drawable.ic_dialog_alert)
		.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {

					public void onClick(
							DialogInterface dialog,
							int whichButton) {
						unCheckAll();
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.show();
	}

	/**
	 * Clears the checked state of every item in this category, then flags and reloads.
	 */
	private void unCheckAll() {
		DBHelper.getDBHelper(getActivity()).unCheckAllItems(categoryLinkId);
		
		// Flag for Loader Refresh
		LoaderRefreshManager.everythingWasModified();
		refreshCursor();
	}

	/**
	 * Reads the item first so the confirmation can quote its title; if the id no longer matches an
	 * item, no dialog is shown.
	 */
	private void deleteItem(final long itemId) {

		final ItemList item = DBHelper.getDBHelper(getActivity()).getItem(itemId);

		if(item != null) {
			new AlertDialog.Builder(getActivity())
			.setTitle(R.string.confirmdelete)
			.setMessage(getResources().getText(R.string.confirmdeleteitemqns) + " \"" + item.getTitle() + "\" ?")
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {

						public void onClick(
								DialogInterface dialog,
								int whichButton) {
							deleteItemInDb(itemId);
							refreshCursor();
						}
					})
					.setNegativeButton(android.R.string.cancel, null)
					.show();
		}
	}

	/**
	 * Deletes one item by id, flags the change and reloads.
	 */
	private void deleteItemInDb(long itemId) {
		DBHelper.getDBHelper(getActivity()).deleteItem(itemId);
		
		// Flag for Loader Refresh
		LoaderRefreshManager.everythingWasModified();
		refreshCursor();
	}

	/**
	 * The id from the list's adapter is used as the item id, and the state is read fresh from the
	 * database, not from the row view.
	 */
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		ItemList item = DBHelper.getDBHelper(getActivity()).getItem(id);

		if(item != null) {
			int currentState = item.getState();

			changeState(v, id, currentState);
		}
	}

	/**
	 * Toggles state 0 to 1 and 1 to 0. Any other state is written unchanged, but the list is still
	 * flagged and reloaded.
	 */
	public void changeState(View v, Long id, int currentState) {

		// Toggle between not complete (0) and complete (1)
		if(currentState == 0) {
			DBHelper.getDBHelper(getActivity()).updateItemStatus(id, 1);
		} else if(currentState == 1) {
			DBHelper.getDBHelper(getActivity()).updateItemStatus(id, 0);
		}

		// Flag for Loader Refresh
		LoaderRefreshManager.everythingWasModified();
		refreshCursor();
	}
	
	/**
	 * Puts the speech recognizer's text into the quick-add field, replacing what was typed.
	 */
	public void applySpeechRecognizerResult(String result) {
		((EditText)(getView().findViewById(R.id.quickAddText))).setText(result);
	}
	
	public void clearQuickText() {
		((EditText)(getView().findViewById(R.id.quickAddText))).setText("");
	}
	
	/**
	 * Returns the quick-add text trimmed, or null when it is empty or only spaces. For example "
	 * milk " gives "milk" and "   " gives null, and callers treat null as nothing to add.
	 */
	public String retrieveQuickText() {
		EditText editTextView = (EditText)(getView().findViewById(R.id.quickAddText));
		
		String newItemTitle = editTextView.getText().toString();
		
		if(newItemTitle != null) {
			if(newItemTitle.trim().equals("")) {
				newItemTitle = null;
			} else {
				newItemTitle = newItemTitle.trim();
			}
		}
		
		return newItemTitle;
	}
	
	/**
	 * Both branches end in the same delete; only the warning text differs. A shared list gets its
	 * own message, and a null list id always takes the plain branch.
	 */
	private void alertConfirmDeleteChecked() {

		if(myListsLinkId != null && DBHelper.getDBHelper(getActivity()).isListShared(myListsLinkId)) {
			new AlertDialog.Builder(getActivity())
			.setTitle(R.string.deleteallcheckedtitle)
			.setMessage(getResources().getText(R.string.deleteallcheckeditemforsharedlistview))
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {

						public void onClick(
								DialogInterface dialog,
								int whichButton) {
							deleteAllCheckedItems();
						}
					})
					.setNegativeButton(android.R.string.cancel, null)
					.show();
		} else {
			new AlertDialog.Builder(getActivity())
			.setTitle(R.string.deleteallcheckedtitle)
			.setMessage(getResources().getText(R.string.deleteallcheckeditemview))
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {

						public void onClick(
								DialogInterface dialog,
								int whichButton) {
							deleteAllCheckedItems();
						}
					})
					.setNegativeButton(android.R.string.cancel, null)
					.show();
		}
	}

	/**
	 * The dialog is indeterminate and cannot be cancelled by the user, so it stays up until the
	 * handler or onDestroy dismisses it. The delete runs on a new thread so the database work
	 * stays off the UI thread.
	 */
	private void deleteAllCheckedItems() {

		deleteAllCheckedProgressDialog = ProgressDialog.show(
				getActivity(),
				getResources().getText(R.string.deleteallcheckedprogresstitle),
				getResources().getText(R.string.deleteallcheckedprogresstext),
				true,
				false);

		Thread thread = new Thread(new DeleteAllCheckedThread());
		thread.start();
	}

	/**
	 * Created with the no-argument constructor, so it is bound to the looper of the thread that
	 * builds this fragment and handles the worker's result there.
	 */
	private Handler deleteAllCheckedhandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// The screen was turned or closed while the work ran: this fragment is gone.
			if (getActivity() == null) {
				return;
			}
			// Success flags and reloads the list; failure shows an alert and leaves the list as it
			// was.
			deleteAllCheckedProgressDialog.dismiss();

			if(!isDeleteAllCheckedSuccess) {
				alertDeleteAllCheckedException();
			} else {
				toastDeleteAllCheckedSuccess();
				
				// Flag for Loader Refresh
				LoaderRefreshManager.everythingWasModified();
				refreshCursor();
			}
		}
	};

	/**
	 * Short toast confirming the bulk delete.
	 */
	private void toastDeleteAllCheckedSuccess() {
		Toast.makeText(getActivity(),
				getResources().getText(R.string.deleteallcheckedsuccess),
				Toast.LENGTH_SHORT
		).show();
	}

	/**
	 * Error dialog with only an OK button; it offers no retry.
	 */
	private void alertDeleteAllCheckedException() {
		new AlertDialog.Builder(getActivity())
		.setTitle(R.string.deleteallcheckedfailtitle)
		.setMessage(getResources().getText(R.string.deleteallcheckedfailtext))
		.setIcon(android.R.drawable.ic_dialog_alert)
		.setPositiveButton(android.R.string.ok, null)
		.show();
	}

	/**
	 * Worker body for the bulk delete: any exception from the database call becomes a false
	 * success flag. The message is sent in finally, so the handler always hears back and the
	 * progress dialog is closed on every path.
	 */
	private class DeleteAllCheckedThread
	implements Runnable {

		public DeleteAllCheckedThread() {}

		@Override
		public void run() {
			try {
				// The first argument is passed as null, so the delete is scoped only by this
				// category's link id.
				DBHelper.getDBHelper(getActivity()).deleteAllCheckedItems(
						null,
						categoryLinkId);

				isDeleteAllCheckedSuccess = true;
			} catch(Exception e) {
				isDeleteAllCheckedSuccess = false;
			} finally {
				deleteAllCheckedhandler.sendEmptyMessage(0);
			}
		}
	}

    /**
     * Calling refreshCursor on every resume picks up changes flagged elsewhere, for example by the
     * editor or rearrange screens, while this fragment was hidden.
     */
    @Override
    public void onResume() {
		super.onResume();

        refreshCursor();

		AdServer.resumeAd(getClass().getName());
	}

    /**
     * Dismissing before super.onDestroy() closes the progress dialog if the screen goes while a
     * bulk delete is still running.
     */
    @Override
	public void onDestroy() {
		// A delete still running when the screen goes keeps no window of it open.
		if (deleteAllCheckedProgressDialog != null) {
			deleteAllCheckedProgressDialog.dismiss();
		}
		super.onDestroy();

		AdServer.destroyAd(getClass().getName());

		// Releases the purchasing helper obtained for this fragment.
		SolsavioPurchasingHelper.getSolsavioPurchasingHelper(this).destroy();
	}

	@Override
	public void onPause() {
		super.onPause();

		AdServer.pauseAd(getClass().getName());
	}

	/**
	 * Hands failure reporting back to the purchasing helper.
	 */
	@Override
	public void onPurchaseFail() {
		SolsavioPurchasingHelper.getSolsavioPurchasingHelper(this).invokeOnPurchaseFailed();
	}

	/**
	 * Finishes the host activity with result code 147, so whatever started it can react to the
	 * completed purchase.
	 */
	@Override
	public void onPurchaseSuccess() {
		getActivity().setResult(147);
		getActivity().finish();
	}

    /**
     * A purchase already owned is handled exactly like a new one.
     */
    @Override
    public void onUserPreviouslyBoughtUpgrade() {
        onPurchaseSuccess();
    }

    /**
     * Unconditional reload: the flag is set first so refreshCursor is sure to restart the loader.
     */
    @Override
    public void refreshAll() {
        
        // Flag for Loader Refresh
        LoaderRefreshManager.everythingWasModified();
        refreshCursor();
    }

    // Define the click listeners
    public View.OnClickListener voiceButtonListener = new View.OnClickListener() {
        // Speech recognition is started by the host activity; the result comes back through
        // applySpeechRecognizerResult.
        @Override
        public void onClick(View v) {
            ((ItemListActivityNew)getActivity()).callSpeechRecognitionIntent();
        }
    };

    /**
     * Quick add: a blank field does nothing; otherwise the item is added to this category and
     * list, the field is cleared, a toast is shown, and the list is flagged and reloaded.
     */
    public View.OnClickListener quickAddButtonListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            String newItemTitle = retrieveQuickText();
            if(newItemTitle != null) {
                // Add new item
                DBHelper.getDBHelper(getActivity()).addNewItem(
                        newItemTitle,
                        categoryLinkId,
                        myListsLinkId);

                // Clear the edit text
                clearQuickText();

                // Show success toast
                Toast.makeText(getActivity(),
                        getResources().getText(R.string.quickadditemsuccess),
                        Toast.LENGTH_SHORT
                ).show();
                
                // Flag for Loader Refresh
				LoaderRefreshManager.everythingWasModified();
				refreshCursor();
            }
        }
    };

    /**
     * Long-press opens the full editor with the typed text as quick text, which may be null when
     * the field is blank.
     */
    public View.OnLongClickListener quickAddButtonLongClickListener = new View.OnLongClickListener() {

        @Override
        public boolean onLongClick(View v) {

            // Call the edit activity
            ((ItemListActivityNew)getActivity()).callItemEditActivity(null, categoryLinkId, myListsLinkId, retrieveQuickText(), categoryTitle, null, null);
            // Clearing here also covers the click the framework may still deliver after a
            // long-press that returns false: that click finds a blank field and adds nothing.
            clearQuickText();
            return false;
        }
    };
}
