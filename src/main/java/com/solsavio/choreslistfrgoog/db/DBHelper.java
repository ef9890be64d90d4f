package com.solsavio.choreslistfrgoog.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import com.solsavio.choreslistfrgoog.model.Category;
import com.solsavio.choreslistfrgoog.model.FileRow;
import com.solsavio.choreslistfrgoog.model.ItemList;
import com.solsavio.choreslistfrgoog.model.MyList;
import com.solsavio.choreslistfrgoog.utility.GeneralUtility;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds a single shared database connection for the app. Every caller goes through getDBHelper,
 * and cleanup closes the connection.
 */
public class DBHelper {

    private static DBHelper dbHelper;

    private SQLiteDatabase db; // the db object, used to execute commands
    private final DBHelper.DBOpenHelper dbOpenHelper; // the handler to interface with the db

    private Context ctx;

    /**
     * Constructor
     */
    private DBHelper(Context ctx) {
        super();
        this.dbOpenHelper = new DBHelper.DBOpenHelper(ctx, "j_clf_checklist", null, 5);
        establishDb();
        this.ctx = ctx;
    }

    /**
     * Static method to get the single instance of DBHelper
     */
    public static DBHelper getDBHelper(Context ctx) {

        // Only the first caller's Context is kept. Contexts passed on later calls are ignored
        // until cleanup resets the instance to null.
        if (dbHelper == null) {
            dbHelper = new DBHelper(ctx);
        }

        return dbHelper;
    }

    /**
     * Static method to perform cleanup 
     */
    public static void cleanup() {

        if (dbHelper != null) {

            // clear copy move table of any pending entries
            dbHelper.clearCopyMoveTable();

            // close the db connection
            dbHelper.close();
            // Clearing the instance makes the next getDBHelper build a new helper and reopen the
            // database.
            dbHelper = null;
        }
    }

    /**
     * Delete entries in the copy move table, log exception if any.
     */
    public void clearCopyMoveTable() {

        // Errors are logged and swallowed here, so cleanup carries on to closing the connection.
        try {
            clearCopyMoveTableWithException();
        }
        catch(Exception e) {
            Log.e("uc_cop_mov", "Exception while trying to delete entries in copy move table", e);
        }
    }

    /**
     * Delete entries in the copy move table, throw exception if any.
     */
    public void clearCopyMoveTableWithException() {

        // Unlike clearCopyMoveTable, this lets errors through. The paste methods rely on that so a
        // failure rolls back their transaction.
        db.delete("clf_copmov", null, null);
    }

    /**
     * Close db connection
     */
    private void close() {

        if (db != null) {
            db.close();
            db = null;
        }
    }


    /**
     * Establish database connection
     */
    public void establishDb() {
        // The connection is opened only once. Calling this again while it is open does nothing.
        if (db == null) {
            db = dbOpenHelper.getWritableDatabase();
        }
    }

    /**
     * Copy all categories and items of one list into another list; a move (2) also deletes the source list.
     */
    public boolean pasteListIntoList(Long fromListId, Long toListId, int copyOrMove) {

        // Every early "return false" below exits before setTransactionSuccessful. The finally
        // block's endTransaction then rolls back anything written so far.
        db.beginTransaction();

        try {
            // query info about from list
            MyList fromMyList = getMyList(fromListId);
            if (fromMyList == null) {

                // this should not happen - return false for the caller to handle
                return false;
            }

            // query info about to list
            MyList toMyList = getMyList(toListId);
            if (toMyList == null) {

                // this should not happen - return false for the caller to handle
                return false;
            }

            String fromMyListsLinkId = fromMyList.getMyListsLinkId();
            String toMyListsLinkId = toMyList.getMyListsLinkId();

            // All rows pasted in this call share one delta, one above the target's current latest.
            // For example, if the latest is 4, every new category and item is stamped 5, and 5
            // becomes the new latest.
            long newDeltaValue = getCurrentLatestClientDelta(toMyListsLinkId) + 1;

            // loop through all categories and items
            String categoryLinkId = null;
            List<FileRow> fileRowEntries = getAllCategoriesAndItems(fromMyListsLinkId);
            for(FileRow fileRow : fileRowEntries) {
                String catName = fileRow.getCategory();
                if (catName != null) {
                    categoryLinkId = addNewCategoryWithExceptionWithoutTransaction(
                            toMyListsLinkId, catName, newDeltaValue);
                }

                String item = fileRow.getItem();
                // Rows whose item fails isValid add nothing. This lets category-only rows create
                // empty categories.
                if (GeneralUtility.isValid(item)) {

                    addNewItemWithExceptionWithoutTransaction(item, categoryLinkId, toMyListsLinkId,
                        fileRow.getNotes(), fileRow.getQuantity(), fileRow.getMeasurementAmount(),
                        fileRow.getMeasurementUnit(), newDeltaValue);
                }
            }

            // if it is a move operation, delete the from list as well within the same transaction
            if (copyOrMove == 2) {
                // The source list takes its own delta from its own latest value, separate from the
                // target's.
                long newDeltaValueForFromList = getCurrentLatestClientDelta(fromMyListsLinkId) + 1;
                deleteListWithoutTransaction(fromMyListsLinkId, newDeltaValueForFromList);
                updateCurrentLatestClientDeltaWithoutTransaction(fromMyListsLinkId, newDeltaValueForFromList);
            }

            // clear all entries in copy move table
            clearCopyMoveTableWithException();

            // update the current latest client delta for the branch to which we paste items
            updateCurrentLatestClientDeltaWithoutTransaction(toMyListsLinkId, newDeltaValue);

            // set the transaction to successful, prior to exit
            db.setTransactionSuccessful();
        }
        catch(Exception e) {
            // Any exception rolls everything back and reports false instead of throwing.
            Log.e("uc_item_update", "Exception while trying to paste category into list = ", e);
            return false;
        }
        finally {
            db.endTransaction();
        }

        return true;
    }

    /**
     * Copy all items of one category into another category; a move (2) also deletes the source category.
     *
     * @param fromCategoryId the category to copy from
     * @param toCategoryId the category to paste into
     * @return true on success
     */
    public boolean pasteCategoryIntoCategory(Long fromCategoryId, Long toCategoryId, int copyOrMove) {

        db.beginTransaction();

        try {
            // query info about from category
            Category fromCategory = getCategory(fromCategoryId);
            if (fromCategory == null) {

                // this should not happen - return false for the caller to handle
                return false;
            }

            // query info about to category
            Category toCategory = getCategory(toCategoryId);
            if (toCategory == null) {

                // this should not happen - return false for the caller to handle
                return false;
            }

           // getListLinkId holds the category's own link id, which the items reference.
           // getMyListsLinkId holds the my-lists it belongs to.
           String fromCatLinkId = fromCategory.getListLinkId();
           String fromCatsMyListsLinkId = fromCategory.getMyListsLinkId();
           String toCategoryLinkId = toCategory.getListLinkId();
           String toCatsMyListsLinkId = toCategory.getMyListsLinkId();

           // get the latest client max delta value for the my lists, that this category belongs to
           long newDeltaValue = getCurrentLatestClientDelta(toCatsMyListsLinkId) + 1;

           // loop through all entries under this category
           List<ItemList> itemListEntries = getAllItems(fromCatLinkId);
           // A null result means the item query could not get a cursor. An empty list simply
           // pastes nothing.
           if (itemListEntries == null) {

               // this should not happen - return false for the caller to handle
               return false;
           }

            for(ItemList itemList : itemListEntries) {

               // TODO need to check for failure, rollback transaction ?
               String itemName = itemList.getTitle();
               // Items with a null title are skipped silently and not copied.
               if (itemName != null) {

                   addNewItemWithExceptionWithoutTransaction(itemName, toCategoryLinkId, toCatsMyListsLinkId,
                       itemList.getNotes(), itemList.getQuantity(), itemList.getMeasurementAmount(),
                       itemList.getMeasurementUnit(), newDeltaValue);
               }
            }

            // update the current latest client delta for the branch to which we paste items
            updateCurrentLatestClientDeltaWithoutTransaction(toCatsMyListsLinkId, newDeltaValue);

            // if it is a move operation, delete the from category and items as well within the same transaction
            if (copyOrMove == 2) {
                // Deleting the source uses a delta taken from the source's my-lists, which may
                // differ from the target's.
                newDeltaValue = getCurrentLatestClientDelta(fromCatsMyListsLinkId) + 1;
                deleteCategoryWithoutTransaction(fromCatLinkId, newDeltaValue);
                updateCurrentLatestClientDeltaWithoutTransaction(fromCatsMyListsLinkId, newDeltaValue);
            }

            // clear all entries in copy move table
            clearCopyMoveTableWithException();

            // set the transaction to successful, prior to exit
            db.setTransactionSuccessful();
        }
        catch(Exception e) {
            Log.e("uc_item_update", "Exception while trying to paste category into list = ", e);
            return false;
        }
        finally {
            db.endTransaction();
        }

        return true;
    }

    /**
     * Copy an item into a category; a move (2) also deletes the source item.
     *
     * @param fromItemId the item to copy
     * @param toCategoryId the category to paste into
     * @return true on success
     */
    public boolean pasteItemIntoCategory(Long fromItemId, Long toCategoryId, int copyOrMove) {

        // Only one item is copied. Its status and timestamps are not carried over; the copy is
        // stamped with the target's new delta.
        db.beginTransaction();

        try {
            // query info about from item
            ItemList fromItemList = getItem(fromItemId);
            if (fromItemList == null) {

                // this should not happen - return false for the caller to handle
                return false;
            }

            // query info about to category
            Category toCategory = getCategory(toCategoryId);
            if (toCategory == null) {

                // this should not happen - return false for the caller to handle
                return false;
            }

            String toCategoryLinkId = toCategory.getListLinkId();
            String toCatsMyListsLinkId = toCategory.getMyListsLinkId();

            // get the latest client max delta value for the my lists, that this category belongs to
            long newDeltaValue = getCurrentLatestClientDelta(toCatsMyListsLinkId) + 1;

            // add a new list item
            String itemTitle = fromItemList.getTitle();
            // With a null title nothing is inserted. The target delta is still advanced and, for a
            // move, the source item is still deleted.
            if (itemTitle != null) {

                addNewItemWithExceptionWithoutTransaction(itemTitle, toCategoryLinkId, toCatsMyListsLinkId,
                                fromItemList.getNotes(), fromItemList.getQuantity(), fromItemList.getMeasurementAmount(),
                                fromItemList.getMeasurementUnit(), newDeltaValue);
            }

            // update the current latest client delta for the branch to which we paste items
            updateCurrentLatestClientDeltaWithoutTransaction(toCatsMyListsLinkId, newDeltaValue);

            // if it is a move operation, delete the from item as well within the same transaction
            if (copyOrMove == 2) {
                // The source item's own my-lists supplies the delta for its deletion, not the
                // target category's.
                newDeltaValue = getCurrentLatestClientDelta(fromItemList.getMyListsLinkId()) + 1;
                // deleteItemWithoutTransaction only changes rows still at I_STATUS 1, so an item
                // that is already deleted is left unchanged.
                deleteItemWithoutTransaction(fromItemList.getId(), newDeltaValue);
                updateCurrentLatestClientDeltaWithoutTransaction(fromItemList.getMyListsLinkId(), newDeltaValue);
            }

            // clear all entries in copy move table
            clearCopyMoveTableWithException();

            // set the transaction to successful, prior to exit
            db.setTransactionSuccessful();
        }
        catch(Exception e) {
            Log.e("uc_item_update", "Exception while trying to paste category into list = ", e);
            return false;
        }
        finally {
            db.endTransaction();
        }

        return true;
    }

    /**
     * Copy a category and its items into a list; a move (2) also deletes the source category.
     *
     * @param fromCategoryId the category to copy
     * @param toListId the list to paste into
     * @return true on success
     */
    public boolean pasteCategoryIntoList(Long fromCategoryId, Long toListId, int copyOrMove) {

        db.beginTransaction();

        try {
            // query info about to list
            MyList toMyList = getMyList(toListId);
            if (toMyList == null) {

                // this should not happen - return false for the caller to handle
                return false;
            }

            String toListsMyListsLinkId = toMyList.getMyListsLinkId();

            // query info about from category
            Category fromCategory = getCategory(fromCategoryId);
            if (fromCategory == null) {

                // this should not happen - return false for the caller to handle
                return false;
            }

            String categoryName = fromCategory.getTitle();
            String fromCategoryLinkId = fromCategory.getListLinkId();

            // get the latest client max delta value for the my lists, that this category is pasted into
            long newDeltaValue = getCurrentLatestClientDelta(toListsMyListsLinkId) + 1;

            // add new category
            String newCategoryLinkId = addNewCategoryWithExceptionWithoutTransaction(toListsMyListsLinkId,
                                            categoryName, newDeltaValue);

            // loop through all entries under this category
            List<ItemList> itemListEntries = getAllItems(fromCategoryLinkId);
            if (itemListEntries == null) {

                // this should not happen - return false for the caller to handle
                return false;
            }

            for(ItemList itemList : itemListEntries) {
                // TODO need to check for failure, rollback transaction ?

                String itemName = itemList.getTitle();
                if (itemName != null) {

                    addNewItemWithExceptionWithoutTransaction(itemName, newCategoryLinkId, toListsMyListsLinkId,
                        itemList.getNotes(), itemList.getQuantity(), itemList.getMeasurementAmount(),
                        itemList.getMeasurementUnit(), newDeltaValue);
                }
            }

            // update the current latest client delta for the branch to which we paste items
            updateCurrentLatestClientDeltaWithoutTransaction(toListsMyListsLinkId, newDeltaValue);

            // if it is a move operation, delete the from category and items as well within the same transaction
            if (copyOrMove == 2) {
                // If the source category belongs to the same my-lists as the target, this reads
                // the delta just stored above.
                newDeltaValue = getCurrentLatestClientDelta(fromCategory.getMyListsLinkId()) + 1;
                deleteCategoryWithoutTransaction(fromCategoryLinkId, newDeltaValue);
                updateCurrentLatestClientDeltaWithoutTransaction(fromCategory.getMyListsLinkId(), newDeltaValue);
            }

            // clear all entries in copy move table
            clearCopyMoveTableWithException();

            // set the transaction to successful, prior to exit
            db.setTransactionSuccessful();
        }
        catch(Exception e) {
            Log.e("uc_item_update", "Exception while trying to paste category into list = ", e);
            return false;
        }
        finally {
            db.endTransaction();
        }

        return true;
    }

    /**
     * Method to delete a category and all items under it
     * @param catId the category id, used for logging
     * @param catLinkId the link id of the category to delete
     */
    public void deleteCategory(Long catId, String catLinkId) {

        db.beginTransaction();

        try {
            // query info about from category
            Category fromCategory = getCategory(catLinkId);
            // If getCategory finds nothing, this throws NullPointerException. The catch logs it,
            // and since there is no success mark nothing is deleted.
            long newDeltaValue = getCurrentLatestClientDelta(fromCategory.getMyListsLinkId()) + 1;

            // delete this category and the items belonging to this category
            deleteCategoryWithoutTransaction(catLinkId, newDeltaValue);

            // update current delta in my lists table
            updateCurrentLatestClientDeltaWithoutTransaction(fromCategory.getMyListsLinkId(), newDeltaValue);

            // Callers get no signal of failure. Errors are only logged.
            db.setTransactionSuccessful();
        }
        catch(Exception e) {
            Log.e("uc_item_update", "Exception while trying to delete category and items under it for category id = " + catId, e);
        }
        finally {
            db.endTransaction();
        }
    }

    /**
     * Query all items belonging to this category that has not been deleted
     *
     * @param catLinkId the category whose items need to be queried
     * @return list comprising of the items
     */
    public List<ItemList> getAllItems(String catLinkId) {

        List<ItemList> items = null;

        // Get cursor to query
        Cursor cursor = getAllItemsCursorInSortedOrder(catLinkId, 3);

        // if cursor is null, return null to caller
        if (cursor == null) {
            // Null here is different from an empty list. Paste callers treat null as a failure.
            return null;
        }

        // cursor retrieved, iterate through rows and populate list
        try {
            // If an exception occurs mid-iteration, the rows read so far are still returned, not
            // null.
            items = new ArrayList<>();

            if (cursor.getCount() > 0) {
                // move to first row
                cursor.moveToFirst();

                // keep looping till we have more rows
                while (!cursor.isAfterLast()) {

                    ItemList item = extractListItemFromCursor(cursor);
                    items.add(item);

                    // move cursor to next row
                    cursor.moveToNext();
                }
            }
        }
        catch (Exception e) {
            Log.e("uc_item_query", "Exception while trying to query items for category link id = " + catLinkId, e);
        }
        finally {
            // close cursor
            if (cursor != null  && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return items;
    }
    /**
     * Method to delete a list and all its categories and items in this list
     * @param listName the list to be deleted
     */
    public void deleteListWithListName(String listName) {

        db.beginTransaction();

        try {
            // If no my-lists matches the name, the transaction still commits, having changed
            // nothing.
            String myListsLinkId = getMyListsLinkId(listName);

            if (myListsLinkId != null) {
                long newDeltaValue = getCurrentLatestClientDelta(myListsLinkId) + 1;

                int rowsAffected = deleteListWithoutTransaction(myListsLinkId, newDeltaValue);

                // execute delete, and if execution succeeded (i.e. 1 or more rows), update current delta in my lists table
                if (rowsAffected > 0) {
                    updateCurrentLatestClientDeltaWithoutTransaction(myListsLinkId, newDeltaValue);
                }
            }

            db.setTransactionSuccessful();
        }
        catch(Exception e) {
            Log.e("uc_item_update", "Exception while trying to delete category, items and lists for list name = " + listName, e);
        }
        finally {
            db.endTransaction();
        }
    }

    /**
     * Mark a ListItem as deleted
     *
     * @param listItemId the id of the item to be deleted
     * @param newDeltaValue the latest max delta value in the client
     * @return the number of rows affected
     */
    public int deleteItemWithoutTransaction(Long listItemId, long newDeltaValue) {

        // This one timestamp is shared by every status field written in this call.
        long lmd = GeneralUtility.getCurrentTime();

        // set value for the content to be updated
        ContentValues contentValues = new ContentValues();
        // Status 1 is live and 2 is deleted. Rows are marked deleted rather than removed, so the
        // change can still be stamped with a delta.
        contentValues.put("I_STATUS", Integer.valueOf(2));
        contentValues.put("I_STATUS_DELTA", Long.valueOf(newDeltaValue));
        contentValues.put("I_STATUS_LMD", Long.valueOf(lmd));
        // I_MAX_DELTA is raised along with the status delta. The row then counts as changed at
        // this delta.
        contentValues.put("I_MAX_DELTA", Long.valueOf(newDeltaValue));

        // update
        return db.update("clf_list", contentValues, "_id = " + listItemId + " and I_STATUS = 1", null);

    }

    /**
     * Delete all lists, categories and items of the lists whose sharing with the current user was removed.
     */
    public int purgeNotSharedLists() {

        int rowsAffected = 0;
        // get the current users email id
        String myEmailId = getUsername();
        Cursor cursor = null;
        // Link ids are gathered before any purge, because purging deletes rows from clf_user_list,
        // the same table the cursor reads.
        List<String> mlLinkIds = new ArrayList<>();

        // query for user lists whose share status is deleted, and purge each of them
        db.beginTransaction();
        try {
            // filter based on status
            String selection = "UL_EMAIL_ID = ? and UL_STATUS = 2";

            // UL_STATUS 2 marks a share that was removed for this user.
            cursor = db.query(false, "clf_user_list", null, selection, new String[] { String.valueOf(myEmailId) },
                    null, null, null, null);

            // Execute query, and iterate through return table - need only the list id
            if (cursor != null && cursor.getCount() > 0) {

                boolean foundResults = cursor.moveToFirst();

                while (foundResults) {
                    int columnIndex = cursor.getColumnIndex("ML_ID");
                    mlLinkIds.add(cursor.getString(columnIndex));

                    foundResults = cursor.moveToNext();
                }
            }

            // call purge to delete all lists, categories and items in this list
            for (String mlLinkId : mlLinkIds) {
                // The returned count adds up rows from all four tables across every purged list.
                rowsAffected += purgeMyListsWithoutTransaction(mlLinkId);
            }

            db.setTransactionSuccessful();
        }
        catch (Exception e) {
            Log.e("uc_ulist_query", "Unable to query for user lists for which access is removed ", e);
        }
        finally {
            // On an exception nothing is purged and the count already added up is still returned.
            // The cursor is closed only after the transaction ends.
            db.endTransaction();
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return rowsAffected;
    }

    /**
     * Hard delete all rows pertaining to a my-lists id
     *
     * @param myListsLinkId the my-lists to be deleted
     * @return the number of rows affected
     */
    public int purgeMyListsWithoutTransaction(String myListsLinkId) {

        // This is a hard delete with no delta stamping. The removed rows leave no trace to sync.
        int rowsAffected = 0;

        // 1. hard delete all entries in the list table pertaining to this my-lists id
        rowsAffected += db.delete("clf_list", "ML_ID = ?", new String[] { myListsLinkId });

        // 2. hard delete all entries in the category table pertaining to this my-lists id
        rowsAffected += db.delete("clf_category", "ML_ID = ?", new String[] { myListsLinkId });

        // 3. hard delete the entries in the my-lists table, pertaining to this my-lists id
        rowsAffected += db.delete("clf_my_lists", "ML_ID = ?", new String[] { myListsLinkId });

        // 4. hard delete all entries in the user list table pertaining to this my-lists id
        rowsAffected += db.delete("clf_user_list", "ML_ID = ?", new String[] { myListsLinkId });

        return rowsAffected;
    }

    /**
     * Mark users list ownership as deleted
     *
     * @param emailId the user whose list needs to be deleted
     * @param newDeltaValue the latest max delta value in the client
     * @return the number of rows affected
     */
    public int deleteUserShareWithoutTransaction(String emailId, String myListsLinkId, long newDeltaValue) {

        long lmd = GeneralUtility.getCurrentTime();

        // set value for the content to be updated
        ContentValues contentValues = new ContentValues();
        contentValues.put("UL_STATUS", Integer.valueOf(2));
        contentValues.put("UL_STATUS_DELTA", Long.valueOf(newDeltaValue));
        contentValues.put("UL_STATUS_LMD", Long.valueOf(lmd));
        contentValues.put("UL_MAX_DELTA", Long.valueOf(newDeltaValue));

        // Only the share for this one user and my-lists is changed. Other users' shares on the
        // same list are untouched.
        return db.update("clf_user_list", contentValues, "UL_EMAIL_ID = ? and ML_ID = ?",
                new String[] { String.valueOf(emailId), String.valueOf(myListsLinkId) });
    }

    /**
     * Mark permit status to be deleted
     *
     * @param mlName the link id of the my-lists whose permit is removed
     * @return the number of rows affected
     */
    public int deletePermitStatusInMyListsWithoutTransaction(String mlName) {

        // set value for the content to be updated
        ContentValues contentValues = new ContentValues();
        // Only the permit column changes. The status and delta columns stay as they were, so this
        // does not count as a tracked change.
        contentValues.put("ML_PERMIT", Integer.valueOf(2));

        // while updating permit status in my lists, we do not touch the delta values
        return db.update("clf_my_lists", contentValues, "ML_ID = ?", new String[] { mlName });
    }


    /**
     * Mark a category as deleted
     *
     * @param categoryLinkId the id of the category to be deleted
     * @param newDeltaValue the latest max delta value in the client
     * @return the number of rows affected
     */
    public int deleteCategoryWithoutTransaction(String categoryLinkId, long newDeltaValue) {

        // Items and their category share this timestamp and delta.
        long lmd = GeneralUtility.getCurrentTime();
        int rowsAffected = 0;

        // set value for the content to be updated
        ContentValues contentValuesList = new ContentValues();
        contentValuesList.put("I_STATUS", Integer.valueOf(2));
        contentValuesList.put("I_STATUS_DELTA", Long.valueOf(newDeltaValue));
        contentValuesList.put("I_STATUS_LMD", Long.valueOf(lmd));
        contentValuesList.put("I_MAX_DELTA", Long.valueOf(newDeltaValue));

        // update all items in the deleted category, marking all items as deleted
        rowsAffected += db.update("clf_list", contentValuesList, "C_ID = ? and I_STATUS = 1",
                        new String[] { categoryLinkId });

        // mark this category as deleted
        ContentValues contentValuesCategory = new ContentValues();
        contentValuesCategory.put("O_STATUS", Integer.valueOf(2));
        contentValuesCategory.put("O_STATUS_DELTA", Long.valueOf(newDeltaValue));
        contentValuesCategory.put("O_STATUS_LMD", Long.valueOf(lmd));
        contentValuesCategory.put("C_MAX_DELTA", Long.valueOf(newDeltaValue));

        // The count covers both the items and the category row, so a return above 0 does not mean
        // the category itself changed.
        rowsAffected += db.update("clf_category", contentValuesCategory, "C_ID = ? and O_STATUS = 1",
                new String[] { categoryLinkId });

        return rowsAffected;
    }

    /**
     * Mark list and all its associated categories and items as deleted
     *
     * @param myListsLinkId the id of the list to be deleted
     * @param newDeltaValue the latest max delta value in the client
     * @return the number of rows affected
     */
    public int deleteListWithoutTransaction(String myListsLinkId, long newDeltaValue) {

        // Items, categories and the my-lists row all get the same delta and timestamp, so the
        // whole list shows up deleted at one delta.
        long lmd = GeneralUtility.getCurrentTime();
        int rowsAffected = 0;

        // set value for the content to be updated
        ContentValues contentValuesList = new ContentValues();
        contentValuesList.put("I_STATUS", Integer.valueOf(2));
        contentValuesList.put("I_STATUS_DELTA", Long.valueOf(newDeltaValue));
        contentValuesList.put("I_STATUS_LMD", Long.valueOf(lmd));
        contentValuesList.put("I_MAX_DELTA", Long.valueOf(newDeltaValue));

        // update all items in this list, marking all items as deleted
        rowsAffected += db.update("clf_list", contentValuesList, "ML_ID = ? and I_STATUS = 1",
                new String[] { myListsLinkId });

        // mark all categories in this list as deleted
        ContentValues contentValuesCategory = new ContentValues();
        contentValuesCategory.put("O_STATUS", Integer.valueOf(2));
        contentValuesCategory.put("O_STATUS_DELTA", Long.valueOf(newDeltaValue));
        contentValuesCategory.put("O_STATUS_LMD", Long.valueOf(lmd));
        contentValuesCategory.put("C_MAX_DELTA", Long.valueOf(newDeltaValue));

        rowsAffected += db.update("clf_category", contentValuesCategory, "ML_ID = ? and O_STATUS = 1",
                new String[] { myListsLinkId });

        // mark this my lists as deleted
        ContentValues contentValuesMyLists = new ContentValues();
        contentValuesMyLists.put("O_STATUS", Integer.valueOf(2));
        contentValuesMyLists.put("O_STATUS_DELTA", Long.valueOf(newDeltaValue));
        contentValuesMyLists.put("O_STATUS_LMD", Long.valueOf(lmd));
        contentValuesMyLists.put("ML_MAX_DELTA", Long.valueOf(newDeltaValue));

        // An already-deleted my-lists row is skipped by the status filter. It then adds nothing to
        // the count.
        rowsAffected += db.update("clf_my_lists", contentValuesMyLists, "ML_ID = ? and O_STATUS = 1",
                new String[] { myListsLinkId });

        return rowsAffected;
    }

    /**
     * Mark a list and all its categories and items as deleted
     *
     * @param listItemId
     *          the id of the list to be removed
     */
    public void deleteList(long listItemId) {

        db.beginTransaction();

        try {
            // A list id with no match leaves myListsLinkId null. The transaction then commits with
            // no change.
            MyList myList = this.getMyList(Long.valueOf(listItemId));

            String myListsLinkId = null;

            if (myList != null) {
                myListsLinkId = myList.getMyListsLinkId();
            }

            if (myListsLinkId != null) {
                long newDeltaValue = getCurrentLatestClientDelta(myListsLinkId) + 1;

                int rowsAffected = deleteListWithoutTransaction(myListsLinkId, newDeltaValue);

                // execute delete, and if execution succeeded (i.e. 1 or more rows), update current delta in my lists table
                if (rowsAffected > 0) {
                    updateCurrentLatestClientDeltaWithoutTransaction(myListsLinkId, newDeltaValue);
                }
            }

        db.setTransactionSuccessful();
        }

        catch(Exception e)
        {
            Log.e("uc_item_update", "Exception while trying to delete category, items and lists for list  = " + listItemId, e);
        }
        finally
        {
            db.endTransaction();
        }
    }

    /**
     *
     * Move up a my list in the order
     *
     * @param myListId the id of the list to be moved up
     * @return new order to which list has been moved to
     */
    public int moveUpMyList(Long myListId) {

        // not allowing first list to be moved up
        int notMoved = -1;

        // create transaction
        db.beginTransaction();

        try {

            // get current order
            MyList myList = getMyList(myListId);
            // If no list has this id, the lookup returns null and this throws. The catch logs the
            // error and -1 is returned.
            int myListOrder = myList.getOrder();

            // Order 1 is the top, so a list at 1 or lower cannot move. Returning from inside the
            // try leaves the transaction unmarked, so it rolls back.
            if (myListOrder <= 1) {
                return notMoved;
            }

            // get the list immediately above this list
            MyList previousMyList = getPreviousMyList(myListOrder);

            // A list with no neighbour above also reports -1 without changes.
            if (previousMyList == null) {
                return notMoved;
            }

            // get the current latest client delta value
            long newDeltaValue = getCurrentLatestClientDelta(myList.getMyListsLinkId()) + 1;

            // set order of this list to that of the list above
            int rowsAffected = editMyListsOrderWithoutTransaction(myList.getMyListsLinkId(), previousMyList.getOrder(), newDeltaValue);

            if (rowsAffected > 0) {
                updateCurrentLatestClientDeltaWithoutTransaction(myList.getMyListsLinkId(), newDeltaValue);
            }

            // TODO need to check return code and roll back transaction
            // move the list above down to the former order of this list
            newDeltaValue = getCurrentLatestClientDelta(previousMyList.getMyListsLinkId()) + 1;
            rowsAffected = editMyListsOrderWithoutTransaction(previousMyList.getMyListsLinkId(), myListOrder, newDeltaValue);

            if (rowsAffected > 0) {
                updateCurrentLatestClientDeltaWithoutTransaction(previousMyList.getMyListsLinkId(), newDeltaValue);
            }

            // if we get here, all steps were successful
            db.setTransactionSuccessful();

            // The neighbour object still holds its old order, which is now this list's new
            // position.
            return previousMyList.getOrder();
        }
        catch(Exception e)
        {
            Log.e("uc_mylists_query", "Exception while trying to update order of MY LIST with id = " + myListId, e);
        }
        finally {
            db.endTransaction();
        }

        // This is reached only after an exception. -1 means the move did not happen, and the
        // transaction has rolled back.
        return notMoved;
    }

}
