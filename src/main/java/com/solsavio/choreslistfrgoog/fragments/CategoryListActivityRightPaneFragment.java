/*
 * Shows the categories of one list and handles the actions on them from the options menu, row
 * context menus, per-row popup menus and a quick-add text field. The list key comes from an intent
 * extra. It feeds a cursor loader whose rows the adapter shows, and it is passed to the list-level
 * database calls. All three menus send their clicks to one dispatcher keyed on item id, and the
 * category id travels as the item's group id. After a change, callers mark data as modified
 * through LoaderRefreshManager and then call refreshCursor, which restarts the loader when needed
 * and always refreshes the left pane. Sharing and deleting checked items run on worker threads
 * that report back through Handlers.
 */
package com.solsavio.choreslistfrgoog.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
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
import com.solsavio.choreslistfrgoog.activity.CategoryListActivityNew;
import com.solsavio.choreslistfrgoog.adapter.CategoryAdapterNew;
import com.solsavio.choreslistfrgoog.ads.AdServer;
import com.solsavio.choreslistfrgoog.constants.Constants;
import com.solsavio.choreslistfrgoog.db.DBHelper;
import com.solsavio.choreslistfrgoog.db.LoaderRefreshManager;
import com.solsavio.choreslistfrgoog.db.SqliteCursorLoader;
import com.solsavio.choreslistfrgoog.iap.IPurchaseableActivity;
import com.solsavio.choreslistfrgoog.iap.SolsavioPurchasingHelper;
import com.solsavio.choreslistfrgoog.model.AsynchronousJob;
import com.solsavio.choreslistfrgoog.model.Category;
import com.solsavio.choreslistfrgoog.model.IAsynchronousJobCaller;
import com.solsavio.choreslistfrgoog.model.IPasteable;
import com.solsavio.choreslistfrgoog.model.ISyncableFragment;
import com.solsavio.choreslistfrgoog.utility.FileUtility;
import com.solsavio.choreslistfrgoog.utility.SyncUtility;

/**
 * Fragment for the right pane showing the categories of a list.
 */
public class CategoryListActivityRightPaneFragment extends ListFragment implements IAsynchronousJobCaller, IPurchaseableActivity,
        ISyncableFragment, LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Key of the list being shown, read from the sel_mylists_link_id extra. It stays null when the
     * intent carries no extras. onCreateLoader, the export, share, check and delete paths all pass
     * it to the database, so it must be set before the loader starts.
     */
    private String myListsLinkId;
    /**
     * Filled by displayListName from the database and used as the share subject and the rearrange
     * screen's title. It is null when no name is found, and then the action bar title is left as
     * it was.
     */
    private String listName;
    /**
     * Created with no cursor; onLoadFinished and onLoaderReset swap cursors in and out of it.
     */
    private CategoryAdapterNew categoryAdapter;
    /**
     * Option and context ids share one number space because a single dispatcher handles both
     * menus, so each value must stay unique. Menu.FIRST is 1, so for example MENU_EXPORT_ID is 9
     * and CONTEXT_MENU_PASTE_ID is 13.
     */
    private static final int MENU_ADD_CATEGORY_ID = Menu.FIRST;
    private static final int MENU_CHECK_ALL_ID = Menu.FIRST + 1;
    private static final int MENU_UNCHECK_ALL_ID = Menu.FIRST + 2;
    private static final int CONTEXT_MENU_EDIT_CATEGORY_ID = Menu.FIRST + 3;
    private static final int CONTEXT_MENU_DELETE_CATEGORY_ID = Menu.FIRST + 4;
    private static final int MENU_EXPORT_ID = Menu.FIRST + 8;
    private static final int MENU_SHARE_ID = Menu.FIRST + 11;
    private static final int MENU_SEND_TO_ID = Menu.FIRST + 19;
    private static final int MENU_CLOUD_SYNC_REFRESH_ID = Menu.FIRST + 20;
    private static final int CONTEXT_MENU_COPY_ID = Menu.FIRST + 13;
    private static final int CONTEXT_MENU_PASTE_ID = Menu.FIRST + 12;
    private static final int CONTEXT_MENU_MOVE_ID = Menu.FIRST + 14;
    private static final int CONTEXT_MENU_DUPLICATE_ID = Menu.FIRST + 15;
    private static final int MENU_REARRANGE_ID = Menu.FIRST + 16;
    private static final int MENU_SORT_ID = Menu.FIRST + 17;
    private static final int MENU_DELETE_CHECKED_ID = Menu.FIRST + 18;
    /**
     * Written by the share worker thread and read by the share handler. It is reset to null after
     * the chooser starts, so a later run whose build fails finds nothing left over to send.
     */
    private String listContentToShare;
    /**
     * Reloaded from the database each time a context or popup menu is built, so the paste branch
     * acts on whatever was pasteable when that menu was shown.
     */
    private IPasteable currentPasteable = null;//Cached copy of Pasteable
    /**
     * Holds the most recently started paste or duplicate job; each new job replaces it.
     */
    private AsynchronousJob currentJob = null;
    /**
     * Shown while the share text is built; the share handler dismisses it, or onDestroy does if
     * the fragment goes first.
     */
    private ProgressDialog progressDialog;
    private ProgressDialog deleteAllCheckedProgressDialog;
    /**
     * Set by the delete worker before it signals its handler, which reads it to choose between the
     * success toast and the failure alert.
     */
    private boolean isDeleteAllCheckedSuccess;

    /**
     * Inflates the pane and starts ads in its adlayout container. The class name is the key that
     * onResume, onPause and onDestroy later pass back to AdServer.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.category_list_activity_rightpane, container, true);
        AdServer.serveAds(getClass().getName(), (ViewGroup) v.findViewById(R.id.adlayout), getActivity());
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // setHasOptionsMenu is needed for onCreateOptionsMenu to be called for this fragment.
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
        // The list key is read before initLoader because onCreateLoader queries by it at once.
        Bundle extras = getActivity().getIntent().getExtras();
        if (extras != null) {
            myListsLinkId = extras.getString("sel_mylists_link_id");
        }
        categoryAdapter = new CategoryAdapterNew(this, null, true);//Use this constructor with Loaders.
        setListAdapter(categoryAdapter);
        // Loader id 1 is the same id that refreshCursor restarts and checks with
        // LoaderRefreshManager, so all three places must change together.
        getActivity().getSupportLoaderManager().initLoader(1, null, this);
        // A long press on a row then builds its menu through onCreateContextMenu.
        registerForContextMenu(getListView());
        // Both calls need getView and the host activity, which exist by this point in the
        // lifecycle.
        registerListeners();
        displayListName();
    }

    /**
     * Wires the quick-add button's click and long-click handlers. The voice button gets its
     * listener only when the speech support constant is 2; for any other value it is hidden.
     */
    private void registerListeners() {
        if (Constants.DEVICE_SPEECH_RECOGNITION_SUPPORT == 2) {
            ((ImageButton) getView().findViewById(R.id.voiceButton)).setOnClickListener(voiceButtonListener);
        } else {
            ((ImageButton) getView().findViewById(R.id.voiceButton)).setVisibility(View.GONE);
        }
        ((ImageButton) getView().findViewById(R.id.quickAddButton)).setOnClickListener(quickAddButtonListener);
        ((ImageButton) getView().findViewById(R.id.quickAddButton)).setOnLongClickListener(quickAddButtonLongClickListener);
    }

    /**
     * Shows the name of the current list as the action bar title.
     */
    private void displayListName() {
            // Looks the name up by the list key on every call; when no name comes back the title
            // is not touched.
            listName = DBHelper.getDBHelper(getActivity()).getListName(myListsLinkId);
            if (listName != null) {
                ((ActionBarActivity) getActivity()).getSupportActionBar().setTitle(listName);
            }
    }

    /**
     * Returns a loader over the categories of the current list in sorted order.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {
        // The cursor is queried right here and handed to SqliteCursorLoader already open. The
        // loader id and args are ignored, so every id gets this same sorted query for the current
        // list.
        final Cursor currentCursor = DBHelper.getDBHelper(getActivity()).getAllCategoriesCursorInSortedOrder(myListsLinkId);
        return new SqliteCursorLoader(getActivity(), currentCursor);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // The adapter shows the new rows; swapCursor hands back the old cursor without closing it.
        categoryAdapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's reference so it no longer reads from the cursor the loader is
        // releasing.
        categoryAdapter.swapCursor(null);
    }

    /**
     * Get the context menu items and add it.
     * The menu shown to user might depend on
     * Paste action status or purchase status
     */
    private void addContextMenu(Menu menu,int id){

        //Paste Option
        currentPasteable = DBHelper.getDBHelper(getActivity()).getPasteable();
        currentPasteable = DBHelper.getDBHelper(getActivity()).getPasteable();
        // Every item added here uses the category id as its group id, and onMenuItemsSelected
        // reads it back with getGroupId. For a category with id 42, choosing edit passes "42" to
        // the edit screen. The paste item appears only when a pasteable exists and gives non-null
        // text for the category view.
        if(currentPasteable != null){
            String contextMenuPasteText = currentPasteable.getContextMenuForCategoryView();
            if(contextMenuPasteText != null)
                menu.add(id, CONTEXT_MENU_PASTE_ID, 0, contextMenuPasteText);
        }
        // Edit and delete are always offered. Copy, move and duplicate get their pro labels when
        // the purchase status is not 1, and the dispatcher then opens the purchase flow for them
        // instead.
        menu.add(id, CONTEXT_MENU_EDIT_CATEGORY_ID, 0, R.string.edit);
        menu.add(id, CONTEXT_MENU_DELETE_CATEGORY_ID, 0, R.string.delete);
        //Copy Option
        if(Constants.GOOGLE_IAP_STATUS == 1)
            menu.add(id, CONTEXT_MENU_COPY_ID, 0, R.string.copy);
        else
            menu.add(id, CONTEXT_MENU_COPY_ID, 0, R.string.copypro);//Option copypro will invoke the purchase option when clicked.
        //Move Option
        if(Constants.GOOGLE_IAP_STATUS == 1)
            menu.add(id, CONTEXT_MENU_MOVE_ID, 0, R.string.move);
        else
            menu.add(id, CONTEXT_MENU_MOVE_ID, 0, R.string.movepro);//Option movepro will invoke the purchase option when clicked.
        //Duplicate Option
        if(Constants.GOOGLE_IAP_STATUS == 1)
            menu.add(id, CONTEXT_MENU_DUPLICATE_ID, 0, R.string.duplicate);
        else
            menu.add(id, CONTEXT_MENU_DUPLICATE_ID, 0, R.string.duplicatepro);//Option duplicatepro will invoke the purchase option when clicked.
    }

    /**
     * Handles only the per-row popup button and ignores other view ids. Posting to the view delays
     * showPopupMenu until the current click has finished being handled, on the same thread.
     */
    public View.OnClickListener popupMenuListener = new View.OnClickListener() {
        public void onClick(final View v) {
            if(v.getId() == R.id.categorylist_button_popup){
                v.post(new Runnable() {
                        @Override
                        public void run(){
                                showPopupMenu(v);
                        }
                });
            }
        }
    };

    /**
     * Popup choices go into the same dispatcher as the options and context menus.
     */
    public PopupMenu.OnMenuItemClickListener popupMenuItemListener = new PopupMenu.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            return onMenuItemsSelected(item);
        }
    };

    /**
     *  The method displays Popup menu to the user.
     * @param anchorView
     */
    private void showPopupMenu(View anchorView){
        // Precondition: the clicked button's tag must be a CategoryAdapterNew.ViewHolder holding
        // its category; any other tag makes the cast throw.
        CategoryAdapterNew.ViewHolder vHolder = (CategoryAdapterNew.ViewHolder)anchorView.getTag();
        Category category = vHolder.category;
        int id = category.getId().intValue();
        //Create Popup menu
        final PopupMenu popupMenu = new PopupMenu(getActivity(), anchorView);
        // The popup gets the same items as the long-press context menu, group ids included.
        Menu menu = popupMenu.getMenu();
        //Add menus
        addContextMenu(menu, id);
        //Setup the listener for popup menu
        popupMenu.setOnMenuItemClickListener(popupMenuItemListener);
        popupMenu.show();
    }

    /**
     * Refreshes the cursor.
     */
    @Override
    public void refreshCursor(){
        // Restarts loader 1 only when the refresh manager reports that it is needed, then records
        // that the restart was done. Code that changes data marks the change through
        // LoaderRefreshManager before calling here. The left pane is refreshed in every case. The
        // host must be a CategoryListActivityNew, or the cast throws.
        if(LoaderRefreshManager.doINeedRefresh(1)){
            getActivity().getSupportLoaderManager().restartLoader(1, null, this);
            LoaderRefreshManager.restartComplete(1);
        }
        //Refresh the left pane fragment.
        ((CategoryListActivityNew) getActivity()).refreshCursorInLeftPane();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        // Unlike the popup, which reads the button's tag, this reads the tag of the long-pressed
        // row view itself.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        CategoryAdapterNew.ViewHolder vHolder = (CategoryAdapterNew.ViewHolder)info.targetView.getTag();
        Category category = vHolder.category;
        int id = category.getId().intValue();
        // The header shows the category title, and addContextMenu supplies the items with the
        // category id as their group id.
        menu.setHeaderTitle(category.getTitle());
        //Add menus
        addContextMenu(menu, id);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Context menu choices go through the shared dispatcher too.
        return onMenuItemsSelected(item);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The sort type and sync status are read each time the menu is built. displaySortOptions
        // calls supportInvalidateOptionsMenu, which rebuilds the menu and makes the rearrange item
        // appear or disappear to match the new sort type.
        int previousSortOption = DBHelper.getDBHelper(getActivity()).getCategorySortType();
        int cloudSyncStatus = DBHelper.getDBHelper(getActivity()).getCloudSyncStatus();
        MenuItem item = menu.add(0, MENU_ADD_CATEGORY_ID, 1, R.string.addcategory);
        item.setIcon(R.drawable.ic_action_add);
        MenuItemCompat.setShowAsAction(item, MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);

        // The sync item appears at order 2 only when the purchase status is 1 and the sync status
        // is 2. For example, purchase status 1 with sync status 1 adds no sync item here; only the
        // share item below is added.
        switch(Constants.GOOGLE_IAP_STATUS){
            case 1:
                //Only show sync option for premium users.
                switch(cloudSyncStatus){
                    case 2:
                        item = menu.add(0, MENU_CLOUD_SYNC_REFRESH_ID, 2, R.string.cloudsync);
                        item.setIcon(R.drawable.cloud_refresh);
                        MenuItemCompat.setShowAsAction(item, MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);
                    break;
                }
            break;
        }

        item = menu.add(0, MENU_CHECK_ALL_ID, 2, R.string.checkall);
        item.setIcon(android.R.drawable.checkbox_on_background);
        MenuItemCompat.setShowAsAction(item, MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);
        item = menu.add(0, MENU_UNCHECK_ALL_ID, 3, R.string.uncheckall);
        item.setIcon(android.R.drawable.checkbox_off_background);
        MenuItemCompat.setShowAsAction(item, MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);
        item = menu.add(0, MENU_SEND_TO_ID, 5, R.string.sendto);
        item.setIcon(R.drawable.ic_action_share);
        MenuItemCompat.setShowAsAction(item, MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);
        item = menu.add(0, MENU_EXPORT_ID, 6, R.string.export);
        item.setIcon(R.drawable.ic_action_save);
        MenuItemCompat.setShowAsAction(item, MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);


        // When the purchase status is not 1, both pro cloud entries reuse
        // MENU_CLOUD_SYNC_REFRESH_ID, so either one lands on the purchase branch of the
        // dispatcher. The share item exists only when the status is 1.
        if(Constants.GOOGLE_IAP_STATUS != 1){
            item = menu.add(0, MENU_CLOUD_SYNC_REFRESH_ID, 7, R.string.cloudsharepro);
            item.setIcon(R.drawable.cloud_refresh);
            MenuItemCompat.setShowAsAction(item, MenuItemCompat.SHOW_AS_ACTION_NEVER);
        }else{
            item = menu.add(0, MENU_SHARE_ID, 4, R.string.share);
            item.setIcon(R.drawable.ic_action_share);
            MenuItemCompat.setShowAsAction(item, MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);
        }

        if(Constants.GOOGLE_IAP_STATUS != 1){
            item = menu.add(0, MENU_CLOUD_SYNC_REFRESH_ID, 7, R.string.cloudsyncpro);
            item.setIcon(R.drawable.cloud_refresh);
            MenuItemCompat.setShowAsAction(item, MenuItemCompat.SHOW_AS_ACTION_NEVER);
        }
        if(Constants.GOOGLE_IAP_STATUS != 1){
            // Delete-checked and sort are always present; only their labels change with the
            // purchase status.
            item = menu.add(0, MENU_DELETE_CHECKED_ID, 7, R.string.deleteallcheckedpro);
            item.setIcon(R.drawable.ic_action_delete);
            MenuItemCompat.setShowAsAction(item, MenuItemCompat.SHOW_AS_ACTION_WITH_TEXT);
        }else{
            item = menu.add(0, MENU_DELETE_CHECKED_ID, 7, R.string.deleteallchecked);
            item.setIcon(R.drawable.ic_action_delete);
            MenuItemCompat.setShowAsAction(item, MenuItemCompat.SHOW_AS_ACTION_WITH_TEXT);
        }

        if(Constants.GOOGLE_IAP_STATUS != 1){
            item = menu.add(0, MENU_SORT_ID, 8, R.string.picksortoptiontitlepro);
            item.setIcon(R.drawable.ic_action_sort_by_size);
            MenuItemCompat.setShowAsAction(item, MenuItemCompat.SHOW_AS_ACTION_WITH_TEXT);
        }else{
            item = menu.add(0, MENU_SORT_ID, 8, R.string.picksortoptiontitle);
            item.setIcon(R.drawable.ic_action_sort_by_size);
            MenuItemCompat.setShowAsAction(item, MenuItemCompat.SHOW_AS_ACTION_WITH_TEXT);
        }

        // The rearrange item is offered only while the stored sort type is 2, which is the manual
        // entry in the sort dialog.
        if(Constants.GOOGLE_IAP_STATUS != 1){
            if(previousSortOption == 2){
                item = menu.add(0, MENU_REARRANGE_ID, 9, R.string.arrangepro);
                item.setIcon(R.drawable.ic_action_sort_by_size);
                MenuItemCompat.setShowAsAction(item, MenuItemCompat.SHOW_AS_ACTION_WITH_TEXT);
            }
        }else{
            if(previousSortOption == 2){
                item = menu.add(0, MENU_REARRANGE_ID, 9, R.string.arrange);
                item.setIcon(R.drawable.ic_action_sort_by_size);
                MenuItemCompat.setShowAsAction(item, MenuItemCompat.SHOW_AS_ACTION_WITH_TEXT);
            }
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return onMenuItemsSelected(item);
    }

    /**
     * Opens the category edit screen in add mode: the category id is null and the title is
     * optional, filled from the quick-add field on a long press.
     */
    public void callAddCategoryIntent(String newCategoryTitle){
        //Call addCategory activity with new Intent
        ((CategoryListActivityNew)getActivity()).callCategoryEditActivity(null, newCategoryTitle, myListsLinkId);
    }

    /**
     * The method handles context and option menu user actions and events.
     */
    public boolean onMenuItemsSelected(MenuItem item) {
        // Returns true for every id handled here, even when nothing happens, and false for any
        // other id so the caller's default handling runs. Pro-labelled items share their ids with
        // the paid items, so each paid branch first checks the purchase status and opens the
        // purchase flow when it is not 1.
        switch (item.getItemId()) {
            case MENU_ADD_CATEGORY_ID:
                callAddCategoryIntent(null);
                return true;
            case MENU_CHECK_ALL_ID:
                checkAllCategory();
                return true;
            case MENU_UNCHECK_ALL_ID:
                unCheckAllCategory();
                return true;
            case MENU_SHARE_ID:
                // Sync status 1 sends the user to log in and 2 opens list sharing. Any other value
                // does nothing, yet the item is still reported as handled.
                switch(DBHelper.getDBHelper(getActivity()).getCloudSyncStatus()){
                    case 1://No account set up yet, so ask the user to log in first.
                        ((CategoryListActivityNew)getActivity()).callCloudLoginActivity();
                        break;
                    case 2:
                        //Need to share items with other users who are part of cloud.
                        ((CategoryListActivityNew)getActivity()).callShareListActivity(myListsLinkId);
                        break;
                }
                return true;
            case MENU_EXPORT_ID:
                // Export needs writable external storage; if there is none, only an alert is
                // shown.
                if(!FileUtility.isExternalStorageAvailableForWriting()){
                    new AlertDialog.Builder(getActivity())
                            .setTitle(R.string.externalstoragenatitle)
                            .setMessage(getResources().getText(R.string.externalstoragenatext))
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setPositiveButton(android.R.string.ok, null)
                            .show();
                }else{
                    // The list name is read again from the database and offered as the default
                    // export name.
                    String defaultListName = DBHelper.getDBHelper(getActivity()).getListName(myListsLinkId);
                    ((CategoryListActivityNew)getActivity()).callSaveListActivity(myListsLinkId, defaultListName);
                }
                return true;
            case MENU_SEND_TO_ID: {
                sendToList();
                return true;
            }
            case CONTEXT_MENU_EDIT_CATEGORY_ID:{
                // The category id comes from the menu item's group id, which addContextMenu set.
                long categoryId = item.getGroupId();
                ((CategoryListActivityNew)getActivity()).callCategoryEditActivity(categoryId+"", null, myListsLinkId);
            } return true;
            case CONTEXT_MENU_DELETE_CATEGORY_ID:{
                long categoryId = item.getGroupId();
                deleteCategory(categoryId);
            }return true;
            case MENU_DELETE_CHECKED_ID:
                if(Constants.GOOGLE_IAP_STATUS != 1)
                    SolsavioPurchasingHelper.getSolsavioPurchasingHelper(CategoryListActivityRightPaneFragment.this).invokePurchaseOption();
                else
                    alertConfirmDeleteChecked();
                return true;
            case MENU_SORT_ID:
                if(Constants.GOOGLE_IAP_STATUS != 1)
                    SolsavioPurchasingHelper.getSolsavioPurchasingHelper(CategoryListActivityRightPaneFragment.this).invokePurchaseOption();
                else
                    displaySortOptions();
                return true;
            case MENU_CLOUD_SYNC_REFRESH_ID:
                if(Constants.GOOGLE_IAP_STATUS != 1)
                    SolsavioPurchasingHelper.getSolsavioPurchasingHelper(CategoryListActivityRightPaneFragment.this).invokePurchaseOption();
                else
                    SyncUtility.performSync(this);
                return true;
            case MENU_REARRANGE_ID:
                if(Constants.GOOGLE_IAP_STATUS != 1)
                    SolsavioPurchasingHelper.getSolsavioPurchasingHelper(CategoryListActivityRightPaneFragment.this).invokePurchaseOption();
                else
                    ((CategoryListActivityNew)getActivity()).callRearrangeActivity(myListsLinkId, listName);
                return true;
            case CONTEXT_MENU_COPY_ID:
                if(Constants.GOOGLE_IAP_STATUS != 1)
                    SolsavioPurchasingHelper.getSolsavioPurchasingHelper(CategoryListActivityRightPaneFragment.this).invokePurchaseOption();
                else {
                    long categoryId = item.getGroupId();
                    // Copy passes 1 and move passes 2 to copyOrMoveCategory. The confirmation
                    // alert is shown after the call returns, and this branch does not reload the
                    // list.
                    DBHelper.getDBHelper(getActivity()).copyOrMoveCategory(categoryId, 1);
                    new AlertDialog.Builder(getActivity())
                            .setTitle(R.string.copysuccessfultitle)
                            .setMessage(getResources().getText(R.string.copysuccessfulCategorytext))
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .setPositiveButton(android.R.string.ok, null)
                            .show();
                }
                return true;
            case CONTEXT_MENU_MOVE_ID:
                if(Constants.GOOGLE_IAP_STATUS != 1)
                    SolsavioPurchasingHelper.getSolsavioPurchasingHelper(CategoryListActivityRightPaneFragment.this).invokePurchaseOption();
                else {
                    long categoryId = item.getGroupId();
                    DBHelper.getDBHelper(getActivity()).copyOrMoveCategory(categoryId, 2);
                    new AlertDialog.Builder(getActivity())
                            .setTitle(R.string.movesuccessfultitle)
                            .setMessage(getResources().getText(R.string.movesuccessfulCategorytext))
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .setPositiveButton(android.R.string.ok, null)
                            .show();
                }
                return true;
            case CONTEXT_MENU_PASTE_ID:
                if(Constants.GOOGLE_IAP_STATUS != 1)
                    SolsavioPurchasingHelper.getSolsavioPurchasingHelper(CategoryListActivityRightPaneFragment.this).invokePurchaseOption();
                else {
                    // Uses the pasteable cached when this menu was built; if none was cached, the
                    // item does nothing. The target category id goes to the job, and data is
                    // marked modified before processJob starts.
                    if(currentPasteable != null) {
                        long categoryId = item.getGroupId();
                        currentJob = new AsynchronousJob(getActivity(), CategoryListActivityRightPaneFragment.this, 4,
                                R.string.generalPasteErrorTitle, R.string.generalPasteErrorText, R.string.generalPasteSuccessToast, categoryId, null, currentPasteable);
                        LoaderRefreshManager.everythingWasModified();
                        currentJob.processJob();
                    }
                }
                return true;
            case CONTEXT_MENU_DUPLICATE_ID:
                if(Constants.GOOGLE_IAP_STATUS != 1)
                    SolsavioPurchasingHelper.getSolsavioPurchasingHelper(CategoryListActivityRightPaneFragment.this).invokePurchaseOption();
                else {
                    long categoryId = item.getGroupId();
                    // Duplicate runs as an asynchronous job for the chosen category with no
                    // pasteable. Its error and success strings are passed in for the job to show.
                    currentJob = new AsynchronousJob(getActivity(), CategoryListActivityRightPaneFragment.this, 3,
                            R.string.duplicateerrortitle, R.string.duplicatecategoryerrortext, R.string.duplicatecategorysuccesstoast, categoryId, null,
                            null);
                    LoaderRefreshManager.everythingWasModified();
                    currentJob.processJob();
                }
                return true;
        }
        return false;
    }

    /**
     * Display Sort options
     */
    private void displaySortOptions(){
        // Each option's index is the stored sort type: 0 ascending, 1 descending, 2 manual. The
        // stored type is preselected.
        CharSequence[] sortOptions = new CharSequence[3];
        sortOptions[0] = getString(R.string.sortoptionasc);
        sortOptions[1] = getString(R.string.sortoptiondesc);
        sortOptions[2] = getString(R.string.sortoptionmanual);
        final int previousSortOption = DBHelper.getDBHelper(getActivity()).getCategorySortType();
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.picksortoptiontitle)
                .setSingleChoiceItems(sortOptions, previousSortOption,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int selectedOption) {
                                // Picking the option that is already stored only closes the
                                // dialog. Example: stored type 0 and the user picks 1; type 1 is
                                // saved, the menu is rebuilt, data is marked modified and the list
                                // reloads. Picking manual opens the rearrange screen instead of
                                // reloading here.
                                switch (selectedOption) {
                                    case 0:
                                        if (previousSortOption != 0) {
                                            DBHelper.getDBHelper(getActivity()).updateCategorySortType(0);
                                            getActivity().supportInvalidateOptionsMenu();
                                            LoaderRefreshManager.everythingWasModified();
                                            refreshCursor();
                                        }
                                        break;
                                    case 1:
                                        if (previousSortOption != 1) {
                                            DBHelper.getDBHelper(getActivity()).updateCategorySortType(1);
                                            getActivity().supportInvalidateOptionsMenu();
                                            LoaderRefreshManager.everythingWasModified();
                                            refreshCursor();
                                        }
                                        break;
                                    default://Manual
                                        if (previousSortOption != 2) {
                                            DBHelper.getDBHelper(getActivity()).updateCategorySortType(2);
                                            getActivity().supportInvalidateOptionsMenu();
                                            LoaderRefreshManager.everythingWasModified();
                                            ((CategoryListActivityNew)getActivity()).callRearrangeActivity(myListsLinkId, listName);
                                        }
                                        break;
                                }
                                // Dismissed after every pick, since choosing a single-choice item
                                // does not close the dialog by itself.
                                dialog.dismiss();
                            }
                        }).show();
    }

    /**
     * Shows user an alert dialog asking confirmation on deleting category.
     */
    private void deleteCategory(long categoryId){
        // Looks the category up first. If it no longer exists, no dialog is shown. Otherwise its
        // title appears quoted in the confirmation question.
        final Category category = DBHelper.getDBHelper(getActivity()).getCategory(Long.valueOf(categoryId));
        if(category != null){
            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.confirmdelete)
                    .setMessage(getResources().getText(R.string.confirmdeletecategoryqns)+" \""+category.getTitle()+"\" ?")
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // categoryId and category are captured by the listener; it is an
                            // effectively final parameter.
                            deleteCategory(categoryId, category.getCategoryLinkId());
                            // After the delete, the change is marked and both panes reload through
                            // refreshCursor.
                            LoaderRefreshManager.everythingWasModified();
                            refreshCursor();
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
        }
    }


    /**
     * Deletes the category
     */
    private void deleteCategory(long categoryId, String categoryLinkId){
        // Deletes using both the numeric id and the link id returned by the earlier lookup.
        DBHelper.getDBHelper(getActivity()).deleteCategory(categoryId, categoryLinkId);
    }

    /**
     * Shows user an alert dialog asking confirmation on checking all items in the list.
     */
    private void checkAllCategory(){
        // Nothing changes until OK is pressed; cancel leaves the list as it is.
        new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.confirmcheckAlltitle)
                        .setMessage(R.string.confirmcheckAll)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                checkAll();
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, null)
                        .show();
    }

    private void checkAll(){
        // Checks every item of the list in one database call, then marks the change and reloads
        // both panes.
        DBHelper.getDBHelper(getActivity()).checkAllItemsInList(myListsLinkId);
        LoaderRefreshManager.everythingWasModified();
        refreshCursor();
    }

    /**
     * Shows user an alert dialog asking confirmation on unchecking all items in the list.
     */
    private void unCheckAllCategory(){
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.confirmuncheckAlltitle)
                .setMessage(R.string.confirmuncheckAll)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        unCheckAll();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * Unchecks all items in a list.
     */
    private void unCheckAll(){
        // Works like checkAll, but with the uncheck call.
        DBHelper.getDBHelper(getActivity()).unCheckAllItemsInList(myListsLinkId);
        LoaderRefreshManager.everythingWasModified();
        refreshCursor();
    }

    /**
     * Shares the list to external world. The content is prepared in a different thread.
     */
    private void sendToList(){
        // The dialog is indeterminate and cannot be cancelled, so it stays up until the share
        // handler or onDestroy dismisses it.
        progressDialog = ProgressDialog.show(getActivity(), getResources().getText(R.string.sharelistprogresstitle),
              getResources().getText(R.string.sharelistprogresstext), true, false);
        // The share text is built off the calling thread, and the worker reports back through
        // handler.
        Thread thread = new Thread(new PrepareListThread());
        thread.start();
    }

    private String getListContentToShare(String myListsLinkId, String listName){
        // Runs on the worker thread. getActivity is called there and passed to the database helper
        // along with the list key and name.
        return DBHelper.getDBHelper(getActivity()).getAllCategoriesAndItemsForSharing(getActivity(), myListsLinkId, listName);
    }

    /**
     * Builds the share text in the background and then signals handler.
     */
    private class PrepareListThread implements Runnable{

        @Override
        public void run() {
            // Any exception is swallowed, leaving listContentToShare as it was, so the handler
            // shows no chooser. The finally block still sends the message, so the progress dialog
            // is closed on every path.
            try{
                listContentToShare = getListContentToShare(myListsLinkId, listName);
            }catch(Exception e){

            }finally{
                handler.sendEmptyMessage(0);
            }
        }
    }

    /**
     * A Handler built with no arguments is bound to the looper of the thread that constructs this
     * fragment, so handleMessage runs there and not on the worker.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The screen was turned or closed while the work ran: this fragment is gone.
            if (getActivity() == null) {
                return;
            }
            // The dialog is dismissed before the content is checked, so a failed build still
            // closes it.
            progressDialog.dismiss();
            if (listContentToShare != null) {
                // Builds a plain-text send intent with the list name as the subject and the built
                // text as the body, and offers it through a chooser.
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, listName);
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, listContentToShare);
                startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.sharewith)));
                listContentToShare = null;
            }
        }
    };

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // The row id from the adapter is used as the category id, and the category fetched for it
        // is opened as an item list by the host activity.
        Category category = DBHelper.getDBHelper(getActivity()).getCategory(Long.valueOf(id));
        ((CategoryListActivityNew) getActivity()).callItemListActivity(category);
    }

    public View.OnClickListener quickAddButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Blank text comes back as null, and nothing is added. For example, "  Milk " is added
            // as "Milk", while "   " is ignored.
            String newCategoryTitle = retrieveQuickText();
            if(newCategoryTitle != null) {
                // The new category is stored, the field is cleared, a toast is shown, and both
                // panes reload.
                DBHelper.getDBHelper(getActivity()).addNewCategory(myListsLinkId, newCategoryTitle);
                clearQuickText();
                Toast.makeText(getActivity(), getResources().getText(R.string.quickaddcategorysuccess), Toast.LENGTH_SHORT).show();
                LoaderRefreshManager.everythingWasModified();
                refreshCursor();
            }
        }
    };

    public View.OnLongClickListener quickAddButtonLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            // Passes the trimmed text, or null when it is blank, to the add screen as a prefilled
            // title.
            callAddCategoryIntent(retrieveQuickText());
            clearQuickText();
            // Returning false leaves the long press unconsumed, so a click can still follow when
            // the finger lifts. Because the text was already cleared, the quick-add click then
            // finds blank text and adds nothing.
            return false;
        }
    };

    /**
     * Starts speech recognition in the host activity; the result comes back through
     * applySpeechRecognizerResult.
     */
    public View.OnClickListener voiceButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ((CategoryListActivityNew)getActivity()).callSpeechRecognitionIntent();
        }
    };

    /**
     * Puts the recognized text into the quick-add field without adding it; the user still confirms
     * with the quick-add button.
     */
    public void applySpeechRecognizerResult(String result){
        ((EditText)getView().findViewById(R.id.quickAddText)).setText(result);
    }

    public void clearQuickText() {
        ((EditText)getView().findViewById(R.id.quickAddText)).setText("");
    }

    public String retrieveQuickText() {
        EditText editTextView = (EditText)getView().findViewById(R.id.quickAddText);
        String newCategoryTitle = editTextView.getText().toString();
        // Trims before testing, so text made only of spaces counts as empty and gives null.
        if(newCategoryTitle != null && !newCategoryTitle.trim().equals("")){
            return newCategoryTitle.trim();
        }else{
            return null;
        }
    }

    /**
     * Asks for confirmation before deleting all checked items; warns the user if the list is shared.
     */
    private void alertConfirmDeleteChecked(){
        // A null list key skips the shared check and takes the plain branch. Both branches run
        // deleteAllCheckedItems on OK; only the message differs, with a warning when the list is
        // shared.
        if(myListsLinkId != null && DBHelper.getDBHelper(getActivity()).isListShared(myListsLinkId)) {
            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.deleteallcheckedtitle)
                    .setMessage(getResources().getText(R.string.deleteallcheckedcatforsharedlistview))
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            deleteAllCheckedItems();
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
        }else{
            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.deleteallcheckedtitle)
                    .setMessage(getResources().getText(R.string.deleteallcheckedcatview))
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            deleteAllCheckedItems();
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
        }
    }

    private void deleteAllCheckedItems(){
        // Follows the same pattern as sharing: a progress dialog that cannot be cancelled, a
        // worker thread, and a handler that closes the dialog.
        deleteAllCheckedProgressDialog = ProgressDialog.show(getActivity(), getResources().getText(R.string.deleteallcheckedprogresstitle),
                getResources().getText(R.string.deleteallcheckedprogresstext),true, false);
        Thread thread = new Thread(new DeleteAllCheckedThread());
        thread.start();
    }

    private class DeleteAllCheckedThread implements Runnable{

        @Override
        public void run() {
            try{
                // Passes the list key and null as the second argument. Any exception becomes a
                // false flag instead of ending the thread.
                DBHelper.getDBHelper(getActivity()).deleteAllCheckedItems(myListsLinkId, null);
                isDeleteAllCheckedSuccess = true;
            }catch(Exception e){
                isDeleteAllCheckedSuccess = false;
            }finally{
                // Sent from finally, so the handler runs after both success and failure.
                deleteAllCheckedhandler.sendEmptyMessage(0);
            }
        }
    }

    /**
     * Bound to the constructing thread's looper, as handler is.
     */
    private Handler deleteAllCheckedhandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The screen was turned or closed while the work ran: this fragment is gone.
            if (getActivity() == null) {
                return;
            }
            // On failure only an alert is shown and nothing reloads; on success the change is
            // marked and both panes reload.
            deleteAllCheckedProgressDialog.dismiss();
            if(!isDeleteAllCheckedSuccess){
                alertDeleteAllCheckedException();
            }else{
                toastDeleteAllCheckedSuccess();
                LoaderRefreshManager.everythingWasModified();
                refreshCursor();
            }
        }
    };

    /**
     * Short confirmation shown after a successful bulk delete.
     */
    private void toastDeleteAllCheckedSuccess(){
        Toast.makeText(getActivity(), getResources().getText(R.string.deleteallcheckedsuccess), Toast.LENGTH_SHORT).show();
    }

    private void alertDeleteAllCheckedException(){
        // Alert shown when the bulk delete threw; it offers only OK and runs no reload.
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.deleteallcheckedfailtitle)
                .setMessage(getResources().getText(R.string.deleteallcheckedfailtext))
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    //region ---------------------------- LifeCycle methods ---------------------------------------

    @Override
    public void onResume() {
        super.onResume();
        // Runs the conditional reload on every resume, then resumes the ad under the class-name
        // key.
        refreshCursor();
        AdServer.resumeAd(getClass().getName());
    }

    @Override
    public void onDestroy() {
        // Work still running when the screen goes keeps no window of it open.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        if (deleteAllCheckedProgressDialog != null) {
            deleteAllCheckedProgressDialog.dismiss();
        }
        super.onDestroy();
        // The ad and the purchasing helper are released after super.onDestroy, using the same
        // class-name key and this fragment.
        AdServer.destroyAd(getClass().getName());
        SolsavioPurchasingHelper.getSolsavioPurchasingHelper(CategoryListActivityRightPaneFragment.this).destroy();
    }

    @Override
    public void onPause() {
        // The ad is paused before the framework's own pause handling.
        AdServer.pauseAd(getClass().getName());
        super.onPause();
    }

    //endregion ----------------------------------------------------------------------------------

    //region -------------------------------  IPurchaseableActivity implementation ---------------

    @Override
    public void onPurchaseFail() {
        // Hands a failed purchase to the purchasing helper to handle.
        SolsavioPurchasingHelper.getSolsavioPurchasingHelper(CategoryListActivityRightPaneFragment.this).invokeOnPurchaseFailed();
    }

    @Override
    public void onPurchaseSuccess() {
        // Sets result code 147 on the host activity and finishes it, so a successful purchase
        // closes this screen and sends the code back as the activity result.
        getActivity().setResult(147);
        getActivity().finish();
    }

    @Override
    public void onUserPreviouslyBoughtUpgrade(){
        // An earlier purchase is handled the same way as a new one.
        onPurchaseSuccess();
    }

    //endregion ----------------------------------------------------------------------------------

    @Override
    public void refreshAll() {
        // Implements ISyncableFragment: it marks everything modified and runs the same reload used
        // after a local change.
        LoaderRefreshManager.everythingWasModified();
        refreshCursor();
    }
}
