package com.solsavio.choreslistfrgoog.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import com.solsavio.choreslistfrgoog.model.Category;
import com.solsavio.choreslistfrgoog.model.IPasteable;
import com.solsavio.choreslistfrgoog.model.ItemList;
import com.solsavio.choreslistfrgoog.model.MyList;
import com.solsavio.choreslistfrgoog.model.PasteableCategory;
import com.solsavio.choreslistfrgoog.model.PasteableItem;
import com.solsavio.choreslistfrgoog.model.PasteableList;
import com.solsavio.choreslistfrgoog.utility.GeneralUtility;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DBHelper {
    private SQLiteDatabase db;
    private Context ctx;

    /**
     * Marks all checked items as deleted, for one category, for one list or, when both ids are null, for all lists
     * @param myListsLinkId link id of the list, used when categoryLinkId is null
     * @param categoryLinkId link id of the category
     */
    public void deleteAllCheckedItems (final String myListsLinkId, final String categoryLinkId) {
        // All branches run in one transaction. An exception is logged and skips
        // setTransactionSuccessful, so endTransaction rolls back every row changed so far. The
        // caller gets no signal of the failure.
        db.beginTransaction();
        try {
            // A category id takes precedence over a list id. The category's own list supplies the
            // delta, because deltas are counted per list.
            if (categoryLinkId != null) {
                Category category = getCategory(categoryLinkId);
                // The next delta is one past the list's latest client delta. If the latest is 41,
                // the matched rows are stamped 42 and the list's latest becomes 42 only if at
                // least one row changed. A call that changes nothing does not use up a number.
                long currentLatestClientDelta = getCurrentLatestClientDelta(category.getMyListsLinkId()) + 1;    // get next delta number
                long currentTime = GeneralUtility.getCurrentTime();

                ContentValues updatedValues = new ContentValues();
                updatedValues.put("I_STATUS", 2);
                updatedValues.put("I_STATUS_DELTA", currentLatestClientDelta);
                updatedValues.put("I_STATUS_LMD", currentTime);
                updatedValues.put("I_MAX_DELTA", currentLatestClientDelta);

                // delete all checked items for this category
                int rowsAffected = db.update("clf_list", updatedValues, "C_ID = ? AND STATE = 1 AND I_STATUS = 1",
                        new String[] { categoryLinkId });
                if (rowsAffected > 0) {
                    //Record the delta
                    updateCurrentLatestClientDeltaWithoutTransaction(category.getMyListsLinkId(), currentLatestClientDelta);
                }
            } else if (myListsLinkId != null) {
                long currentLatestClientDelta = getCurrentLatestClientDelta(myListsLinkId) + 1;    // get next delta number
                long currentTime = GeneralUtility.getCurrentTime();

                ContentValues updatedValues = new ContentValues();
                updatedValues.put("I_STATUS", 2);
                updatedValues.put("I_STATUS_DELTA", currentLatestClientDelta);
                updatedValues.put("I_STATUS_LMD", currentTime);
                updatedValues.put("I_MAX_DELTA", currentLatestClientDelta);

                // delete all checked items for this list
                int rowsAffected = db.update("clf_list", updatedValues, "ML_ID = ? AND STATE = 1 AND I_STATUS = 1",
                        new String[] { myListsLinkId });
                if (rowsAffected > 0) {
                    //Record the delta
                    updateCurrentLatestClientDeltaWithoutTransaction(myListsLinkId, currentLatestClientDelta);
                }
            }else if (myListsLinkId == null && categoryLinkId == null) {
                List<MyList> allLists = getAllLists();
                for (MyList myList : allLists) {
                    long currentLatestClientDelta = getCurrentLatestClientDelta(myList.getMyListsLinkId()) + 1;    // get next delta number
                    long currentTime = GeneralUtility.getCurrentTime();

                    ContentValues updatedValues = new ContentValues();
                    updatedValues.put("I_STATUS", 2);
                    updatedValues.put("I_STATUS_DELTA", currentLatestClientDelta);
                    updatedValues.put("I_STATUS_LMD", currentTime);
                    updatedValues.put("I_MAX_DELTA", currentLatestClientDelta);

                    // delete all checked items for all the lists
                    int rowsAffected = db.update("clf_list", updatedValues, "ML_ID = ? AND STATE = 1 AND I_STATUS = 1",
                            new String[] { String.valueOf(myList.getMyListsLinkId()) });
                    if (rowsAffected > 0) {
                        //Record the delta
                        updateCurrentLatestClientDeltaWithoutTransaction(myList.getMyListsLinkId(), currentLatestClientDelta);
                    }
                }
            }
            db.setTransactionSuccessful();
        } catch(Exception e) {
            Log.e("uc_item_update", "Exception while trying to delete all checked items ", e);
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Writes new orders for items keyed by id. Every item in the map shares one delta, taken from
     * the list of the first item visited, and only that list's counter is advanced. Returns true
     * only if the whole batch commits. An empty map commits nothing and still returns true.
     */
    public boolean updateOrderForAllItems(Map<Integer, Integer> updatedItemOrderMap) {
        boolean success = false;
        db.beginTransaction();
        try {
            int rowsAffected = 0;
            Set<Integer> changedItemOrderKeys = updatedItemOrderMap.keySet();
            //We use the client delta of the first item in the changed items as current item's client delta.
            Long currentClientDelta = null;
            String myListsLinkId = null;
            // Map key order decides which item's list supplies the delta. That is sound only when
            // every id belongs to the same list.
            for (int id : changedItemOrderKeys) {
                int newItemOrder = updatedItemOrderMap.get(id);
                if (currentClientDelta == null) {
                    ItemList item = getItem((long) id);
                    myListsLinkId = item.getMyListsLinkId();
                    currentClientDelta = getCurrentLatestClientDelta(myListsLinkId) + 1;    // get next delta number
                }
                rowsAffected += editItemOrderWithoutTransaction((long) id, newItemOrder, currentClientDelta);
            }
            // The delta is recorded only if some row changed, so an order edit that matches
            // nothing leaves the counter alone.
            if (currentClientDelta != null && myListsLinkId != null && rowsAffected > 0) {
                //Record the delta
                updateCurrentLatestClientDeltaWithoutTransaction(myListsLinkId, currentClientDelta);
            }
            db.setTransactionSuccessful();
            success = true;
        } catch(Exception e) {
            Log.e("uc_item_update", "Exception while updating order", e);
        } finally {
            db.endTransaction();
        }
        return success;
    }

    /**
     * Same rule as for items. All categories in the map share the delta of the first category's
     * list, and one failure rolls back the whole batch.
     */
    public boolean updateOrderForAllCategories(Map<Integer, Integer> updatedCategoryOrderMap) {
        boolean success = false;
        db.beginTransaction();
        try {
            int rowsAffected = 0;
            Set<Integer> changedCategoryOrderKeys = updatedCategoryOrderMap.keySet();
            //We use the client delta of the first category in the changed categories as current category's client delta.
            Long currentClientDelta = null;
            String myListsLinkId = null;
            for (int id : changedCategoryOrderKeys) {
                int newCategoryOrder = updatedCategoryOrderMap.get(id);
                if (currentClientDelta == null) {
                    Category category = getCategory((long) id);
                    myListsLinkId = category.getMyListsLinkId();
                    currentClientDelta = getCurrentLatestClientDelta(myListsLinkId) + 1;  // get next delta number
                }
                rowsAffected += editCategoryOrderWithoutTransaction((long) id, newCategoryOrder, currentClientDelta);
            }
            if (currentClientDelta != null && myListsLinkId != null && rowsAffected > 0) {
                //Record the delta
                updateCurrentLatestClientDeltaWithoutTransaction(myListsLinkId, currentClientDelta);
            }
            db.setTransactionSuccessful();
            success = true;
        } catch(Exception e) {
            Log.e("uc_cat_update", "Exception while updating order", e);
        } finally {
            db.endTransaction();
        }
        return success;
    }

    /**
     * Unlike items and categories, each list here gets its own next delta, because each list owns
     * its counter. One failure rolls back every list order in the map.
     */
    public boolean updateOrderForAllMyLists(Map<Integer, Integer> updatedMyListsOrderMap) {
        boolean success = false;
        db.beginTransaction();
        try {
            Set<Integer> changedMyListsOrderKeys = updatedMyListsOrderMap.keySet();
            for (int id : changedMyListsOrderKeys) {
                int newMyListsOrder = updatedMyListsOrderMap.get(id);
                MyList myList = getMyList(Long.valueOf(id));
                String listLinkId = myList.getMyListsLinkId();
                long currentClientDelta = getCurrentLatestClientDelta(listLinkId) + 1;     // get next delta number
                int rowsAffected = editMyListsOrderWithoutTransaction(listLinkId, newMyListsOrder, currentClientDelta);
                if (rowsAffected > 0) {
                    //Record the delta
                    updateCurrentLatestClientDeltaWithoutTransaction(listLinkId, currentClientDelta);
                }
            }
            db.setTransactionSuccessful();
            success = true;
        } catch(Exception e) {
            Log.e("uc_mylists_query", "Exception while updating order", e);
        } finally {
            db.endTransaction();
        }
        return success;
    }

    /**
     * Sets STATE for every active item in one category, stamping STATE_DELTA and I_MAX_DELTA with
     * the next delta of the category's list. Errors are logged and rolled back.
     */
    public void updateAllActiveItems(String categoryLinkId, int state) {
        db.beginTransaction();
        try {
            Category category = getCategory(categoryLinkId);
            String listLinkId = category.getMyListsLinkId();
            long currentLatestClientDelta = getCurrentLatestClientDelta(listLinkId) + 1;
            long currentTime = GeneralUtility.getCurrentTime();

            ContentValues updateItem = new ContentValues();
            updateItem.put("STATE", state);
            updateItem.put("STATE_DELTA", currentLatestClientDelta);
            updateItem.put("STATE_LMD", currentTime);
            updateItem.put("I_MAX_DELTA", currentLatestClientDelta);
            // update all items
            int rowsAffected = db.update("clf_list", updateItem,
                    "C_ID = ? and STATE != " + state + " and I_STATUS = 1",
                    new String[] { String.valueOf(categoryLinkId) });
            if (rowsAffected > 0) {
                //Record the delta
                updateCurrentLatestClientDeltaWithoutTransaction(listLinkId, currentLatestClientDelta);
            }
            db.setTransactionSuccessful();
        } catch(Exception e) {
            Log.e("uc_item_update", "Exception while trying to update items with category link id =" + categoryLinkId, e);
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Same as updateAllActiveItems, but scoped to a whole list by ML_ID.
     */
    public void updateAllActiveItemsInList(String myListsLinkId, int state) {
        db.beginTransaction();
        try {
            long currentLatestClientDelta = getCurrentLatestClientDelta(myListsLinkId) + 1;
            long currentTime = GeneralUtility.getCurrentTime();

            ContentValues updateItem = new ContentValues();
            updateItem.put("STATE", state);
            updateItem.put("STATE_DELTA", currentLatestClientDelta);
            updateItem.put("STATE_LMD", currentTime);
            updateItem.put("I_MAX_DELTA", currentLatestClientDelta);
            // update all items
            int rowsAffected = db.update("clf_list", updateItem,
                    "ML_ID = ? and STATE != " + state + " and I_STATUS = 1",
                    new String[] { String.valueOf(myListsLinkId) });
            if (rowsAffected > 0) {
                //Record the delta
                updateCurrentLatestClientDeltaWithoutTransaction(myListsLinkId, currentLatestClientDelta);
            }
            db.setTransactionSuccessful();
        } catch(Exception e) {
            Log.e("uc_item_update", "Exception while trying to update all items with state =" + state, e);
        } finally {
            db.endTransaction();
        }
    }

    /**
     * STATE 1 means checked and STATE 0 means unchecked, as these four wrappers show.
     */
    public void checkAllItems(String categoryLinkId) {
        updateAllActiveItems(categoryLinkId, 1);
    }

    public void checkAllItemsInList(String myListsLinkId) {
        updateAllActiveItemsInList(myListsLinkId, 1);
    }

    public void unCheckAllItemsInList(String myListsLinkId) {
        updateAllActiveItemsInList(myListsLinkId, 0);
    }

    public void unCheckAllItems(String categoryLinkId) {
        updateAllActiveItems(categoryLinkId, 0);
    }

    /**
     * Counts active items in a category. Returns 0 both on an empty result and on a query error.
     */
    public int getNumberOfItems(String categoryLinkId) {
        int totalNumber = 0;
        Cursor c = null;
        try {
            c = db.query(false, "clf_list", null, "C_ID = ? and I_STATUS = 1",
                    new String[] { String.valueOf(categoryLinkId) }, null, null, null, null);
            if (c == null)
                return totalNumber;
            totalNumber = c.getCount();
        } catch (Exception e) {
            Log.e("uc_item_query", "Unable to query for number of items for categoryid " + categoryLinkId, e);
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
        return totalNumber;
    }

    /**
     * Counts active items in a list. Returns 0 on error.
     */
    public int getNumberOfItemsInList(String myListsLinkId) {
        int totalNumber = 0;
        Cursor c = null;
        try {
            c = db.query(false, "clf_list", null, "ML_ID = ? and I_STATUS = 1",
                    new String[] { String.valueOf(myListsLinkId) }, null, null, null, null);
            if (c == null)
                return totalNumber;
            totalNumber = c.getCount();
        } catch (Exception e) {
            Log.e("uc_item_query", "Unable to query for number of items for list link id " + myListsLinkId, e);
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
        return totalNumber;
    }

    /**
     * Counts active, unchecked items in a category. Returns 0 on error.
     */
    public int getNumberOfUnCheckedItems(String categoryLinkId) {
        int totalNumber = 0;
        Cursor c = null;
        try {
            c = db.query(false, "clf_list", null, "C_ID = ? and STATE = 0 and I_STATUS = 1",
                    new String[] { String.valueOf(categoryLinkId) }, null, null, null, null);
            if (c == null)
                return totalNumber;
            totalNumber = c.getCount();
        } catch (Exception e) {
            Log.e("uc_item_query", "Unable to query for categoryid " + categoryLinkId, e);
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
        return totalNumber;
    }

    /**
     * Counts active, unchecked items in a list. Returns 0 on error.
     */
    public int getNumberOfUnCheckedItemsInMyList(String myListLinkId) {
        int totalNumber = 0;
        Cursor c = null;
        try {
            c = db.query(false, "clf_list", null, "ML_ID = ? and STATE = 0 and I_STATUS = 1",
                    new String[] { String.valueOf(myListLinkId) }, null, null, null, null);
            if (c == null)
                return totalNumber;
            totalNumber = c.getCount();
        } catch (Exception e) {
            Log.e("uc_item_query", "Unable to query for my list link id " + myListLinkId, e);
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
        return totalNumber;
    }

    /**
     * Gets a copy move pasteable object, or null
     */
    public IPasteable getPasteable() {
        IPasteable pasteable;
        Cursor c = null;
        try {
            c = db.query(false, "clf_copmov", null, null, null, null, null, null, null);
            // The copy/move table must hold exactly one row. Zero rows, or more than one, yield
            // null rather than guessing which row applies.
            if (c == null || c.getCount() < 1 || c.getCount() > 1)
                return null;

            c.moveToFirst();
            int type = c.getInt(c.getColumnIndex("CM_TY"));
            long itemTypeId = c.getLong(c.getColumnIndex("CM_TY_ID"));
            String itemTypeName = c.getString(c.getColumnIndex("CM_TY_NAME"));
            int itemTypeCP_MV = c.getInt(c.getColumnIndex("CM_CP_MV"));

            // CM_TY selects the kind: 1 is a list, 2 a category, 3 an item. Any other value yields
            // null.
            switch (type) {
                case 1:
                    pasteable = new PasteableList();
                    break;
                case 2:
                    pasteable = new PasteableCategory();
                    break;
                case 3:
                    pasteable = new PasteableItem();
                    break;
                default:
                    return null;
            }
            pasteable.setCopyOrMove(itemTypeCP_MV);
            pasteable.setId(itemTypeId);
            pasteable.setName(itemTypeName);
            // The pasteable keeps this helper's context, so it lives only as long as that context
            // is valid.
            pasteable.setContext(this.ctx);
        } catch (Exception e) {
            Log.e("uc_cop_mov", "Unable to query for copy move items", e);
            return null;
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
        return pasteable;
    }

    /**
     * Gets total number of lists
     */
    public int getTotalNumberOfLists() {
        // Only lists that are active (O_STATUS = 1) and permitted (ML_PERMIT = 1) are counted.
        // Returns 0 on error.
        int totalNumberOfLists = 0;
        Cursor c = null;
        try {
            c = db.query(false, "clf_my_lists", null, "O_STATUS = 1 and ML_PERMIT = 1",
                    null, null, null, null, null);
            if (c == null)
                return totalNumberOfLists;
            totalNumberOfLists = c.getCount();
        } catch (Exception e) {
            Log.e("uc_mylists_query", "Unable to query for total number of lists", e);
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
        return totalNumberOfLists;
    }

    /**
     * Returns the total number of items in a given list
     */
    public int getTotalNumberOfItemsInList(String myListsLinkId) {
        // Returns 0 on error as well as when the list has no active items.
        int totalItems = 0;
        Cursor c = null;
        try {
            c = db.query(false, "clf_list", null, "ML_ID = ? and I_STATUS = 1",
                    new String[] { String.valueOf(myListsLinkId) }, null, null, null, null);
            if (c == null)
                return totalItems;
            totalItems = c.getCount();
        } catch (Exception e) {
            Log.e("uc_item_query", "Unable to query for total number of items", e);
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
        return totalItems;
    }

    /**
     * Counts active, unchecked items in a list. Returns 0 on error.
     */
    public int getTotalNumberOfUnCheckedItemsInList(String myListsLinkId) {
        int totalUnCheckedItems = 0;
        Cursor c = null;
        try {
            c = db.query(false, "clf_list", null, "STATE = 0 and ML_ID = ? and I_STATUS = 1",
                    new String[] { String.valueOf(myListsLinkId) }, null, null, null, null);
            if (c == null)
                return totalUnCheckedItems;
            totalUnCheckedItems = c.getCount();
        } catch (Exception e) {
            Log.e("uc_item_query", "Unable to query for total number of unchecked items ", e);
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
        return totalUnCheckedItems;
    }

    /**
     * The caller owns the returned cursor and must close it. Null means the query failed. Sort
     * type 0 is title A to Z and 1 is Z to A, both ignoring case. Any other value uses the stored
     * C_ORDER.
     */
    public Cursor getAllCategoriesCursorInSortedOrder(String myListsLinkId) {
        Cursor c = null;
        try {
            int categorySortType = getCategorySortType();
            switch (categorySortType) {
                case 0 :
                    c = db.query(false, "clf_category", null,
                            "ML_ID = ? and O_STATUS = 1", new String[] { String.valueOf(myListsLinkId) }, null, null,
                            "O_TITLE COLLATE NOCASE ASC ", null);
                    break;
                case 1 :
                    c = db.query(false, "clf_category", null,
                            "ML_ID = ? and O_STATUS = 1", new String[] { String.valueOf(myListsLinkId) }, null, null,
                            "O_TITLE COLLATE NOCASE DESC ", null);
                    break;
                default:
                    c = db.query(false, "clf_category", null,
                            "ML_ID = ? and O_STATUS = 1", new String[] { String.valueOf(myListsLinkId) }, null, null,
                            "C_ORDER ASC ", null);
                    break;
            }
        } catch (Exception e ) {
            Log.e("uc_cat_query", "Unable to query for all active categories ", e);
            if (c != null && !c.isClosed()) {
                c.close();
                c = null;
            }
        }
        return c;
    }

    /**
     * The caller owns the returned cursor, and null means failure. Sort type 0 is title A to Z and
     * 1 is Z to A, both ignoring case. Any other value uses ML_ORDER. Only active, permitted lists
     * are returned.
     */
    public Cursor getAllListsCursorInSortedOrder() {
        Cursor c = null;
        try {
            int listSortType = getMyListsSortType();
            switch (listSortType) {
                case 0 :
                    c = db.query(false, "clf_my_lists", null,
                            "O_STATUS = 1 and ML_PERMIT = 1", null,
                            null, null,
                            "O_TITLE COLLATE NOCASE ASC ", null);
                    break;
                case 1 :
                    c = db.query(false, "clf_my_lists", null,
                            "O_STATUS = 1 and ML_PERMIT = 1", null,
                            null, null,
                            "O_TITLE COLLATE NOCASE DESC ", null);
                    break;
                default:
                    c = db.query(false, "clf_my_lists", null,
                            "O_STATUS = 1 and ML_PERMIT = 1", null,
                            null, null,
                            "ML_ORDER ASC ", null);
                    break;
            }
        } catch (Exception e ) {
            Log.e("uc_cat_query", "Unable to query for all active my lists ", e);
            if (c != null && !c.isClosed()) {
                c.close();
                c = null;
            }
        }
        return c;
    }

    // Returns all lists for syncing with the server
    public Cursor getAllListsCursorForSync() {
        Cursor c = null;
        try {
            // Applies no filter, so deleted and non-permitted lists are included and their changes
            // can reach the server.
            c = db.query(false, "clf_my_lists", null, null, null, null, null, null, null);
        } catch (Exception e) {
            Log.e("uc_mylists_query", "Unable to query for all lists ", e);
            if (c != null && !c.isClosed()) {
                c.close();
                c = null;
            }
        }
        return c;
    }

    // Returns the categories of a list changed after the given delta, for syncing with the server
    public Cursor getAllCategoriesCursorForSync(long sinceDelta, String myListsLinkId) {
        Cursor c = null;
        try {
            // The comparison is strictly greater than, so a category stamped exactly sinceDelta
            // counts as already synced. Passing 0 returns every category whose max delta is
            // positive.
            c = db.query(false, "clf_category", null,
                    "ML_ID = ? and C_MAX_DELTA > " + sinceDelta, new String[] { String.valueOf(myListsLinkId) },
                    null, null, null, null);
        } catch (Exception e ) {
            Log.e("uc_cat_query", "Unable to query for all categories ", e);
            if (c != null && !c.isClosed()) {
                c.close();
                c = null;
            }
        }
        return c;
    }

    // Returns the items of a list changed after the given delta, for syncing with the server
    public Cursor getAllItemsCursorForSync(long sinceDelta, String myListsLinkId) {
        Cursor c = null;
        try {
            // The comparison is strictly greater than sinceDelta. Deleted items are returned too,
            // since deletion also raises I_MAX_DELTA, and that is how the server learns of them.
            c = db.query(false, "clf_list", null, "ML_ID = ? and I_MAX_DELTA > " + sinceDelta,
                    new String[] { String.valueOf(myListsLinkId) }, null, null, null, null);
        } catch (Exception e ) {
            Log.e("uc_item_query", "Unable to query for all items ", e);
            if (c != null && !c.isClosed()) {
                c.close();
                c = null;
            }
        }
        return c;
    }

    /**
     * Returns clf_user_list rows for a list whose UL_MAX_DELTA exceeds sinceDelta. The caller
     * closes the cursor, and null means failure.
     */
    public Cursor getAllUserListsCursorForSync(long sinceDelta, String myListsLinkId) {
        Cursor c = null;
        try {
            c = db.query(false, "clf_user_list", null, "ML_ID = ? and UL_MAX_DELTA > " + sinceDelta,
                    new String[] { String.valueOf(myListsLinkId) }, null, null, null, null);
        } catch (Exception e ) {
            Log.e("uc_ulist_query", "Unable to query for all User Lists ", e);
            if (c != null && !c.isClosed()) {
                c.close();
                c = null;
            }
        }
        return c;
    }

    /**
     * Returns only clf_user_list rows with UL_STATUS = 1, whatever their delta. The caller closes
     * the cursor, and null means failure.
     */
    public Cursor getAllUndeletedUserListsCursorForSync(String myListsLinkId) {
        Cursor c = null;
        try {
            c = db.query(false, "clf_user_list", null, "ML_ID = ? and UL_STATUS = 1",
                    new String[] { String.valueOf(myListsLinkId) }, null, null, null, null);
        } catch (Exception e ) {
            Log.e("uc_ulist_query", "Unable to query for all User Lists ", e);
            if (c != null && !c.isClosed()) {
                c.close();
                c = null;
            }
        }
        return c;
    }
}
