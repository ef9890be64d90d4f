package com.solsavio.choreslistfrgoog.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import com.solsavio.choreslistfrgoog.model.Category;
import com.solsavio.choreslistfrgoog.model.ItemList;
import com.solsavio.choreslistfrgoog.model.MyList;

public class DBHelper {

    private SQLiteDatabase db;
    /**
     * Swaps this category's order with the nearest active category above it in the same list.
     * Returns the category's new order, or -1 when it cannot move or the update fails.
     */
    public int moveUpCategory(Long categoryId){

        db.beginTransaction();

        try {

            Category category = getCategory(categoryId);
            int currentOrder = category.getOrder();

            //if the current order is already 1, cannot move up any further
            if(currentOrder <= 1){
                // -1 tells the caller nothing moved. The exception path also returns -1.
                return -1;
            }

            // Only active rows (O_STATUS = 1) in the same list are searched. The nearest lower
            // order may not be currentOrder - 1, because inactive rows or gaps can sit in between.
            Category previousCategory = getPreviousCategory(category.getMyListsLinkId(), currentOrder);

            if(previousCategory == null){
                return -1;
            }



            //get latest value for delta
            long delta = getCurrentLatestClientDelta(category.getMyListsLinkId()) + 1;

            // Both rows get the same delta, so the swap is recorded as one change. Example: if the
            // latest delta is 41, both rows get 42 and 42 becomes the new latest.
            int rowsAffected = editCategoryOrderWithoutTransaction(category.getId(), previousCategory.getOrder(), delta)
                    + editCategoryOrderWithoutTransaction(previousCategory.getId(), currentOrder, delta);

            // The stored latest delta moves forward only when a row actually changed. Otherwise
            // the next change would leave a gap in the sequence.
            if(rowsAffected > 0){
                updateCurrentLatestClientDeltaWithoutTransaction(category.getMyListsLinkId(), delta);
            }

            // An early return above skips this line. The finally block then ends the transaction
            // without marking it successful, and nothing has been written by that point.
            db.setTransactionSuccessful();
            // The category has taken the previous category's order, so this is its new position.
            return previousCategory.getOrder();
        }
        catch (Exception e){
            Log.e("uc_cat_update", "Exception while trying to update order of category with id = "+categoryId, e);
        }
        finally {
            db.endTransaction();
        }

        return -1;
    }


    /**
     * This mirrors moveUpCategory but swaps with the nearest active category below. It returns
     * nothing, so callers cannot tell whether a move happened.
     */
    public void moveDownCategory(Long categoryId){

        db.beginTransaction();

        try {

            Category category = getCategory(categoryId);
            int currentOrder = category.getOrder();

            // A null result means this is already the last active category in its list, so no swap
            // is needed.
            Category nextCategory = getNextCategory(category.getMyListsLinkId(), currentOrder);

            if(nextCategory == null){
                return;
            }


            //get latest value for delta
            long delta = getCurrentLatestClientDelta(category.getMyListsLinkId()) + 1;

            int rowsAffected = editCategoryOrderWithoutTransaction(category.getId(), nextCategory.getOrder(), delta)
                    + editCategoryOrderWithoutTransaction(nextCategory.getId(), currentOrder, delta);

            if(rowsAffected > 0){
                updateCurrentLatestClientDeltaWithoutTransaction(category.getMyListsLinkId(), delta);
            }

            db.setTransactionSuccessful();

        }
        catch (Exception e){
            Log.e("uc_cat_update", "Exception while trying to update order of category with id = "+categoryId, e);
        }
        finally {
            db.endTransaction();
        }



    }



    /**
     * Returns the active, permitted list (O_STATUS = 1 and ML_PERMIT = 1) with the highest order
     * below currentOrder. Returns null when there is none or the query fails.
     */
    private MyList getPreviousMyList(int currentOrder){
        MyList myList = null;

        Cursor c = null;
        try{
            c = db.query(false, "clf_my_lists", null, "ML_ORDER < '" + currentOrder + "' and O_STATUS = 1 and ML_PERMIT = 1", null, null, null, "ML_ORDER DESC ", "1");

            // With LIMIT 1 the count is 0 or 1. Zero rows means nothing lies before this order.
            if(c == null || c.getCount() > 1 || c.getCount() < 1){
                return null;
            }

            if(c.getCount() > 0){
                c.moveToFirst();
            }

            myList = extractMyListFromCursor(c);
        }
        catch(Exception e){
            Log.e("uc_mylists_query", "Unable to query for previous my list with current order as ="+currentOrder, e);
        }
        finally{
            // The cursor is closed on every path, including the early return.
            if(c != null && !c.isClosed()){
                c.close();
            }
        }

        return myList;
    }


    /**
     * Returns the active category with the highest order below currentOrder in the given list, or
     * null if there is none. Query errors are logged and also give null.
     */
    private Category getPreviousCategory(String myListsLinkId, int currentOrder){
        Category category = null;

        Cursor c = null;
        try{
            c = db.query(false, "clf_category", null, "C_ORDER < '" + currentOrder + "' and ML_ID = ? and O_STATUS = 1", new String[]{String.valueOf(myListsLinkId)}, null, null, "C_ORDER DESC ", "1");

            if(c == null || c.getCount() > 1 || c.getCount() < 1){
                return null;
            }

            if(c.getCount() > 0){
                c.moveToFirst();
            }

            category = extractCategoryFromCursor(c);
        }
        catch(Exception e){
            Log.e("uc_cat_query", "Unable to query for previous category with current order as ="+currentOrder, e);
        }
        finally{
            if(c != null && !c.isClosed()){
                c.close();
            }
        }

        return category;
    }

    /**
     * The cursor must already sit on a row and include every listed column. A missing column gives
     * index -1, and the getter then throws.
     */
    private static Category extractCategoryFromCursor(Cursor c) {
        Category category = new Category();

        category.setId(c.getLong(c.getColumnIndex("_id")));
        category.setListLinkId(c.getString(c.getColumnIndex("C_ID")));
        category.setMyListsLinkId(c.getString(c.getColumnIndex("ML_ID")));
        category.setMyListsLinkIdDelta(c.getLong(c.getColumnIndex("ML_ID_DELTA")));
        category.setMyListsLinkIdLmd(c.getLong(c.getColumnIndex("ML_ID_LMD")));
        category.setMaxDelta(c.getLong(c.getColumnIndex("C_MAX_DELTA")));
        category.setTitle(c.getString(c.getColumnIndex("O_TITLE")));
        category.setTitleDelta(c.getLong(c.getColumnIndex("O_TITLE_DELTA")));
        category.setTitleLmd(c.getLong(c.getColumnIndex("O_TITLE_LMD")));
        category.setStatus(c.getInt(c.getColumnIndex("O_STATUS")));
        category.setStatusDelta(c.getLong(c.getColumnIndex("O_STATUS_DELTA")));
        category.setStatusLmd(c.getLong(c.getColumnIndex("O_STATUS_LMD")));
        category.setOrder(c.getInt(c.getColumnIndex("C_ORDER")));
        category.setOrderDelta(c.getLong(c.getColumnIndex("C_ORDER_DELTA")));
        category.setOrderLmd(c.getLong(c.getColumnIndex("C_ORDER_LMD")));
        return category;
    }

    /**
     * Returns the active, permitted list with the lowest order above currentOrder, or null if
     * there is none.
     */
    private MyList getNextMyList(int currentOrder){
        MyList myList = null;

        Cursor c = null;
        try{
            c = db.query(false, "clf_my_lists", null, "ML_ORDER > '" + currentOrder + "' and O_STATUS = 1 and ML_PERMIT = 1", null, null, null, "ML_ORDER ASC ", "1");

            if(c == null || c.getCount() > 1 || c.getCount() < 1){
                return null;
            }

            if(c.getCount() > 0){
                c.moveToFirst();
            }

            myList = extractMyListFromCursor(c);
        }
        catch(Exception e){
            Log.e("uc_mylists_query", "Unable to query for previous my list with current order as ="+currentOrder, e);
        }
        finally{
            if(c != null && !c.isClosed()){
                c.close();
            }
        }

        return myList;
    }


    /**
     * Returns the active category with the lowest order above currentOrder in the given list, or
     * null if there is none.
     */
    private Category getNextCategory(String myListsLinkId, int currentOrder){
        Category category = null;

        Cursor c = null;
        try{
            c = db.query(false, "clf_category", null, "C_ORDER > '" + currentOrder + "' and ML_ID = ? and O_STATUS = 1", new String[]{String.valueOf(myListsLinkId)}, null, null, "C_ORDER ASC ", "1");

            if(c == null || c.getCount() > 1 || c.getCount() < 1){
                return null;
            }

            if(c.getCount() > 0){
                c.moveToFirst();
            }

            category = extractCategoryFromCursor(c);
        }
        catch(Exception e){
            Log.e("uc_cat_query", "Unable to query for next category with current order as ="+currentOrder, e);
        }
        finally{
            if(c != null && !c.isClosed()){
                c.close();
            }
        }

        return category;
    }


    /**
     * Returns 1 when the current username equals "TEMP", ignoring case. Returns 2 for any other
     * username.
     */
    public int getCloudSyncStatus() {

        String currentUserName = getUsername();


        if (currentUserName.equalsIgnoreCase("TEMP")) {

            return 1;

        }

        return 2;
    }




    public int getMyListsSortType(){
        return getSortType("myl_s");
    }


    public int getCategorySortType() {
        return getSortType("c_s");
    }

    public int getItemSortType() {
        return getSortType("i_s");
    }



    /**
     * Reads the single settings row for key 'l_mu'. Returns -1 when the row is absent, duplicated
     * or unreadable.
     */
    public int getDefaultMeasurementUnitIndex() {

        int result = -1;

        Cursor c = null;
        try {
            c = db.query(false, "clf_settings", null, "SE_KEY = 'l_mu'", null, null, null, null, null);

            if (c == null || c.getCount() > 1 || c.getCount() < 1) {
                return -1;
            }

            if(c.getCount() > 0){
                c.moveToFirst();
            }

            result = c.getInt(c.getColumnIndex("SE_VALUE"));
        }
        catch (Exception e){
            Log.e("uc_settings_query", "Unable to query for sort type ", e);
        }
        finally {
            if(c != null && !c.isClosed()){
                c.close();
            }
        }

        return result;
    }


    /**
     * Returns the integer value stored for key. Returns -1 when no row or more than one row
     * matches, or when the query fails.
     */
    public int getSortType(String key) {

        int result = -1;

        Cursor c = null;
        try {
            c = db.query(false, "clf_settings", null, "SE_KEY = ?", new String[]{String.valueOf(key)}, null, null, null, null);

            // A duplicated key is treated the same as a missing one, rather than picking one of
            // the rows.
            if (c == null || c.getCount() > 1 || c.getCount() < 1) {
                return -1;
            }

            if(c.getCount() > 0){
                c.moveToFirst();
            }

            result = c.getInt(c.getColumnIndex("SE_VALUE"));
        }
        catch (Exception e){
            Log.e("uc_settings_query", "Unable to query for sort type ", e);
        }
        finally {
            if(c != null && !c.isClosed()){
                c.close();
            }
        }

        return result;
    }


    /**
     * Reads key 'i_cb' the same way as getSortType, with -1 as the fallback.
     */
    public int getCheckedBehavior() {

        int result = -1;

        Cursor c = null;
        try {
            c = db.query(false, "clf_settings", null, "SE_KEY = 'i_cb'", null, null, null, null, null);

            if (c == null || c.getCount() > 1 || c.getCount() < 1) {
                return -1;
            }

            if(c.getCount() > 0){
                c.moveToFirst();
            }

            result = c.getInt(c.getColumnIndex("SE_VALUE"));
        }
        catch (Exception e){
            Log.e("uc_settings_query", "Unable to query for checked behavior type ", e);
        }
        finally {
            if(c != null && !c.isClosed()){
                c.close();
            }
        }

        return result;
    }

    /**
     * Returns the stored string for 'ex_p', or null when it is absent, duplicated or unreadable.
     */
    public String getCurrentExportPath() {



        String result = null;

        Cursor c = null;
        try {
            c = db.query(false, "clf_settings", null, "SE_KEY = 'ex_p'", null, null, null, null, null);

            if (c == null || c.getCount() > 1 || c.getCount() < 1) {
                return null;
            }

            if(c.getCount() > 0){
                c.moveToFirst();
            }

            result = c.getString(c.getColumnIndex("SE_VALUE"));
        }
        catch (Exception e){
            Log.e("uc_settings_query", "Unable to query for export path ", e);
        }
        finally {
            if(c != null && !c.isClosed()){
                c.close();
            }
        }

        return result;
    }

    /**
     * Returns the stored string for 'l_b', or null under the same conditions as
     * getCurrentExportPath.
     */
    public String getLastBackupTime() {

        String result = null;

        Cursor c = null;
        try {
            c = db.query(false, "clf_settings", null, "SE_KEY = 'l_b'", null, null, null, null, null);

            if (c == null || c.getCount() > 1 || c.getCount() < 1) {
                return null;
            }

            if(c.getCount() > 0){
                c.moveToFirst();
            }

            result = c.getString(c.getColumnIndex("SE_VALUE"));
        }
        catch (Exception e){
            Log.e("uc_settings_query", "Unable to query for last backup ", e);
        }
        finally {
            if(c != null && !c.isClosed()){
                c.close();
            }
        }

        return result;
    }

    /**
     * The caller must already hold a transaction and supply the delta. The caller also updates the
     * latest client delta, because this method neither opens a transaction nor records the delta.
     * Returns the item's new order, or -1 when it cannot move up.
     */
    public int moveUpItemListWithoutTransaction(Long itemListId, long delta){
        ItemList itemList = getItem(itemListId);

        int currentOrder = itemList.getOrder();

        //if the current order is already 1, cannot move up any further
        if(currentOrder <= 1){
            return -1;
        }

        // The search is limited to active items (I_STATUS = 1) in the same category.
        ItemList previousItemList = getPreviousItemList(currentOrder, itemList.getCategoryLinkId());

        if(previousItemList == null){
            return -1;
        }


        // The row counts from these two edits are not checked here. The caller decides whether the
        // delta counts as used.
        editItemOrderWithoutTransaction(itemList.getId(), previousItemList.getOrder(), delta);
        editItemOrderWithoutTransaction(previousItemList.getId(), currentOrder, delta);

        return previousItemList.getOrder();
    }


    /**
     * Swaps the item with the next active item in its category. The delta is still taken from the
     * item's list (ML_ID), not from its category.
     */
    public void moveDownItemList(Long itemListId){

        db.beginTransaction();

        try {

            ItemList itemList = getItem(itemListId);
            int currentOrder = itemList.getOrder();


            ItemList nextItemList = getNextItemList(currentOrder, itemList.getCategoryLinkId());

            if(nextItemList == null){
                return;
            }


            //get latest value for delta
            long delta = getCurrentLatestClientDelta(itemList.getMyListsLinkId()) + 1;


            // Both edits share one delta, so the swap syncs as a single change.
            int rowsAffected = editItemOrderWithoutTransaction(itemList.getId(), nextItemList.getOrder(), delta) + editItemOrderWithoutTransaction(nextItemList.getId(), currentOrder, delta);


            if(rowsAffected > 0){
                updateCurrentLatestClientDeltaWithoutTransaction(itemList.getMyListsLinkId(), delta);
            }


            db.setTransactionSuccessful();
        }
        catch (Exception e){
            Log.e("uc_item_update", "Exception while trying to update order of item with id = "+itemListId, e);
        }
        finally {
            db.endTransaction();
        }
    }


    /**
     * Returns the active item in the category with the highest order below currentOrder, or null
     * if there is none.
     */
    private ItemList getPreviousItemList(int currentOrder, String catLinkId){
        ItemList listItem = null;

        Cursor c = null;
        try{
            c = db.query(false, "clf_list", null, "I_ORDER < '" + currentOrder + "' and C_ID = ? and I_STATUS = 1", new String[]{String.valueOf(catLinkId)}, null, null, "I_ORDER DESC ", "1");

            if(c == null || c.getCount() > 1 || c.getCount() < 1){
                return null;
            }

            if(c.getCount() > 0){
                c.moveToFirst();
            }

            listItem = extractListItemFromCursor(c);
        }
        catch(Exception e){
            Log.e("uc_item_query", "Unable to query for previous item list with current order as ="+currentOrder, e);
        }
        finally{
            if(c != null && !c.isClosed()){
                c.close();
            }
        }

        return listItem;
    }


    /**
     * Returns the active item in the category with the lowest order above currentOrder, or null if
     * there is none.
     */
    private ItemList getNextItemList(int currentOrder, String catLinkId){
        ItemList listItem = null;

        Cursor c = null;
        try{
            c = db.query(false, "clf_list", null, "I_ORDER > '" + currentOrder + "' and C_ID = ? and I_STATUS = 1", new String[]{String.valueOf(catLinkId)}, null, null, "I_ORDER ASC ", "1");

            if(c == null || c.getCount() > 1 || c.getCount() < 1){
                return null;
            }

            if(c.getCount() > 0){
                c.moveToFirst();
            }

            listItem = extractListItemFromCursor(c);
        }
        catch(Exception e){
            Log.e("uc_item_query", "Unable to query for next item list with current order as ="+currentOrder, e);
        }
        finally{
            if(c != null && !c.isClosed()){
                c.close();
            }
        }

        return listItem;
    }

    /**
     * The cursor must be positioned on a clf_list row that has all of these columns.
     */
    public static ItemList extractListItemFromCursor(Cursor c) {
        ItemList listItem = new ItemList();

        listItem.setId(c.getLong(c.getColumnIndex("_id")));
        listItem.setItemId(c.getString(c.getColumnIndex("I_ID")));
        listItem.setMaxDelta(c.getLong(c.getColumnIndex("I_MAX_DELTA")));
        listItem.setCategoryLinkId(c.getString(c.getColumnIndex("C_ID")));
        listItem.setCategoryLinkIdDelta(c.getLong(c.getColumnIndex("C_ID_DELTA")));
        listItem.setCategoryLinkIdLmd(c.getLong(c.getColumnIndex("C_ID_LMD")));
        listItem.setMyListsLinkId(c.getString(c.getColumnIndex("ML_ID")));
        listItem.setMyListsLinkIdDelta(c.getLong(c.getColumnIndex("ML_ID_DELTA")));
        listItem.setMyListsLinkIdLmd(c.getLong(c.getColumnIndex("ML_ID_LMD")));
        listItem.setTitle(c.getString(c.getColumnIndex("O_TITLE")));
        listItem.setTitleDelta(c.getLong(c.getColumnIndex("O_TITLE_DELTA")));
        listItem.setTitleLmd(c.getLong(c.getColumnIndex("O_TITLE_LMD")));
        listItem.setState(c.getInt(c.getColumnIndex("STATE")));
        listItem.setStateDelta(c.getLong(c.getColumnIndex("STATE_DELTA")));
        listItem.setStateLmd(c.getLong(c.getColumnIndex("STATE_LMD")));
        listItem.setOrder(c.getInt(c.getColumnIndex("I_ORDER")));
        listItem.setOrderDelta(c.getLong(c.getColumnIndex("I_ORDER_DELTA")));
        listItem.setOrderLmd(c.getLong(c.getColumnIndex("I_ORDER_LMD")));
        listItem.setNotes(c.getString(c.getColumnIndex("I_NOTES")));
        listItem.setNotesDelta(c.getLong(c.getColumnIndex("I_NOTES_DELTA")));
        listItem.setNotesLmd(c.getLong(c.getColumnIndex("I_NOTES_LMD")));
        listItem.setQuantity(c.getFloat(c.getColumnIndex("I_QTY")));
        listItem.setQuantityDelta(c.getLong(c.getColumnIndex("I_QTY_DELTA")));
        listItem.setQuantityLmd(c.getLong(c.getColumnIndex("I_QTY_LMD")));
        listItem.setMeasurementAmount(c.getFloat(c.getColumnIndex("I_MSR_A")));
        listItem.setMeasurementAmountDelta(c.getLong(c.getColumnIndex("I_MSR_A_DELTA")));
        listItem.setMeasurementAmountLmd(c.getLong(c.getColumnIndex("I_MSR_A_LMD")));
        listItem.setMeasurementUnit(c.getString(c.getColumnIndex("I_MSR_U")));
        listItem.setMeasurementUnitDelta(c.getLong(c.getColumnIndex("I_MSR_U_DELTA")));
        listItem.setMeasurementUnitLmd(c.getLong(c.getColumnIndex("I_MSR_U_LMD")));
        listItem.setStatus(c.getInt(c.getColumnIndex("I_STATUS")));
        listItem.setStatusDelta(c.getLong(c.getColumnIndex("I_STATUS_DELTA")));
        listItem.setStatusLmd(c.getLong(c.getColumnIndex("I_STATUS_LMD")));
        return listItem;

    }




    /**
     * The delete and the delta update run in one transaction, so either both are kept or neither
     * is.
     */
    public void deleteItem(Long id) {
        db.beginTransaction();

        try {

            ItemList item = getItem(id);

            //get latest value for delta
            long delta = getCurrentLatestClientDelta(item.getMyListsLinkId()) + 1;


            int rowsAffected =  deleteItemWithoutTransaction(id, delta);

            if(rowsAffected > 0){
                updateCurrentLatestClientDeltaWithoutTransaction(item.getMyListsLinkId(), delta);
            }


            db.setTransactionSuccessful();
        }
        catch (Exception e){
            Log.e("uc_item_update", "Exception while trying to delete an item with id ="+id, e);
        }
        finally {
            db.endTransaction();
        }
    }




    /**
     * When myListsLinkId is null, nothing is written, but the empty transaction is still marked
     * successful.
     */
    public void deleteUserShare(String emailId, String myListsLinkId) {

        db.beginTransaction();

        try {

            if(myListsLinkId != null) {
                //get latest value for delta
                long delta = getCurrentLatestClientDelta(myListsLinkId) + 1;


                int rowsAffected = deleteUserShareWithoutTransaction(emailId, myListsLinkId, delta);

                if (rowsAffected > 0) {
                    updateCurrentLatestClientDeltaWithoutTransaction(myListsLinkId, delta);
                }
            }

            db.setTransactionSuccessful();
        }
        catch (Exception e){
            Log.e("uc_ulist_query", "Exception while trying to delete user share ="+emailId + " and myListsLinkId =" + myListsLinkId, e);
        }
        finally {
            db.endTransaction();
        }

    }


    /**
     * This works like deleteUserShare, but also clears the permit status on the list when a share
     * row was removed.
     */
    public void deleteMyUserShare(String emailId, String myListsLinkId) {

        db.beginTransaction();

        try {

            if(myListsLinkId != null) {
                //get latest value for delta
                long delta = getCurrentLatestClientDelta(myListsLinkId) + 1;


                int rowsAffected = deleteUserShareWithoutTransaction(emailId, myListsLinkId, delta);

                if (rowsAffected > 0) {
                    // This runs inside the same transaction as the share removal, so the list's
                    // permit status cannot change without the share row also being removed.
                    deletePermitStatusInMyListsWithoutTransaction(myListsLinkId);

                    updateCurrentLatestClientDeltaWithoutTransaction(myListsLinkId, delta);
                }
            }

            db.setTransactionSuccessful();
        }
        catch (Exception e){
            Log.e("uc_ulist_query", "Exception while trying to delete user share ="+emailId + " and myListsLinkId =" + myListsLinkId, e);
        }
        finally {
            db.endTransaction();
        }

    }

}
