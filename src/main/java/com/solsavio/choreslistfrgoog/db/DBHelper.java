/*
 * Keeps one SQLite database of lists, categories, items, share rows, settings and a one-row
 * copy/move clipboard behind a process-wide singleton that holds a single writable connection.
 * Nearly every edit follows one pattern. It reads the owning list's client delta counter and adds
 * one. It stamps each changed column's *_DELTA and *_LMD and the row's max delta, then writes the
 * counter back, mostly inside one transaction. Deletes only set status 2, and the views show
 * status 1 rows. getSyncableContent sends fields whose delta passed the last synced mark, and
 * applyCloudSyncChanges takes server fields only when their modification time is later; the nested
 * DBOpenHelper creates, seeds and upgrades the schema.
 */
package com.solsavio.choreslistfrgoog.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.util.Log;
import com.solsavio.choreslistfrgoog.R;
import com.solsavio.choreslistfrgoog.constants.Constants;
import com.solsavio.choreslistfrgoog.dto.CategoryDto;
import com.solsavio.choreslistfrgoog.dto.ItemDto;
import com.solsavio.choreslistfrgoog.dto.ListDto;
import com.solsavio.choreslistfrgoog.dto.SyncDto;
import com.solsavio.choreslistfrgoog.dto.UserListDto;
import com.solsavio.choreslistfrgoog.model.Category;
import com.solsavio.choreslistfrgoog.model.FileRow;
import com.solsavio.choreslistfrgoog.model.IPasteable;
import com.solsavio.choreslistfrgoog.model.ItemList;
import com.solsavio.choreslistfrgoog.model.MyList;
import com.solsavio.choreslistfrgoog.model.PasteableCategory;
import com.solsavio.choreslistfrgoog.model.PasteableItem;
import com.solsavio.choreslistfrgoog.model.PasteableList;
import com.solsavio.choreslistfrgoog.model.UserList;
import com.solsavio.choreslistfrgoog.utility.CsvReader;
import com.solsavio.choreslistfrgoog.utility.GeneralUtility;
import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/*
 * This class is used to perform general sqlite operations within the application.
 *
 */
/**
 * 
 * Class : DBHelper.java <br>
 * Function : All DAO transaction related functions are implemented
 * here. <br>
 * Design/Arch :clf_my_lists is the table that stores all the lists <br>
 */
public class DBHelper {

    /**
     * The one shared instance. getDBHelper creates it on first use and cleanup sets it back to
     * null, so the next getDBHelper opens a fresh connection and clears nothing left over from the
     * last session.
     */
    private static DBHelper dbHelper;

    /**
     * Set by establishDb and set to null by close. The methods below use it without a null check,
     * so each of them needs the connection to be open.
     */
    private SQLiteDatabase db; // the db object, used to execute commands
    /**
     * Opens the database named j_clf_checklist at schema version 5. SQLiteOpenHelper runs onCreate
     * or onUpgrade the first time getWritableDatabase is called on it.
     */
    private final DBHelper.DBOpenHelper dbOpenHelper; // the handler to interface with the db

    /**
     * Stored only to be handed to the pasteable objects that getPasteable builds.
     */
    private Context ctx;

    /**
     * Constructor
     */
    private DBHelper(Context ctx) {
        super();
        // Version 5 is the only target onUpgrade handles, coming from 2, 3 or 4. The context
        // passed here is the one onCreate later uses to open raw resources.
        this.dbOpenHelper = new DBHelper.DBOpenHelper(ctx, "j_clf_checklist", null, 5);
        // Opens the connection before ctx is stored. Opening can run onCreate, which uses the
        // context kept inside DBOpenHelper and not this field.
        establishDb();
        this.ctx = ctx;
    }

    /**
     * Static method to get the single instance of DBHelper
     */
    public static DBHelper getDBHelper(Context ctx) {

        // The context of the first caller is the one kept. Later calls ignore their ctx argument
        // until cleanup resets the instance.
        if (dbHelper == null) {
            dbHelper = new DBHelper(ctx);
        }

        return dbHelper;
    }

    /**
     * Static method to perform cleanup 
     */
    public static void cleanup() {

        // Clears any pending copy or cut before closing, so a new session never finds a stale
        // clipboard entry, then drops the instance.
        if (dbHelper != null) {

            // clear copy move table of any pending entries
            dbHelper.clearCopyMoveTable();

            // close the db connection
            dbHelper.close();
            // Without this reset, getDBHelper would hand out an instance whose db field is null.
            dbHelper = null;
        }
    }

    /**
     * Delete entries in the copy move table, log exception if any.
     */
    public void clearCopyMoveTable() {

        // Swallows the failure, so cleanup always goes on to close the connection even when the
        // delete throws.
        try {
            clearCopyMoveTableWithException();
        }
        catch(Exception e) {
            // Log tag uc_cop_mov groups every clipboard-related message.
            Log.e("uc_cop_mov", "Exception while trying to delete entries in copy move table", e);
        }
    }

    /**
     * Delete entries in the copy move table, throw exception if any.
     */
    public void clearCopyMoveTableWithException() {

        // A null where clause removes every row. Each copyOrMove method clears the table before
        // inserting, and getPasteable accepts only a single row.
        db.delete("clf_copmov", null, null);
    }

    /**
     * Close db connection
     */
    private void close() {

        // Calling this twice is harmless, because the second call finds db null and does nothing.
        if (db != null) {
            db.close();
            db = null;
        }
    }


    /**
     * Establish database connection
     */
    public void establishDb() {
        // Opens only when there is no open connection, so repeated calls reuse the same one.
        if (db == null) {
            db = dbOpenHelper.getWritableDatabase();
        }
    }

    /**
     * Copy all categories and items of one list into another list; a move (2) also deletes the source list.
     */
    public boolean pasteListIntoList(Long fromListId, Long toListId, int copyOrMove) {

        // The paste, the optional delete of the source list and the clipboard clear all commit
        // together or not at all. An early return of false leaves the transaction unmarked, so
        // endTransaction discards everything.
        db.beginTransaction();

        try {
            // query info about from list
            MyList fromMyList = getMyList(fromListId);
            // getMyList returns null unless exactly one row has this row id.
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

            // Every row pasted into the target shares one new delta. For example, a target counter
            // of 12 stamps each new category and item with 13, and 13 is stored back at the end.
            long newDeltaValue = getCurrentLatestClientDelta(toMyListsLinkId) + 1;

            // loop through all categories and items
            String categoryLinkId = null;
            // Rows come back in display order, each category row followed by its item rows, so
            // categoryLinkId always names the category most recently created in the target.
            List<FileRow> fileRowEntries = getAllCategoriesAndItems(fromMyListsLinkId);
            for(FileRow fileRow : fileRowEntries) {
                String catName = fileRow.getCategory();
                // A category row creates a copy of the category, placed after the target list's
                // highest category order; the item rows that follow attach to that copy.
                if (catName != null) {
                    categoryLinkId = addNewCategoryWithExceptionWithoutTransaction(
                            toMyListsLinkId, catName, newDeltaValue);
                }

                String item = fileRow.getItem();
                // Category rows leave the item title unset, so this test skips them; item rows
                // with an invalid title are skipped as well.
                if (GeneralUtility.isValid(item)) {

                    // Checked state is not carried over, because
                    // addNewItemWithExceptionWithoutTransaction always inserts STATE 0; notes,
                    // quantity, amount and unit are copied.
                    addNewItemWithExceptionWithoutTransaction(item, categoryLinkId, toMyListsLinkId,
                        fileRow.getNotes(), fileRow.getQuantity(), fileRow.getMeasurementAmount(),
                        fileRow.getMeasurementUnit(), newDeltaValue);
                }
            }

            // if it is a move operation, delete the from list as well within the same transaction
            if (copyOrMove == 2) {
                // The source list gets the next value of its own counter, since every list keeps
                // its own counter.
                long newDeltaValueForFromList = getCurrentLatestClientDelta(fromMyListsLinkId) + 1;
                // Soft-deletes the source list, its categories and its items in the same
                // transaction, so a failed move leaves the original in place.
                deleteListWithoutTransaction(fromMyListsLinkId, newDeltaValueForFromList);
                // Records the source list's new delta, so the deletions are sent on the next sync.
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
            // Any exception leaves the transaction unmarked, so endTransaction rolls everything
            // back and the caller sees false.
            Log.e("uc_item_update", "Exception while trying to paste category into list = ", e);
            return false;
        }
        finally {
            // Runs on every path, including the early returns, so the transaction begun above is
            // always ended.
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

        // Same transaction rules as pasteListIntoList: the inserts, the optional delete and the
        // clipboard clear commit together.
        db.beginTransaction();

        try {
            // query info about from category
            Category fromCategory = getCategory(fromCategoryId);
            // Both categories are looked up by local row id.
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

           // getCategoryLinkId holds the category's own link id, which the items reference.
           // getMyListsLinkId holds the my-lists it belongs to.
           String fromCatLinkId = fromCategory.getCategoryLinkId();
           String fromCatsMyListsLinkId = fromCategory.getMyListsLinkId();
           String toCategoryLinkId = toCategory.getCategoryLinkId();
           String toCatsMyListsLinkId = toCategory.getMyListsLinkId();

           // get the latest client max delta value for the my lists, that this category belongs to
           long newDeltaValue = getCurrentLatestClientDelta(toCatsMyListsLinkId) + 1;

           // loop through all entries under this category
           List<ItemList> itemListEntries = getAllItems(fromCatLinkId);
           // getAllItems returns null when the cursor could not be built or reading failed;
           // returning false then rolls the transaction back.
           if (itemListEntries == null) {

               // this should not happen - return false for the caller to handle
               return false;
           }

            for(ItemList itemList : itemListEntries) {

               // TODO need to check for failure, rollback transaction ?
               String itemName = itemList.getTitle();
               // Items with a null title are not copied.
               if (itemName != null) {

                   // Each copy goes to the end of the target category, because
                   // addNewItemWithExceptionWithoutTransaction uses the highest order plus one.
                   addNewItemWithExceptionWithoutTransaction(itemName, toCategoryLinkId, toCatsMyListsLinkId,
                       itemList.getNotes(), itemList.getQuantity(), itemList.getMeasurementAmount(),
                       itemList.getMeasurementUnit(), newDeltaValue);
               }
            }

            // update the current latest client delta for the branch to which we paste items
            updateCurrentLatestClientDeltaWithoutTransaction(toCatsMyListsLinkId, newDeltaValue);

            // if it is a move operation, delete the from category and items as well within the same transaction
            if (copyOrMove == 2) {
                // newDeltaValue is reused as the source list's next delta. When source and target
                // share a list, this reads the counter written just above, so the delete gets a
                // later delta than the paste.
                newDeltaValue = getCurrentLatestClientDelta(fromCatsMyListsLinkId) + 1;
                // Marks the source category and its active items deleted. The copies above already
                // have new guids, so they are not affected.
                deleteCategoryWithoutTransaction(fromCatLinkId, newDeltaValue);
                updateCurrentLatestClientDeltaWithoutTransaction(fromCatsMyListsLinkId, newDeltaValue);
            }

            // clear all entries in copy move table
            clearCopyMoveTableWithException();

            // set the transaction to successful, prior to exit
            db.setTransactionSuccessful();
        }
        catch(Exception e) {
            // The log text is shared by all paste methods and does not name the operation.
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

        // The paste, the optional delete and the clipboard clear commit together or not at all.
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

            // The copy goes into the target category under the target's list id, so moving an item
            // between lists also changes its list link.
            String toCategoryLinkId = toCategory.getCategoryLinkId();
            String toCatsMyListsLinkId = toCategory.getMyListsLinkId();

            // get the latest client max delta value for the my lists, that this category belongs to
            long newDeltaValue = getCurrentLatestClientDelta(toCatsMyListsLinkId) + 1;

            // add a new list item
            String itemTitle = fromItemList.getTitle();
            // A null title means nothing is inserted, but the counter update and the optional
            // delete below still run.
            if (itemTitle != null) {

                addNewItemWithExceptionWithoutTransaction(itemTitle, toCategoryLinkId, toCatsMyListsLinkId,
                                fromItemList.getNotes(), fromItemList.getQuantity(), fromItemList.getMeasurementAmount(),
                                fromItemList.getMeasurementUnit(), newDeltaValue);
            }

            // update the current latest client delta for the branch to which we paste items
            updateCurrentLatestClientDeltaWithoutTransaction(toCatsMyListsLinkId, newDeltaValue);

            // if it is a move operation, delete the from item as well within the same transaction
            if (copyOrMove == 2) {
                // When source and target are in the same list, the counter was already advanced
                // above, so this gives the next value after the paste delta.
                newDeltaValue = getCurrentLatestClientDelta(fromItemList.getMyListsLinkId()) + 1;
                // Soft-deletes the source item by row id. The I_STATUS = 1 guard makes this a
                // no-op for an item that is already deleted.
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

        // The new category, its items, the optional delete and the clipboard clear commit
        // together.
        db.beginTransaction();

        try {
            // query info about to list
            MyList toMyList = getMyList(toListId);
            // The target list is checked before the source category, and either missing lookup
            // returns false before anything is written.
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
            String fromCategoryLinkId = fromCategory.getCategoryLinkId();

            // get the latest client max delta value for the my lists, that this category is pasted into
            long newDeltaValue = getCurrentLatestClientDelta(toListsMyListsLinkId) + 1;

            // add new category
            String newCategoryLinkId = addNewCategoryWithExceptionWithoutTransaction(toListsMyListsLinkId,
                                            categoryName, newDeltaValue);

            // loop through all entries under this category
            List<ItemList> itemListEntries = getAllItems(fromCategoryLinkId);
            // The new category is already inserted at this point; returning false leaves the
            // transaction unmarked, so that insert is rolled back too.
            if (itemListEntries == null) {

                // this should not happen - return false for the caller to handle
                return false;
            }

            for(ItemList itemList : itemListEntries) {
                // TODO need to check for failure, rollback transaction ?

                String itemName = itemList.getTitle();
                if (itemName != null) {

                    // Items attach to the new category's guid, not the source's, so the source
                    // items are left alone.
                    addNewItemWithExceptionWithoutTransaction(itemName, newCategoryLinkId, toListsMyListsLinkId,
                        itemList.getNotes(), itemList.getQuantity(), itemList.getMeasurementAmount(),
                        itemList.getMeasurementUnit(), newDeltaValue);
                }
            }

            // update the current latest client delta for the branch to which we paste items
            updateCurrentLatestClientDeltaWithoutTransaction(toListsMyListsLinkId, newDeltaValue);

            // if it is a move operation, delete the from category and items as well within the same transaction
            if (copyOrMove == 2) {
                // The source list may be the target list, in which case this reads the counter
                // just written and the delete gets the next delta.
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

        // Looks the category up by link id. When it is absent, the dereference below throws, and
        // the catch logs it and rolls back.
        db.beginTransaction();

        try {
            // query info about from category
            Category fromCategory = getCategory(catLinkId);
            // The category's list supplies the counter, since deltas are counted per list.
            long newDeltaValue = getCurrentLatestClientDelta(fromCategory.getMyListsLinkId()) + 1;

            // delete this category and the items belonging to this category
            deleteCategoryWithoutTransaction(catLinkId, newDeltaValue);

            // update current delta in my lists table
            updateCurrentLatestClientDeltaWithoutTransaction(fromCategory.getMyListsLinkId(), newDeltaValue);

            // Marked successful only when no exception was thrown; failures leave the database
            // unchanged.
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

        // Stays null only when the cursor could not be built.
        List<ItemList> items = null;

        // Get cursor to query
        Cursor cursor = getAllItemsCursorInSortedOrder(catLinkId, 3);

        // if cursor is null, return null to caller
        if (cursor == null) {
            return null;
        }

        // cursor retrieved, iterate through rows and populate list
        try {
            // If an exception occurs mid-iteration, null is returned, not the rows read so far.
            items = new ArrayList<>();

            // An empty category returns an empty list, not null, which the paste methods treat as
            // nothing to copy.
            if (cursor.getCount() > 0) {
                // move to first row
                cursor.moveToFirst();

                // keep looping till we have more rows
                while (!cursor.isAfterLast()) {

                    // Each row is mapped with every column, so the item keeps its delta and LMD
                    // values.
                    ItemList item = extractListItemFromCursor(cursor);
                    items.add(item);

                    // move cursor to next row
                    cursor.moveToNext();
                }
            }
        }
        catch (Exception e) {
            Log.e("uc_item_query", "Exception while trying to query items for category link id = " + catLinkId, e);
            items = null;
        }
        finally {
            // close cursor
            if (cursor != null  && !cursor.isClosed()) {
                // Closed on every path, including after an exception.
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
            // Resolves the title case-insensitively among active, permitted lists. A missing
            // title, or one shared by two lists, gives null, and nothing is deleted although the
            // transaction is still marked successful.
            String myListsLinkId = getMyListsLinkId(listName);

            if (myListsLinkId != null) {
                // The deleted rows get this list's next delta.
                long newDeltaValue = getCurrentLatestClientDelta(myListsLinkId) + 1;

                // The returned count includes items, categories and the list row.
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

        // Current time from GeneralUtility, stored as I_STATUS_LMD. Sync compares it with the
        // server's time for the same field.
        long lmd = GeneralUtility.getCurrentTime();

        // set value for the content to be updated
        ContentValues contentValues = new ContentValues();
        // Status 2 means deleted. The I_STATUS = 1 condition below makes a second delete of the
        // same item return 0 and leave its earlier delta and time untouched.
        contentValues.put("I_STATUS", Integer.valueOf(2));
        contentValues.put("I_STATUS_DELTA", Long.valueOf(newDeltaValue));
        contentValues.put("I_STATUS_LMD", Long.valueOf(lmd));
        // Raising I_MAX_DELTA makes the row appear in getAllItemsCursorForSync for any mark below
        // the new delta.
        contentValues.put("I_MAX_DELTA", Long.valueOf(newDeltaValue));

        // update
        return db.update("clf_list", contentValues, "_id = " + listItemId + " and I_STATUS = 1", null);

    }

    /**
     * Delete all lists, categories and items of the lists whose sharing with the current user was removed.
     */
    public int purgeNotSharedLists() {

        // Sums the counts of every row purged across the tables for every list.
        int rowsAffected = 0;
        // get the current users email id
        String myEmailId = getUsername();
        Cursor cursor = null;
        List<String> mlLinkIds = new ArrayList<>();

        // query for user lists whose share status is deleted, and purge each of them
        db.beginTransaction();
        try {
            // filter based on status
            String selection = "UL_EMAIL_ID = ? and UL_STATUS = 2";

            // String.valueOf turns a null username into the text null, which matches no share row.
            cursor = db.query(false, "clf_user_list", null, selection, new String[] { String.valueOf(myEmailId) },
                    null, null, null, null);

            // Execute query, and iterate through return table - need only the list id
            if (cursor != null && cursor.getCount() > 0) {

                // The list ids are collected first and purged afterwards, so the cursor over
                // clf_user_list is fully read before any of its rows are deleted.
                boolean foundResults = cursor.moveToFirst();

                while (foundResults) {
                    int columnIndex = cursor.getColumnIndex("ML_ID");
                    // ML_ID is the list's guid, the key shared by all four tables.
                    mlLinkIds.add(cursor.getString(columnIndex));

                    foundResults = cursor.moveToNext();
                }
            }

            // call purge to delete all lists, categories and items in this list
            for (String mlLinkId : mlLinkIds) {
                // Hard-deletes the rows of all four tables for each list. Example: 5 items, 2
                // categories, 1 list row and 2 share rows add 10 to the total.
                rowsAffected += purgeMyListsWithoutTransaction(mlLinkId);
            }

            // All purges commit together, or none do when one throws.
            db.setTransactionSuccessful();
        }
        catch (Exception e) {
            Log.e("uc_ulist_query", "Unable to query for user lists for which access is removed ", e);
        }
        finally {
            // The cursor is closed after the transaction ends, since the loop above already read
            // every row it needs.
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

        // Unlike the delete methods, these rows are removed outright and no delta is written, so
        // nothing about the removal remains to sync.
        int rowsAffected = 0;

        // 1. hard delete all entries in the list table pertaining to this my-lists id
        rowsAffected += db.delete("clf_list", "ML_ID = ?", new String[] { myListsLinkId });

        // 2. hard delete all entries in the category table pertaining to this my-lists id
        rowsAffected += db.delete("clf_category", "ML_ID = ?", new String[] { myListsLinkId });

        // 3. hard delete the entries in the my-lists table, pertaining to this my-lists id
        rowsAffected += db.delete("clf_my_lists", "ML_ID = ?", new String[] { myListsLinkId });

        // 4. hard delete all entries in the user list table pertaining to this my-lists id
        rowsAffected += db.delete("clf_user_list", "ML_ID = ?", new String[] { myListsLinkId });

        // The sum of four delete counts, 0 when the list id is unknown.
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

        // One time for the status LMD of this share row.
        long lmd = GeneralUtility.getCurrentTime();

        // set value for the content to be updated
        ContentValues contentValues = new ContentValues();
        // Status 2 means removed. Rows with UL_STATUS 1 are what
        // getAllUndeletedUserListsCursorForSync and isListShared count.
        contentValues.put("UL_STATUS", Integer.valueOf(2));
        contentValues.put("UL_STATUS_DELTA", Long.valueOf(newDeltaValue));
        contentValues.put("UL_STATUS_LMD", Long.valueOf(lmd));
        // Raising UL_MAX_DELTA makes the share row part of the next sync payload for this list.
        contentValues.put("UL_MAX_DELTA", Long.valueOf(newDeltaValue));

        // No status guard, so repeating the call stamps the row again with the newer delta and
        // returns 1.
        return db.update("clf_user_list", contentValues, "UL_EMAIL_ID = ? and ML_ID = ?",
                new String[] { String.valueOf(emailId), String.valueOf(myListsLinkId) });
    }

    /**
     * Mark permit status to be deleted
     *
     * @param myListsLinkId the link id of the my-lists whose permit is removed
     * @return the number of rows affected
     */
    public int deletePermitStatusInMyListsWithoutTransaction(String myListsLinkId) {

        // set value for the content to be updated
        ContentValues contentValues = new ContentValues();
        // ML_PERMIT 2 hides the list, because every list view and count requires ML_PERMIT = 1.
        contentValues.put("ML_PERMIT", Integer.valueOf(2));

        // while updating permit status in my lists, we do not touch the delta values
        return db.update("clf_my_lists", contentValues, "ML_ID = ?", new String[] { myListsLinkId });
    }


    /**
     * Mark a category as deleted
     *
     * @param categoryLinkId the id of the category to be deleted
     * @param newDeltaValue the latest max delta value in the client
     * @return the number of rows affected
     */
    public int deleteCategoryWithoutTransaction(String categoryLinkId, long newDeltaValue) {

        // One time is shared by the items and the category, so all rows deleted together carry the
        // same LMD.
        long lmd = GeneralUtility.getCurrentTime();
        // Running total of changed rows across both tables.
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
        // Categories keep their status in O_STATUS, while items use I_STATUS.
        contentValuesCategory.put("O_STATUS", Integer.valueOf(2));
        contentValuesCategory.put("O_STATUS_DELTA", Long.valueOf(newDeltaValue));
        contentValuesCategory.put("O_STATUS_LMD", Long.valueOf(lmd));
        contentValuesCategory.put("C_MAX_DELTA", Long.valueOf(newDeltaValue));

        // Example: a category with 3 active items gives 4, and a second call gives 0.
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

        // The items, the categories and the list row share this time.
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

        // Marks every active category of the list, so none shows if the list is later restored by
        // sync.
        rowsAffected += db.update("clf_category", contentValuesCategory, "ML_ID = ? and O_STATUS = 1",
                new String[] { myListsLinkId });

        // mark this my lists as deleted
        ContentValues contentValuesMyLists = new ContentValues();
        contentValuesMyLists.put("O_STATUS", Integer.valueOf(2));
        contentValuesMyLists.put("O_STATUS_DELTA", Long.valueOf(newDeltaValue));
        contentValuesMyLists.put("O_STATUS_LMD", Long.valueOf(lmd));
        contentValuesMyLists.put("ML_MAX_DELTA", Long.valueOf(newDeltaValue));

        // The O_STATUS = 1 guard makes the list row count only once.
        rowsAffected += db.update("clf_my_lists", contentValuesMyLists, "ML_ID = ? and O_STATUS = 1",
                new String[] { myListsLinkId });

        // Callers treat any positive total as a change worth recording in the counter.
        return rowsAffected;
    }

    /**
     * Mark a list and all its categories and items as deleted
     *
     * @param listId
     *          the id of the list to be removed
     */
    public void deleteList(long listId) {

        db.beginTransaction();

        try {
            // Long.valueOf picks the row-id overload of getMyList, not the link-id one.
            MyList myList = this.getMyList(Long.valueOf(listId));

            // Stays null for an unknown id, and the method then ends having changed nothing.
            String myListsLinkId = null;

            if (myList != null) {
                myListsLinkId = myList.getMyListsLinkId();
            }

            // Only a found list advances its counter.
            if (myListsLinkId != null) {
                long newDeltaValue = getCurrentLatestClientDelta(myListsLinkId) + 1;

                // Stamps every deleted row of this list with the same new delta.
                int rowsAffected = deleteListWithoutTransaction(myListsLinkId, newDeltaValue);

                // execute delete, and if execution succeeded (i.e. 1 or more rows), update current delta in my lists table
                if (rowsAffected > 0) {
                    // Without this step the deletions would carry a delta above the counter, and
                    // getSyncableContent, which compares against the counter, would not pick them
                    // up.
                    updateCurrentLatestClientDeltaWithoutTransaction(myListsLinkId, newDeltaValue);
                }
            }

        // Marked successful even when nothing matched, so an unknown id passes quietly.
        db.setTransactionSuccessful();
        }

        catch(Exception e)
        {
            // Failures are only logged; callers get no result.
            Log.e("uc_item_update", "Exception while trying to delete category, items and lists for list  = " + listId, e);
        }
        finally
        {
            // Always ends the transaction, which rolls back unless success was marked above.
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

        // The two order updates and their counter writes commit together, so the lists never end
        // up sharing one order.
        try {

            // get current order
            MyList myList = getMyList(myListId);
            // An unknown id makes getMyList return null, the dereference throws, and the catch
            // logs it and returns -1.
            int myListOrder = myList.getOrder();

            // Order 1 is the top, so a list there cannot move up; returning inside try still runs
            // finally, which ends the transaction with nothing written.
            if (myListOrder <= 1) {
                return notMoved;
            }

            // get the list immediately above this list
            MyList previousMyList = getPreviousMyList(myListOrder);

            // No visible list above means no move, even if the order is above 1.
            if (previousMyList == null) {
                return notMoved;
            }

            // get the current latest client delta value
            long newDeltaValue = getCurrentLatestClientDelta(myList.getMyListsLinkId()) + 1;

            // set order of this list to that of the list above
            int rowsAffected = editMyListsOrderWithoutTransaction(myList.getMyListsLinkId(), previousMyList.getOrder(), newDeltaValue);

            if (rowsAffected > 0) {
                // The counter advances only when a row actually changed.
                updateCurrentLatestClientDeltaWithoutTransaction(myList.getMyListsLinkId(), newDeltaValue);
            }

            // TODO need to check return code and roll back transaction
            // move the list above down to the former order of this list
            newDeltaValue = getCurrentLatestClientDelta(previousMyList.getMyListsLinkId()) + 1;
            // Second half of the swap: the list above takes this list's old order. Orders 5 and 9
            // become 9 and 5.
            rowsAffected = editMyListsOrderWithoutTransaction(previousMyList.getMyListsLinkId(), myListOrder, newDeltaValue);

            if (rowsAffected > 0) {
                updateCurrentLatestClientDeltaWithoutTransaction(previousMyList.getMyListsLinkId(), newDeltaValue);
            }

            // if we get here, all steps were successful
            db.setTransactionSuccessful();

            // Returns the moved list's new order, the former order of the list above. Callers such
            // as duplicateList loop on it until a target order is reached.
            return previousMyList.getOrder();
        }
        catch(Exception e)
        {
            // Any exception returns -1 and rolls back both halves of the swap.
            Log.e("uc_mylists_query", "Exception while trying to update order of MY LIST with id = " + myListId, e);
        }
        finally {
            db.endTransaction();
        }

        // Reached only after an exception.
        return notMoved;
    }

    /**
     * Swaps a category with the nearest active category above it in the same list and returns the
     * moved category's new order. It returns -1 when the category is on top, has nothing above it
     * or fails.
     */
    public int moveUpCategory(Long categoryId){

        // Both order updates and the counter write commit together.
        db.beginTransaction();

        try {

            // Looks up by row id. A missing category throws on the next line, and the catch turns
            // that into -1.
            Category category = getCategory(categoryId);
            // Stands for the category's place before the swap.
            int currentOrder = category.getOrder();

            //if the current order is already 1, cannot move up any further
            if(currentOrder <= 1){
                return -1;
            }

            // The search is limited to the same list and to active categories, and skips gaps in
            // the numbering.
            Category previousCategory = getPreviousCategory(category.getMyListsLinkId(), currentOrder);

            if(previousCategory == null){
                return -1;
            }



            //get latest value for delta
            long delta = getCurrentLatestClientDelta(category.getMyListsLinkId()) + 1;

            // Example: categories at 3 and 4, moving 4 up: it gets 3, the other gets 4, both
            // stamped with the same delta.
            int rowsAffected = editCategoryOrderWithoutTransaction(category.getId(), previousCategory.getOrder(), delta)
                    + editCategoryOrderWithoutTransaction(previousCategory.getId(), currentOrder, delta);

            if(rowsAffected > 0){
                // Both halves of the swap are counted, so a single changed row is enough to record
                // the delta.
                updateCurrentLatestClientDeltaWithoutTransaction(category.getMyListsLinkId(), delta);
            }

            db.setTransactionSuccessful();
            // The order the category now has, which duplicateCategory compares against its target.
            return previousCategory.getOrder();
        }
        catch (Exception e){
            Log.e("uc_cat_update", "Exception while trying to update order of category with id = "+categoryId, e);
        }
        finally {
            db.endTransaction();
        }

        // Reached only after an exception.
        return -1;
    }


    /**
     * Mirror of moveUpCategory: swaps with the nearest active category of the same list that has a
     * higher order. It returns nothing and does nothing for the last category.
     */
    public void moveDownCategory(Long categoryId){

        db.beginTransaction();

        try {

            // An unknown id throws on the next line, and the exception is logged and rolled back.
            Category category = getCategory(categoryId);
            int currentOrder = category.getOrder();

            // Skips gaps, so orders 2 and 7 swap when nothing active lies between them.
            Category nextCategory = getNextCategory(category.getMyListsLinkId(), currentOrder);

            if(nextCategory == null){
                // Returning here leaves the transaction unmarked, which is harmless because
                // nothing was written.
                return;
            }


            //get latest value for delta
            long delta = getCurrentLatestClientDelta(category.getMyListsLinkId()) + 1;

            // The category takes the next order and the next category takes the old one.
            int rowsAffected = editCategoryOrderWithoutTransaction(category.getId(), nextCategory.getOrder(), delta)
                    + editCategoryOrderWithoutTransaction(nextCategory.getId(), currentOrder, delta);

            if(rowsAffected > 0){
                updateCurrentLatestClientDeltaWithoutTransaction(category.getMyListsLinkId(), delta);
            }

            // Commits the swap and the counter update together.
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
     * Returns the active, permitted list with the largest order below currentOrder, or null. The
     * range is not limited to one list because lists share one ordering.
     */
    private MyList getPreviousMyList(int currentOrder){
        MyList myList = null;

        Cursor c = null;
        try{
            // The order goes into the SQL as a quoted literal. ML_ORDER has INTEGER affinity, so
            // SQLite compares the literal as a number, and limit 1 with a descending sort keeps
            // the nearest one.
            c = db.query(false, "clf_my_lists", null, "ML_ORDER < '" + currentOrder + "' and O_STATUS = 1 and ML_PERMIT = 1", null, null, null, "ML_ORDER DESC ", "1");

            // With limit 1 the count can only be 0 or 1, so this rejects an empty result;
            // returning inside try still closes the cursor in finally.
            if(c == null || c.getCount() > 1 || c.getCount() < 1){
                return null;
            }

            if(c.getCount() > 0){
                c.moveToFirst();
            }

            // The cursor was moved to its only row just above.
            myList = extractMyListFromCursor(c);
        }
        catch(Exception e){
            // On failure the method logs and returns null, which the callers treat as having no
            // list above.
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
     * Returns the active category of the given list with the largest order below currentOrder, or
     * null.
     */
    private Category getPreviousCategory(String myListsLinkId, int currentOrder){
        Category category = null;

        Cursor c = null;
        try{
            // The list id is bound as an argument, while the order is a quoted literal compared
            // numerically because C_ORDER has INTEGER affinity.
            c = db.query(false, "clf_category", null, "C_ORDER < '" + currentOrder + "' and ML_ID = ? and O_STATUS = 1", new String[]{String.valueOf(myListsLinkId)}, null, null, "C_ORDER DESC ", "1");

            if(c == null || c.getCount() > 1 || c.getCount() < 1){
                return null;
            }

            if(c.getCount() > 0){
                c.moveToFirst();
            }

            // Builds the full Category from the single row.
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
     * Maps the row at the cursor's current position. The caller must have positioned the cursor,
     * and it must include every column named here.
     */
    public static Category extractCategoryFromCursor(Cursor c) {
        Category category = new Category();

        // _id is the local row id, while C_ID is the category guid that items and sync use.
        category.setId(c.getLong(c.getColumnIndex("_id")));
        category.setCategoryLinkId(c.getString(c.getColumnIndex("C_ID")));
        category.setMyListsLinkId(c.getString(c.getColumnIndex("ML_ID")));
        // The delta and LMD of the list link let sync tell whether the category moved between
        // lists.
        category.setMyListsLinkIdDelta(c.getLong(c.getColumnIndex("ML_ID_DELTA")));
        category.setMyListsLinkIdLmd(c.getLong(c.getColumnIndex("ML_ID_LMD")));
        category.setMaxDelta(c.getLong(c.getColumnIndex("C_MAX_DELTA")));
        category.setTitle(c.getString(c.getColumnIndex("O_TITLE")));
        category.setTitleDelta(c.getLong(c.getColumnIndex("O_TITLE_DELTA")));
        category.setTitleLmd(c.getLong(c.getColumnIndex("O_TITLE_LMD")));
        // O_STATUS is 1 for active and 2 for deleted, as the delete methods write it.
        category.setStatus(c.getInt(c.getColumnIndex("O_STATUS")));
        category.setStatusDelta(c.getLong(c.getColumnIndex("O_STATUS_DELTA")));
        category.setStatusLmd(c.getLong(c.getColumnIndex("O_STATUS_LMD")));
        category.setOrder(c.getInt(c.getColumnIndex("C_ORDER")));
        category.setOrderDelta(c.getLong(c.getColumnIndex("C_ORDER_DELTA")));
        category.setOrderLmd(c.getLong(c.getColumnIndex("C_ORDER_LMD")));
        return category;
    }

    /**
     * Returns the active, permitted list with the smallest order above currentOrder, or null.
     * duplicateList uses it to find the list that follows the original.
     */
    private MyList getNextMyList(int currentOrder){
        MyList myList = null;

        Cursor c = null;
        try{
            // Ascending order with limit 1 picks the nearest higher order.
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
            // The log text says previous, though this looks for the next list.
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
     * Returns the active category of the list with the smallest order above currentOrder, or null.
     * moveDownCategory and duplicateCategory use it.
     */
    private Category getNextCategory(String myListsLinkId, int currentOrder){
        Category category = null;

        Cursor c = null;
        try{
            // Ascending order with limit 1 keeps the nearest category below in display.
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
     * Returns 1 while the stored username is still the placeholder TEMP that the seed step writes,
     * and 2 otherwise.
     */
    public int getCloudSyncStatus() {

        String currentUserName = getUsername();


        // The comparison ignores case. A missing username row makes getUsername return null, and
        // this call then throws.
        if (currentUserName.equalsIgnoreCase("TEMP")) {

            return 1;

        }

        return 2;
    }




    /**
     * Reads setting myl_s; -1 when the row is missing, duplicated or unreadable, which the sort
     * switch treats as manual order.
     */
    public int getMyListsSortType(){
        // getAllListsCursorInSortedOrder reads 0 as title ascending, 1 as title descending and
        // anything else as ML_ORDER.
        return getSortType("myl_s");
    }


    /**
     * Setting c_s, read with the same 0, 1 and other meaning by
     * getAllCategoriesCursorInSortedOrder.
     */
    public int getCategorySortType() {
        return getSortType("c_s");
    }

    /**
     * Setting i_s, the outer switch of getAllItemsCursorInSortedOrder.
     */
    public int getItemSortType() {
        return getSortType("i_s");
    }



    /**
     * Reads setting l_mu as an int; -1 when the row is missing, duplicated or unreadable.
     */
    public int getDefaultMeasurementUnitIndex() {

        int result = -1;

        Cursor c = null;
        try {
            // The key is a fixed literal, so nothing is bound.
            c = db.query(false, "clf_settings", null, "SE_KEY = 'l_mu'", null, null, null, null, null);

            // Exactly one row is required, which the seed step and the update methods keep by
            // never inserting a second row.
            if (c == null || c.getCount() > 1 || c.getCount() < 1) {
                return -1;
            }

            if(c.getCount() > 0){
                c.moveToFirst();
            }

            // SE_VALUE is a TEXT column, and getInt converts the stored text to a number.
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
     * Every single-setting read in this class follows this shape: exactly one row for the key,
     * otherwise the default, here -1.
     */
    public int getSortType(String key) {

        int result = -1;

        Cursor c = null;
        try {
            // The key is bound as an argument, so any string can be passed.
            c = db.query(false, "clf_settings", null, "SE_KEY = ?", new String[]{String.valueOf(key)}, null, null, null, null);

            // Returns -1 for a missing or duplicated key; finally still closes the cursor.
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
     * Returns setting i_cb, or -1. getAllItemsCursorInSortedOrder reads 0 as unchecked only, 1 as
     * unchecked first, 2 as checked first and anything else as mixed.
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

            // The stored text is converted with getInt.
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
     * Returns the ex_p setting as stored text, or null when it is missing, duplicated or
     * unreadable. Creation seeds it with a solsavio folder under external storage.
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
     * Returns the l_b setting as stored text, or null. updateLastBackup writes milliseconds, and
     * creation seeds a value one week ahead.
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
     * Swaps an item with the nearest active item above it in its category and returns its new
     * order, or -1 at the top. It runs in the caller's transaction and does not touch the list
     * counter, so callers pass the delta and store it themselves.
     */
    public int moveUpItemListWithoutTransaction(Long itemListId, long delta){
        // Looks up by row id; an unknown id throws on the next line and the exception reaches the
        // caller.
        ItemList itemList = getItem(itemListId);

        int currentOrder = itemList.getOrder();

        //if the current order is already 1, cannot move up any further
        if(currentOrder <= 1){
            return -1;
        }

        // Searches only active items of the same category, skipping gaps in the numbering.
        ItemList previousItemList = getPreviousItemList(currentOrder, itemList.getCategoryLinkId());

        if(previousItemList == null){
            return -1;
        }


        // First half of the swap: the item takes the order of the one above it.
        editItemOrderWithoutTransaction(itemList.getId(), previousItemList.getOrder(), delta);
        // Second half of the swap. Example: items at 4 and 6 with nothing active between them
        // become 6 and 4.
        editItemOrderWithoutTransaction(previousItemList.getId(), currentOrder, delta);

        // Callers loop on this value until it reaches a target order, stopping early on -1.
        return previousItemList.getOrder();
    }


    /**
     * Swaps an item with the nearest active item below it in its category and stamps both rows
     * with one new delta of the item's list.
     */
    public void moveDownItemList(Long itemListId){

        db.beginTransaction();

        try {

            // An unknown id throws on the next line, and the exception is logged and rolled back.
            ItemList itemList = getItem(itemListId);
            int currentOrder = itemList.getOrder();


            // No active item below means the item is already last, and the method returns without
            // writing.
            ItemList nextItemList = getNextItemList(currentOrder, itemList.getCategoryLinkId());

            if(nextItemList == null){
                return;
            }


            //get latest value for delta
            long delta = getCurrentLatestClientDelta(itemList.getMyListsLinkId()) + 1;


            // The two updates are summed, so either changed row is enough to record the delta.
            int rowsAffected = editItemOrderWithoutTransaction(itemList.getId(), nextItemList.getOrder(), delta) + editItemOrderWithoutTransaction(nextItemList.getId(), currentOrder, delta);


            if(rowsAffected > 0){
                updateCurrentLatestClientDeltaWithoutTransaction(itemList.getMyListsLinkId(), delta);
            }


            // Commits both halves of the swap with the counter update.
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
     * Returns the active item of the category with the largest order below currentOrder, or null.
     */
    private ItemList getPreviousItemList(int currentOrder, String catLinkId){
        ItemList listItem = null;

        Cursor c = null;
        try{
            // I_ORDER has INTEGER affinity, so the quoted literal compares as a number.
            c = db.query(false, "clf_list", null, "I_ORDER < '" + currentOrder + "' and C_ID = ? and I_STATUS = 1", new String[]{String.valueOf(catLinkId)}, null, null, "I_ORDER DESC ", "1");

            // Limit 1 leaves 0 or 1 rows, so only an empty result is rejected here.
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
     * Returns the active item of the category with the smallest order above currentOrder, or null.
     * The insert-after and duplicate methods use it to find the order to reach.
     */
    private ItemList getNextItemList(int currentOrder, String catLinkId){
        ItemList listItem = null;

        Cursor c = null;
        try{
            // Ascending order with limit 1 keeps the nearest item below.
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
     * Copies every column of the current row, including the delta and LMD pair of each field that
     * sync compares. The caller must have positioned a cursor that includes all these columns.
     */
    public static ItemList extractListItemFromCursor(Cursor c) {
        ItemList listItem = new ItemList();

        listItem.setId(c.getLong(c.getColumnIndex("_id")));
        // I_ID is the item guid the server knows the item by, while _id is the local row id.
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
        // STATE is the checked flag: 1 is checked and 0 unchecked, as the check-all methods and
        // the share text use it.
        listItem.setState(c.getInt(c.getColumnIndex("STATE")));
        listItem.setStateDelta(c.getLong(c.getColumnIndex("STATE_DELTA")));
        listItem.setStateLmd(c.getLong(c.getColumnIndex("STATE_LMD")));
        listItem.setOrder(c.getInt(c.getColumnIndex("I_ORDER")));
        listItem.setOrderDelta(c.getLong(c.getColumnIndex("I_ORDER_DELTA")));
        listItem.setOrderLmd(c.getLong(c.getColumnIndex("I_ORDER_LMD")));
        listItem.setNotes(c.getString(c.getColumnIndex("I_NOTES")));
        listItem.setNotesDelta(c.getLong(c.getColumnIndex("I_NOTES_DELTA")));
        listItem.setNotesLmd(c.getLong(c.getColumnIndex("I_NOTES_LMD")));
        // Quantity and amount are REAL columns whose schema default is -1999999.0 when never set.
        listItem.setQuantity(c.getFloat(c.getColumnIndex("I_QTY")));
        listItem.setQuantityDelta(c.getLong(c.getColumnIndex("I_QTY_DELTA")));
        listItem.setQuantityLmd(c.getLong(c.getColumnIndex("I_QTY_LMD")));
        listItem.setMeasurementAmount(c.getFloat(c.getColumnIndex("I_MSR_A")));
        listItem.setMeasurementAmountDelta(c.getLong(c.getColumnIndex("I_MSR_A_DELTA")));
        listItem.setMeasurementAmountLmd(c.getLong(c.getColumnIndex("I_MSR_A_LMD")));
        listItem.setMeasurementUnit(c.getString(c.getColumnIndex("I_MSR_U")));
        listItem.setMeasurementUnitDelta(c.getLong(c.getColumnIndex("I_MSR_U_DELTA")));
        listItem.setMeasurementUnitLmd(c.getLong(c.getColumnIndex("I_MSR_U_LMD")));
        // I_STATUS 1 is active and 2 deleted, separate from the checked STATE above.
        listItem.setStatus(c.getInt(c.getColumnIndex("I_STATUS")));
        listItem.setStatusDelta(c.getLong(c.getColumnIndex("I_STATUS_DELTA")));
        listItem.setStatusLmd(c.getLong(c.getColumnIndex("I_STATUS_LMD")));
        return listItem;

    }




    /**
     * Soft-deletes one item by row id and records the new delta for its list.
     */
    public void deleteItem(Long id) {
        db.beginTransaction();

        try {

            // An unknown id makes the next line throw, and the exception is logged and rolled
            // back.
            ItemList item = getItem(id);

            //get latest value for delta
            long delta = getCurrentLatestClientDelta(item.getMyListsLinkId()) + 1;


            int rowsAffected =  deleteItemWithoutTransaction(id, delta);

            // An item that was already deleted changes nothing, so the counter stays.
            if(rowsAffected > 0){
                updateCurrentLatestClientDeltaWithoutTransaction(item.getMyListsLinkId(), delta);
            }


            // Commits the status change and the counter together.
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
     * Marks one user's share of a list as removed and advances that list's counter. Unlike
     * deleteMyUserShare, the list's own permit is left as it is.
     */
    public void deleteUserShare(String emailId, String myListsLinkId) {

        db.beginTransaction();

        try {

            // A null list id skips all work but still commits an empty transaction.
            if(myListsLinkId != null) {
                //get latest value for delta
                long delta = getCurrentLatestClientDelta(myListsLinkId) + 1;


                // No status guard in the update, so a share that is already removed is stamped
                // again and the counter advances.
                int rowsAffected = deleteUserShareWithoutTransaction(emailId, myListsLinkId, delta);

                // Records the delta, so the share change is sent on the next sync.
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
     * Same as deleteUserShare, but when a share row changed it also sets ML_PERMIT to 2, so the
     * list drops out of every list view and count on this device.
     */
    public void deleteMyUserShare(String emailId, String myListsLinkId) {

        db.beginTransaction();

        try {

            if(myListsLinkId != null) {
                //get latest value for delta
                long delta = getCurrentLatestClientDelta(myListsLinkId) + 1;


                // Stamps the share row with the new delta.
                int rowsAffected = deleteUserShareWithoutTransaction(emailId, myListsLinkId, delta);

                if (rowsAffected > 0) {
                    // The permit change carries no delta of its own; only the share row is synced.
                    deletePermitStatusInMyListsWithoutTransaction(myListsLinkId);

                    // Recorded after the permit change so both are committed together.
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
     * Marks all checked items as deleted, for one category, for one list or, when both ids are null, for all lists
     * @param myListsLinkId link id of the list, used when categoryLinkId is null
     * @param categoryLinkId link id of the category
     */
    public void deleteAllCheckedItems (final String myListsLinkId, final String categoryLinkId) {
        // All updates below commit together; any exception rolls every one of them back.
        db.beginTransaction();
        try {
            // A category id takes priority over a list id when both are given.
            if (categoryLinkId != null) {
                // The category supplies the list whose counter is advanced; a missing category
                // throws on the next line and rolls back.
                Category category = getCategory(categoryLinkId);
                // Example: a counter at 14 stamps every deleted checked item with 15.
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
                // Nothing checked means nothing to record.
                if (rowsAffected > 0) {
                    //Record the delta
                    updateCurrentLatestClientDeltaWithoutTransaction(category.getMyListsLinkId(), currentLatestClientDelta);
                }
            } else if (myListsLinkId != null) {
                // The same update, but across every category of the list.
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
                // Only active, permitted lists are visited, in the current list sort.
                List<MyList> allLists = getAllLists();
                for (MyList myList : allLists) {
                    // Each list gets its own next delta from its own counter.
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
                    // Lists without checked items keep their counter.
                    if (rowsAffected > 0) {
                        //Record the delta
                        updateCurrentLatestClientDeltaWithoutTransaction(myList.getMyListsLinkId(), currentLatestClientDelta);
                    }
                }
            }
            // One commit covers every list changed in the loop.
            db.setTransactionSuccessful();
        } catch(Exception e) {
            Log.e("uc_item_update", "Exception while trying to delete all checked items ", e);
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Applies a map of item row id to new order in one transaction and returns true once it
     * commits. An empty map commits nothing and still returns true.
     */
    public boolean updateOrderForAllItems(Map<Integer, Integer> updatedItemOrderMap) {
        boolean success = false;
        db.beginTransaction();
        try {
            int rowsAffected = 0;
            // Iteration follows the map's own key order; the first key visited decides which
            // list's counter is used.
            Set<Integer> changedItemOrderKeys = updatedItemOrderMap.keySet();
            //We use the client delta of the first item in the changed items as current item's client delta.
            Long currentClientDelta = null;
            String myListsLinkId = null;
            for (int id : changedItemOrderKeys) {
                // Unboxes the new order; a null value would throw and roll back every update.
                int newItemOrder = updatedItemOrderMap.get(id);
                if (currentClientDelta == null) {
                    // Every id in the map is taken to belong to the first item's list, whose
                    // counter supplies the single delta.
                    ItemList item = getItem((long) id);
                    myListsLinkId = item.getMyListsLinkId();
                    // Example: a counter at 40 stamps every reordered item with 41.
                    currentClientDelta = getCurrentLatestClientDelta(myListsLinkId) + 1;    // get next delta number
                }
                // Each update also stamps I_ORDER_DELTA, I_ORDER_LMD and I_MAX_DELTA.
                rowsAffected += editItemOrderWithoutTransaction((long) id, newItemOrder, currentClientDelta);
            }
            // The counter moves only when at least one row changed.
            if (currentClientDelta != null && myListsLinkId != null && rowsAffected > 0) {
                //Record the delta
                updateCurrentLatestClientDeltaWithoutTransaction(myListsLinkId, currentClientDelta);
            }
            db.setTransactionSuccessful();
            // Set only after setTransactionSuccessful, so false means everything was rolled back.
            success = true;
        } catch(Exception e) {
            Log.e("uc_item_update", "Exception while updating order", e);
        } finally {
            db.endTransaction();
        }
        return success;
    }

    /**
     * Same as updateOrderForAllItems for categories: one shared delta taken from the list of the
     * first category visited.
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
                    // Looks up by row id; the first category decides the list whose counter
                    // advances.
                    Category category = getCategory((long) id);
                    myListsLinkId = category.getMyListsLinkId();
                    currentClientDelta = getCurrentLatestClientDelta(myListsLinkId) + 1;  // get next delta number
                }
                // Writes C_ORDER with its delta, time and max delta.
                rowsAffected += editCategoryOrderWithoutTransaction((long) id, newCategoryOrder, currentClientDelta);
            }
            // Records the delta once for the whole batch.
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
     * Applies a map of list row id to new order. Unlike items and categories, each list gets its
     * own delta here, because each list has its own counter.
     */
    public boolean updateOrderForAllMyLists(Map<Integer, Integer> updatedMyListsOrderMap) {
        boolean success = false;
        db.beginTransaction();
        try {
            Set<Integer> changedMyListsOrderKeys = updatedMyListsOrderMap.keySet();
            for (int id : changedMyListsOrderKeys) {
                int newMyListsOrder = updatedMyListsOrderMap.get(id);
                // A missing id makes the next line throw, which rolls back every list changed so
                // far and returns false.
                MyList myList = getMyList(Long.valueOf(id));
                String listLinkId = myList.getMyListsLinkId();
                long currentClientDelta = getCurrentLatestClientDelta(listLinkId) + 1;     // get next delta number
                // Also writes UL_ORDER on the current user's share row, so rowsAffected can be up
                // to 2.
                int rowsAffected = editMyListsOrderWithoutTransaction(listLinkId, newMyListsOrder, currentClientDelta);
                // The delta is recorded only for lists whose rows changed.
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
     * Sets STATE on every active item of a category. The STATE != state guard leaves items that
     * already have that state with their old delta and time, so sync sends only real changes.
     */
    public void updateAllActiveItems(String categoryLinkId, int state) {
        db.beginTransaction();
        try {
            // An unknown category makes the next line throw, and the exception is logged and
            // rolled back.
            Category category = getCategory(categoryLinkId);
            String listLinkId = category.getMyListsLinkId();
            // One new delta covers every item changed here.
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
            // Recorded only when an item actually flipped.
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
     * Same as updateAllActiveItems, but across every active item of the list, whatever its
     * category.
     */
    public void updateAllActiveItemsInList(String myListsLinkId, int state) {
        db.beginTransaction();
        try {
            // Example: a counter at 5 stamps every changed item with 6.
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
            // An unchanged list keeps its counter.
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
     * 1 is checked, the value the share text prints as [x].
     */
    public void checkAllItems(String categoryLinkId) {
        updateAllActiveItems(categoryLinkId, 1);
    }

    /**
     * Checks every active item in every category of the list.
     */
    public void checkAllItemsInList(String myListsLinkId) {
        updateAllActiveItemsInList(myListsLinkId, 1);
    }

    /**
     * 0 is unchecked, the value the unchecked counts look for.
     */
    public void unCheckAllItemsInList(String myListsLinkId) {
        updateAllActiveItemsInList(myListsLinkId, 0);
    }

    /**
     * Unchecks every active item of one category.
     */
    public void unCheckAllItems(String categoryLinkId) {
        updateAllActiveItems(categoryLinkId, 0);
    }

    /**
     * Counts active items of a category by fetching every matching row and reading the cursor
     * count; returns 0 on any failure.
     */
    public int getNumberOfItems(String categoryLinkId) {
        int totalNumber = 0;
        Cursor c = null;
        try {
            c = db.query(false, "clf_list", null, "C_ID = ? and I_STATUS = 1",
                    new String[] { String.valueOf(categoryLinkId) }, null, null, null, null);
            if (c == null)
                return totalNumber;
            // getCount forces the whole result to be read.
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
     * Same count for a whole list, deleted items excluded.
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
     * Counts active items of a category that are unchecked (STATE 0).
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
     * Counts active, unchecked items across a list.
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
        // Builds the object for the single clipboard row. Returns null when the table is empty,
        // has more than one row, holds another type or the read fails.
        IPasteable pasteable;
        Cursor c = null;
        try {
            c = db.query(false, "clf_copmov", null, null, null, null, null, null, null);
            // More than one row is treated as no clipboard, matching the rule that each copy or
            // cut first clears the table.
            if (c == null || c.getCount() < 1 || c.getCount() > 1)
                return null;

            c.moveToFirst();
            // Type 1 is a list, 2 a category and 3 an item, as written by copyOrMoveList,
            // copyOrMoveCategory and copyOrMoveItem.
            int type = c.getInt(c.getColumnIndex("CM_TY"));
            long itemTypeId = c.getLong(c.getColumnIndex("CM_TY_ID"));
            String itemTypeName = c.getString(c.getColumnIndex("CM_TY_NAME"));
            // Passed through unchanged; the paste methods treat 2 as a move and any other value as
            // a copy.
            int copyOrMove = c.getInt(c.getColumnIndex("CM_CP_MV"));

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
                    // An unknown type returns null, and finally still closes the cursor.
                    return null;
            }
            pasteable.setCopyOrMove(copyOrMove);
            pasteable.setId(itemTypeId);
            pasteable.setName(itemTypeName);
            // The pasteable gets the stored context rather than one passed by the caller.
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
        // Counts lists a user can see: active and with ML_PERMIT 1, the same filter the list view
        // uses.
        int totalNumberOfLists = 0;
        Cursor c = null;
        try {
            c = db.query(false, "clf_my_lists", null, "O_STATUS = 1 and ML_PERMIT = 1",
                    null, null, null, null, null);
            if (c == null)
                return totalNumberOfLists;
            // 0 when the query returns no cursor or fails.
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
        // Counts active items of a list by reading the cursor size.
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
     * Counts active, unchecked items of a list.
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
     * Returns an open cursor over the active categories of a list, which the caller must close, or
     * null on failure. Sort 0 is title A to Z, 1 is Z to A, and any other value is manual C_ORDER.
     */
    public Cursor getAllCategoriesCursorInSortedOrder(String myListsLinkId) {
        Cursor c = null;
        try {
            // Read on every call, so a changed setting takes effect on the next query.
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
            // A cursor created before the failure is closed, so the caller receives either a
            // usable cursor or null.
            if (c != null && !c.isClosed()) {
                c.close();
                c = null;
            }
        }
        return c;
    }

    /**
     * Returns an open cursor over active, permitted lists in the current list sort, or null. The
     * caller must close it.
     */
    public Cursor getAllListsCursorInSortedOrder() {
        Cursor c = null;
        try {
            // Setting myl_s decides the order: 0 title ascending, 1 descending, anything else
            // ML_ORDER.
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
        // Covers every list with no status or permit filter, so getSyncableContent visits deleted
        // and hidden lists as well.
        Cursor c = null;
        try {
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
        // C_MAX_DELTA above the mark selects categories with any field changed since then. Deleted
        // categories are included, so their status change is sent.
        Cursor c = null;
        try {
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
        // Items of a list with any field stamped after the mark, deleted ones included.
        Cursor c = null;
        try {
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
     * Share rows of a list changed after the mark, removed shares included.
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
     * Only shares with UL_STATUS 1, the ones not marked removed; isListShared counts them.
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

    // checkedOptionOverride of -1 falls back to the stored checked behavior
    public Cursor getAllItemsCursorInSortedOrder(String categoryLinkId, int checkedOptionOverride) {
        // The caller owns the returned cursor and must close it; null means the query failed.
        Cursor cursor = null;
        try {
            // The outer switch is the item sort: 0 title A to Z, 1 Z to A, anything else I_ORDER.
            // The inner switch is the checked behavior.
            int sortType = getItemSortType();
            int checkedBehavior = checkedOptionOverride;
            if (checkedBehavior == -1) {
                // Falls back to the stored setting only for -1; override 3 skips the setting and
                // lands in the default cases.
                checkedBehavior = getCheckedBehavior();
            }
            // The only bound argument, the category guid.
            String[] selectionArgs = new String[] { String.valueOf(categoryLinkId) };
            switch (sortType) {
                case 0:
                    switch (checkedBehavior) {
                        case 0:
                            // Behavior 0 hides checked items by requiring STATE = 0.
                            cursor = db.query(false, "clf_list", null, "C_ID = ? and STATE = 0 and I_STATUS = 1", selectionArgs, null, null, "O_TITLE COLLATE NOCASE ASC ", null);
                            break;
                        case 1:
                            // Behavior 1 sorts STATE ascending, so unchecked items (0) come before
                            // checked ones (1), each group by title.
                            cursor = db.query(false, "clf_list", null, "C_ID = ? and I_STATUS = 1", selectionArgs, null, null, "STATE ASC, O_TITLE COLLATE NOCASE ASC ", null);
                            break;
                        case 2:
                            // Behavior 2 puts checked items first.
                            cursor = db.query(false, "clf_list", null, "C_ID = ? and I_STATUS = 1", selectionArgs, null, null, "STATE DESC, O_TITLE COLLATE NOCASE ASC ", null);
                            break;
                        default:
                            cursor = db.query(false, "clf_list", null, "C_ID = ? and I_STATUS = 1", selectionArgs, null, null, "O_TITLE COLLATE NOCASE ASC ", null);
                            break;
                    }
                    break;
                case 1:
                    switch (checkedBehavior) {
                        case 0:
                            cursor = db.query(false, "clf_list", null, "C_ID = ? and STATE = 0 and I_STATUS = 1", selectionArgs, null, null, "O_TITLE COLLATE NOCASE DESC ", null);
                            break;
                        case 1:
                            cursor = db.query(false, "clf_list", null, "C_ID = ? and I_STATUS = 1", selectionArgs, null, null, "STATE ASC, O_TITLE COLLATE NOCASE DESC ", null);
                            break;
                        case 2:
                            cursor = db.query(false, "clf_list", null, "C_ID = ? and I_STATUS = 1", selectionArgs, null, null, "STATE DESC, O_TITLE COLLATE NOCASE DESC ", null);
                            break;
                        default:
                            cursor = db.query(false, "clf_list", null, "C_ID = ? and I_STATUS = 1", selectionArgs, null, null, "O_TITLE COLLATE NOCASE DESC ", null);
                            break;
                    }
                    break;
                default:
                    switch (checkedBehavior) {
                        case 0:
                            // Example: sort 2 with behavior 0 lists only unchecked items in manual
                            // order.
                            cursor = db.query(false, "clf_list", null, "C_ID = ? and STATE = 0 and I_STATUS = 1", selectionArgs, null, null, "I_ORDER ASC ", null);
                            break;
                        case 1:
                            // With the seeded sort 2 and behavior 1, items run unchecked first,
                            // then by I_ORDER.
                            cursor = db.query(false, "clf_list", null, "C_ID = ? and I_STATUS = 1", selectionArgs, null, null, "STATE ASC, I_ORDER ASC ", null);
                            break;
                        case 2:
                            cursor = db.query(false, "clf_list", null, "C_ID = ? and I_STATUS = 1", selectionArgs, null, null, "STATE DESC, I_ORDER ASC ", null);
                            break;
                        default:
                            cursor = db.query(false, "clf_list", null, "C_ID = ? and I_STATUS = 1", selectionArgs, null, null, "I_ORDER ASC ", null);
                            break;
                    }
                    break;
            }
        } catch (Exception e) {
            Log.e("uc_item_query", "Unable to query for all active items", e);
            // Closes a cursor built before the failure and returns null.
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
                cursor = null;
            }
        }
        return cursor;
    }

    /**
     * Looks up by local row id. A null id produces _id = null, which matches nothing, so the
     * result is null.
     */
    public MyList getMyList(Long id) {
        Cursor c = null;
        MyList myList = null;
        try {
            // The id is written into the clause; Long.toString gives plain digits.
            c = db.query(false, "clf_my_lists", null, "_id = " + id, null, null, null, null, null);
            // Returns null unless exactly one row matched; finally still closes the cursor.
            if ((c != null && c.getCount() > 1) || c == null || c.getCount() < 1) {
                return null;
            }
            if (c.getCount() > 0) {
                c.moveToFirst();
            }
            // Maps every column, including the sync counters.
            myList = extractMyListFromCursor(c);
        } catch (Exception e) {
            Log.e("uc_mylists_query", "Unable to query for mylist id " + id, e);
        } finally {
            if (c!=null && !c.isClosed()) {
                c.close();
            }
        }
        return myList;
    }

    /**
     * Looks up by list guid regardless of status or permit, so deleted and hidden lists are found
     * too.
     */
    public MyList getMyList(String myListsLinkId) {
        Cursor c = null;
        MyList myList = null;
        try {
            c = db.query(false, "clf_my_lists", null, "ML_ID = ?", new String[] { String.valueOf(myListsLinkId) }, null, null, null, null);
            // A guid shared by two rows is treated as not found.
            if ((c != null && c.getCount() > 1) || c == null || c.getCount() < 1) {
                return null;
            }
            if (c.getCount() > 0) {
                c.moveToFirst();
            }
            myList = extractMyListFromCursor(c);
        } catch (Exception e) {
            Log.e("uc_mylists_query", "Unable to query for mylist link id " + myListsLinkId, e);
        } finally {
            if (c!=null && !c.isClosed()) {
                c.close();
            }
        }
        return myList;
    }

    /**
     * Looks up a category by guid regardless of status, so deleted categories are returned too.
     */
    public Category getCategory(String categoryListLinkId) {
        Cursor c = null;
        Category category = null;
        try {
            // String.valueOf turns null into the text null, which matches no guid.
            c = db.query(false, "clf_category", null, "C_ID = ?", new String[] { String.valueOf(categoryListLinkId) }, null, null, null, null);
            if ((c != null && c.getCount() > 1) || c == null || c.getCount() < 1) {
                return null;
            }
            if (c.getCount() > 0) {
                c.moveToFirst();
            }
            category = extractCategoryFromCursor(c);
        } catch (Exception e) {
            Log.e("uc_cat_query", "Unable to query for categoryListLinkId " + categoryListLinkId, e);
        } finally {
            if (c!=null && !c.isClosed()) {
                c.close();
            }
        }
        return category;
    }

    /**
     * Looks up a category by local row id, the id the screens and the clipboard hold.
     */
    public Category getCategory(Long id) {
        Cursor c = null;
        Category category = null;
        try {
            c = db.query(false, "clf_category", null, "_id = " + id, null, null, null, null, null);
            if ((c != null && c.getCount() > 1) || c == null || c.getCount() < 1) {
                return null;
            }
            if (c.getCount() > 0) {
                c.moveToFirst();
            }
            category = extractCategoryFromCursor(c);
        } catch (Exception e) {
            Log.e("uc_cat_query", "Unable to query for categoryid " + id, e);
        } finally {
            if (c!=null && !c.isClosed()) {
                c.close();
            }
        }
        return category;
    }

    /**
     * Returns the share row for one email and list regardless of status, so addNewUserList can
     * revive a removed share instead of inserting a second one.
     */
    public UserList getUserList(String emailId, String myListsLinkId) {
        Cursor c = null;
        UserList userList = null;
        try {
            c = db.query(false, "clf_user_list", null, "UL_EMAIL_ID = ? and ML_ID = ?", new String[] { String.valueOf(emailId), String.valueOf(myListsLinkId) }, null, null, null, null);
            // Two rows for the same email and list count as none.
            if ((c != null && c.getCount() > 1) || c == null || c.getCount() < 1) {
                return null;
            }
            if (c.getCount() > 0) {
                c.moveToFirst();
            }
            userList = extractUserListFromCursor(c);
        } catch (Exception e) {
            Log.e("uc_ulist_query", "Unable to query for userlist for email id =" + emailId, e);
        } finally {
            if (c!=null && !c.isClosed()) {
                c.close();
            }
        }
        return userList;
    }

    /**
     * Active, permitted lists in the current list sort. The result is empty, never null.
     */
    public List<MyList> getAllLists() {
        Cursor c = null;
        List<MyList> allLists = new ArrayList<MyList>();
        try {
            // The helper closes its own cursor only on failure; this method closes it in finally.
            c = getAllListsCursorInSortedOrder();
            if (c == null || c.getCount() < 1) {
                return allLists;
            }
            if (c.getCount() > 0) {
                // Iterates until moveToNext reports no further row.
                for (boolean isNext = c.moveToFirst(); isNext; isNext = c.moveToNext()) {
                    MyList myList = extractMyListFromCursor(c);
                    allLists.add(myList);
                }
            }
        } catch (Exception e) {
            Log.e("uc_mylists_query", "Unable to query for all lists ", e);
        } finally {
            if (c!=null && !c.isClosed()) {
                c.close();
            }
        }
        return allLists;
    }

    /**
     * Every list, deleted or hidden ones included, for building the sync payload.
     */
    public List<MyList> getAllListsForSync() {
        Cursor c = null;
        List<MyList> allLists = new ArrayList<MyList>();
        try {
            c = getAllListsCursorForSync();
            if (c == null || c.getCount() < 1) {
                return allLists;
            }
            if (c.getCount() > 0) {
                for (boolean isNext = c.moveToFirst(); isNext; isNext = c.moveToNext()) {
                    MyList myList = extractMyListFromCursor(c);
                    allLists.add(myList);
                }
            }
        } catch (Exception e) {
            Log.e("uc_mylists_query", "Unable to query for all lists ", e);
        } finally {
            if (c!=null && !c.isClosed()) {
                c.close();
            }
        }
        return allLists;
    }

    /**
     * Categories changed after the mark, as full Category objects for getSyncableCategoryUpdates.
     */
    public List<Category> getAllCategoriesForSync(long sinceDelta, String myListsLinkId) {
        Cursor c = null;
        List<Category> allCategories = new ArrayList<Category>();
        try {
            c = getAllCategoriesCursorForSync(sinceDelta, myListsLinkId);
            if (c == null || c.getCount() < 1) {
                return allCategories;
            }
            if (c.getCount() > 0) {
                for (boolean isNext = c.moveToFirst(); isNext; isNext = c.moveToNext()) {
                    Category category = extractCategoryFromCursor(c);
                    allCategories.add(category);
                }
            }
        } catch (Exception e) {
            Log.e("uc_cat_query", "Unable to query for all categories ", e);
        } finally {
            if (c!=null && !c.isClosed()) {
                c.close();
            }
        }
        return allCategories;
    }

    /**
     * Items changed after the mark, as full ItemList objects for getSyncableItemUpdates.
     */
    public List<ItemList> getAllItemsForSync(long sinceDelta, String myListsLinkId) {
        Cursor c = null;
        List<ItemList> allItems = new ArrayList<ItemList>();
        try {
            c = getAllItemsCursorForSync(sinceDelta, myListsLinkId);
            if (c == null || c.getCount() < 1) {
                return allItems;
            }
            if (c.getCount() > 0) {
                for (boolean isNext = c.moveToFirst(); isNext; isNext = c.moveToNext()) {
                    ItemList itemList = extractListItemFromCursor(c);
                    allItems.add(itemList);
                }
            }
        } catch (Exception e) {
            Log.e("uc_item_query", "Unable to query for all items ", e);
        } finally {
            if (c!=null && !c.isClosed()) {
                c.close();
            }
        }
        return allItems;
    }

    /**
     * True when more than one undeleted share row exists for the list; a single row does not count
     * as shared.
     */
    public boolean isListShared(String myListsLinkId) {
        boolean shared = false;
        List<UserList> allSharedUserLists = getAllUnDeletedUserListsForSync(myListsLinkId);
        // An empty list from a failed query counts as not shared.
        if (allSharedUserLists != null && allSharedUserLists.size()>1) {
            shared = true;
        }
        return shared;
    }

    /**
     * Active share rows of a list, used only to count users here.
     */
    public List<UserList> getAllUnDeletedUserListsForSync(String myListsLinkId) {
        Cursor c = null;
        List<UserList> allUserLists = new ArrayList<UserList>();
        try {
            c = getAllUndeletedUserListsCursorForSync(myListsLinkId);
            if (c == null || c.getCount() < 1) {
                return allUserLists;
            }
            if (c.getCount() > 0) {
                for (boolean isNext = c.moveToFirst(); isNext; isNext = c.moveToNext()) {
                    UserList userList = extractUserListFromCursor(c);
                    allUserLists.add(userList);
                }
            }
        } catch (Exception e) {
            Log.e("uc_ulist_query", "Unable to query for all user lists ", e);
        } finally {
            if (c!=null && !c.isClosed()) {
                c.close();
            }
        }
        return allUserLists;
    }

    /**
     * Share rows changed after the mark, removed ones included.
     */
    public List<UserList> getAllUserListsForSync(long sinceDelta, String myListsLinkId) {
        Cursor c = null;
        List<UserList> allUserLists = new ArrayList<UserList>();
        try {
            c = getAllUserListsCursorForSync(sinceDelta, myListsLinkId);
            if (c == null || c.getCount() < 1) {
                return allUserLists;
            }
            if (c.getCount() > 0) {
                for (boolean isNext = c.moveToFirst(); isNext; isNext = c.moveToNext()) {
                    UserList userList = extractUserListFromCursor(c);
                    allUserLists.add(userList);
                }
            }
        } catch (Exception e) {
            Log.e("uc_ulist_query", "Unable to query for all user lists ", e);
        } finally {
            if (c!=null && !c.isClosed()) {
                c.close();
            }
        }
        return allUserLists;
    }

    /**
     * Maps a list row, including its four sync counters: the current latest client delta, the
     * delta sent, the delta synced and the server delta.
     */
    public static MyList extractMyListFromCursor(Cursor c) {
        MyList myList = new MyList();
        myList.setId(c.getLong(c.getColumnIndex("_id")));
        myList.setMyListsLinkId(c.getString(c.getColumnIndex("ML_ID")));
        myList.setOrder(c.getInt(c.getColumnIndex("ML_ORDER")));
        myList.setMaxDelta(c.getLong(c.getColumnIndex("ML_MAX_DELTA")));
        myList.setTitle(c.getString(c.getColumnIndex("O_TITLE")));
        myList.setTitleDelta(c.getLong(c.getColumnIndex("O_TITLE_DELTA")));
        myList.setTitleLmd(c.getLong(c.getColumnIndex("O_TITLE_LMD")));
        myList.setStatus(c.getInt(c.getColumnIndex("O_STATUS")));
        myList.setStatusDelta(c.getLong(c.getColumnIndex("O_STATUS_DELTA")));
        myList.setStatusLmd(c.getLong(c.getColumnIndex("O_STATUS_LMD")));
        // The per-list counter that every edit reads, adds one to and writes back.
        myList.setCurrentLatestClientDelta(c.getLong(c.getColumnIndex("ML_CURR_LATEST_CLIENT_DELTA")));
        myList.setClientDeltaSentToServer(c.getLong(c.getColumnIndex("ML_CLIENT_DELTA_SENT_SERVER")));
        // The mark below which fields are treated as already on the server.
        myList.setClientDeltaSyncedWithServer(c.getLong(c.getColumnIndex("ML_CLIENT_DELTA_SYNC_SERVER")));
        myList.setServerDeltaAlreadySyncedWithClient(c.getLong(c.getColumnIndex("ML_SERVER_DELTA")));
        return myList;
    }

    /**
     * Maps a share row. UL_O_STATUS 1 is what amIListOwner treats as owner, and UL_STATUS 1 as an
     * active share.
     */
    public static UserList extractUserListFromCursor(Cursor c){
        UserList userList = new UserList();
        userList.setId(c.getLong(c.getColumnIndex("_id")));
        userList.setEmailId(c.getString(c.getColumnIndex("UL_EMAIL_ID")));
        userList.setMyListsLinkId(c.getString(c.getColumnIndex("ML_ID")));
        userList.setMaxDelta(c.getLong(c.getColumnIndex("UL_MAX_DELTA")));
        userList.setOrder(c.getInt(c.getColumnIndex("UL_ORDER")));
        userList.setOrderDelta(c.getLong(c.getColumnIndex("UL_ORDER_DELTA")));
        userList.setOrderLmd(c.getLong(c.getColumnIndex("UL_ORDER_LMD")));
        userList.setOwnerStatus(c.getInt(c.getColumnIndex("UL_O_STATUS")));
        userList.setOwnerStatusDelta(c.getLong(c.getColumnIndex("UL_O_STATUS_DELTA")));
        userList.setOwnerStatusLmd(c.getLong(c.getColumnIndex("UL_O_STATUS_LMD")));
        userList.setStatus(c.getInt(c.getColumnIndex("UL_STATUS")));
        userList.setStatusDelta(c.getLong(c.getColumnIndex("UL_STATUS_DELTA")));
        userList.setStatusLmd(c.getLong(c.getColumnIndex("UL_STATUS_LMD")));
        // UL_APP_ID is stored and synced like the other fields.
        userList.setAppId(c.getInt(c.getColumnIndex("UL_APP_ID")));
        userList.setAppIdDelta(c.getLong(c.getColumnIndex("UL_APP_ID_DELTA")));
        userList.setAppIdLmd(c.getLong(c.getColumnIndex("UL_APP_ID_LMD")));
        return userList;
    }

    /**
     * Looks up an item by local row id, the id returned by insert.
     */
    public ItemList getItem(Long id) {
        Cursor c = null;
        ItemList listItem = null;
        try {
            // A null id produces _id = null and therefore null.
            c = db.query(false, "clf_list", null, "_id = " + id, null, null, null, null, null);
            if ((c != null && c.getCount() > 1) || c == null || c.getCount() < 1) {
                return null;
            }
            if (c.getCount() > 0) {
                c.moveToFirst();
            }
            listItem = extractListItemFromCursor(c);
        } catch (Exception e) {
            Log.e("uc_item_query", "Unable to query for itemid " + id, e);
        } finally {
            if (c!=null && !c.isClosed()) {
                c.close();
            }
        }
        return listItem;
    }

    /**
     * Looks up an item by its guid I_ID, which is the key the server sends.
     */
    public ItemList getItem(String itemGuid) {
        Cursor c = null;
        ItemList listItem = null;
        try {
            // Returns deleted items too, so a server update can revive or change them.
            c = db.query(false, "clf_list", null, "I_ID = ?", new String[] { String.valueOf(itemGuid) }, null, null, null, null);
            if ((c != null && c.getCount() > 1) || c == null || c.getCount() < 1) {
                return null;
            }
            if (c.getCount() > 0) {
                c.moveToFirst();
            }
            listItem = extractListItemFromCursor(c);
        } catch (Exception e) {
            Log.e("uc_item_query", "Unable to query for itemid " + itemGuid, e);
        } finally {
            if (c!=null && !c.isClosed()) {
                c.close();
            }
        }
        return listItem;
    }

    /**
     * ML_ORDER on the list row carries no delta. The synced order is the current user's UL_ORDER
     * on the share row, stamped with delta and time. Returns the sum of both updates, 0 to 2.
     */
    private int editMyListsOrderWithoutTransaction(String myListsLinkId, int newOrder, long delta) {
        int totalRowsAffected = 0;
        ContentValues values = new ContentValues();
        values.put("ML_ORDER", newOrder);
        // Orders are per device in ML_ORDER, with no delta, so this change alone is never sent.
        totalRowsAffected += db.update("clf_my_lists", values, "ML_ID = ?", new String[] { String.valueOf(myListsLinkId) });

        // The share row is found by the current username, so a list without one updates only
        // ML_ORDER.
        String username = getUsername();
        long currentTime = GeneralUtility.getCurrentTime();
        ContentValues userListValues = new ContentValues();
        // Raising UL_MAX_DELTA makes the share row part of the next sync.
        userListValues.put("UL_MAX_DELTA", delta);
        userListValues.put("UL_ORDER", newOrder);
        userListValues.put("UL_ORDER_DELTA", delta);
        userListValues.put("UL_ORDER_LMD", currentTime);
        totalRowsAffected += db.update("clf_user_list", userListValues, "ML_ID = ? and UL_EMAIL_ID = ?",
                new String[] { String.valueOf(myListsLinkId), String.valueOf(username) });

        return totalRowsAffected;
    }

    /**
     * Renames a category by row id with one new delta for the title and the max delta. The counter
     * moves only when a row changed.
     */
    public void editCategory(Long id, String categoryTitle) {
        int totalRowsAffected = 0;
        db.beginTransaction();
        try {
            // An unknown id makes the next line throw, and the exception is logged and rolled
            // back.
            Category category = getCategory(id);
            String myListsLinkId = category.getMyListsLinkId();
            // Example: a counter at 9 stamps the new title with 10 and stores 10 back.
            long newCurrentLatestClientDelta = getCurrentLatestClientDelta(myListsLinkId) + 1;
            long currentTime = GeneralUtility.getCurrentTime();
            ContentValues values = new ContentValues();
            values.put("O_TITLE", categoryTitle);
            values.put("O_TITLE_DELTA", newCurrentLatestClientDelta);
            values.put("O_TITLE_LMD", currentTime);
            values.put("C_MAX_DELTA", newCurrentLatestClientDelta);
            // The id is written into the clause; deleted categories can be renamed too, since
            // there is no status guard.
            totalRowsAffected = db.update("clf_category", values, "_id = " + id, null);

            if (totalRowsAffected>0) {
                updateCurrentLatestClientDeltaWithoutTransaction(myListsLinkId, newCurrentLatestClientDelta);
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e("uc_cat_update", "Unable to update category with id =" + id, e);
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Writes a category's order with its delta, time and max delta, in the caller's transaction;
     * the caller records the delta in the list counter.
     */
    private int editCategoryOrderWithoutTransaction(Long id, int newOrder, long delta) {
        long currentTime = GeneralUtility.getCurrentTime();
        ContentValues values = new ContentValues();
        values.put("C_ORDER", newOrder);
        values.put("C_ORDER_DELTA", delta);
        values.put("C_ORDER_LMD", currentTime);
        values.put("C_MAX_DELTA", delta);
        return db.update("clf_category", values, "_id = " + id, null);
    }

	/**
	 * Overwrites title, notes, quantity, amount and unit together, stamping each with the same
	 * delta and time even when unchanged, so all five fields are sent after any edit.
	 */
	public void editItem(Long id, String itemTitle, String notes, float quantity, float measurementAmount, String measurementUnit) {
		db.beginTransaction();
		try {
			// An unknown id makes the next line throw, and the exception is logged and rolled
			// back.
			ItemList item = getItem(id);
			String myListsLinkId = item.getMyListsLinkId();
			long newCurrentLatestClientDelta = getCurrentLatestClientDelta(myListsLinkId) + 1;
			long currentTime = GeneralUtility.getCurrentTime();
			ContentValues values = new ContentValues();
			values.put("O_TITLE", itemTitle);
			values.put("O_TITLE_DELTA", newCurrentLatestClientDelta);
			values.put("O_TITLE_LMD", currentTime);
			values.put("I_NOTES", notes);
			values.put("I_NOTES_DELTA", newCurrentLatestClientDelta);
			values.put("I_NOTES_LMD", currentTime);
			values.put("I_QTY", quantity);
			values.put("I_QTY_DELTA", newCurrentLatestClientDelta);
			values.put("I_QTY_LMD", currentTime);
			values.put("I_MSR_A", measurementAmount);
			values.put("I_MSR_A_DELTA", newCurrentLatestClientDelta);
			values.put("I_MSR_A_LMD", currentTime);
			values.put("I_MSR_U", measurementUnit);
			values.put("I_MSR_U_DELTA", newCurrentLatestClientDelta);
			values.put("I_MSR_U_LMD", currentTime);
			// The max delta is what the sync query filters on.
			values.put("I_MAX_DELTA", newCurrentLatestClientDelta);
			int totalRowsAffected = db.update("clf_list", values, "_id = " + id, null);
			// Recorded only when a row changed.
			if (totalRowsAffected > 0) {
				updateCurrentLatestClientDeltaWithoutTransaction(myListsLinkId, newCurrentLatestClientDelta);
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			Log.e("uc_item_update", "Unable to update item with id =" + id, e);
		} finally {
			db.endTransaction();
		}
	}

	
	/**
	 * Writes an item's order with its delta, time and max delta, in the caller's transaction; the
	 * callers advance the counter.
	 */
	private int editItemOrderWithoutTransaction(Long id, int newOrder, long delta) {
		long currentTime = GeneralUtility.getCurrentTime();
		ContentValues values = new ContentValues();
		values.put("I_ORDER", newOrder);
		values.put("I_ORDER_DELTA", delta);
		values.put("I_ORDER_LMD", currentTime);
		values.put("I_MAX_DELTA", delta);
		return db.update("clf_list", values, "_id = " + id, null);
	}
	
	/**
	 * Highest C_ORDER in the list, deleted categories included, or 0 when there are none. New
	 * categories go one above it, so 4 gives 5.
	 */
	private int getMaxCategoryOrder(String myListsLinkId) {
		int maxOrder = 0;
		Cursor c = null;
		try {
			// Limit 1 with a descending sort reads only the top row.
			c = db.query(false, "clf_category", null, "ML_ID = ?", new String[] { String.valueOf(myListsLinkId) },
					null, null, "C_ORDER DESC ", "1");
			if (c == null || c.getCount() < 1)
				return maxOrder;
			if (c.getCount() > 0) {
				c.moveToFirst();
			}
			maxOrder = c.getInt(c.getColumnIndex("C_ORDER"));
		} catch (Exception ex) {
			// A failure is treated as an empty list, so the new category would get order 1.
			maxOrder = 0;
			Log.e("uc_cat_query",
					"Unable to query for maximum category order ", ex);
		} finally {
			if (c != null && !c.isClosed())
				c.close();
		}
		return maxOrder;
	}

	/**
	 * Reads the per-list counter. An unknown list or a failure gives 0, so the next delta would be
	 * 1.
	 */
	private long getCurrentLatestClientDelta(String myListsLinkId) {
		long currentLatestClientDelta = 0;
		Cursor c = null;
		try {
			// Matches by guid regardless of status, so deleted lists keep counting.
			c = db.query(false, "clf_my_lists", null, "ML_ID = ?", new String[] { String.valueOf(myListsLinkId) }, null, null, null, null);
			if (c == null || c.getCount() < 1)
				return currentLatestClientDelta;
			if (c.getCount() > 0) {
				c.moveToFirst();
			}
			// Every caller adds one to this value and later writes the sum back.
			currentLatestClientDelta = c.getLong(c.getColumnIndex("ML_CURR_LATEST_CLIENT_DELTA"));
		} catch (Exception ex) {
			currentLatestClientDelta = 0;
			Log.e("uc_mylists_query",
					"Unable to query for current latest client delta ", ex);
		} finally {
			if (c != null && !c.isClosed())
				c.close();
		}
		return currentLatestClientDelta;
	}
	
	/**
	 * Reads setting u through the helper's method, so this and the helper share one query.
	 */
	public String getUsername() {
		return dbOpenHelper.getUsername(db);
	}

	/**
	 * Returns setting p as stored text, or null when it is missing, duplicated or unreadable.
	 */
	public String getCloudPassword() {
		String cloudPassword = null;
		Cursor c = null;
		try {
			c = db.query(false, "clf_settings", null, "SE_KEY = 'p'", null, null, null, null, null);
			if (c == null || c.getCount() > 1 || c.getCount() < 1)
				return cloudPassword;
			if (c.getCount() > 0) {
				c.moveToFirst();
			}
			cloudPassword = c.getString(c.getColumnIndex("SE_VALUE"));
		} catch (Exception ex) {
			Log.e("uc_settings_query", "Unable to query for cloud password ",
					ex);
		} finally {
			if (c != null && !c.isClosed())
				c.close();
		}
		return cloudPassword;
	}
	
	/**
	 * Builds the JSON for an upload: one ListDto per list, filled only with fields stamped after
	 * the list's synced mark. Side effects: unchanged lists get their synced mark moved up, and
	 * changed lists get their sent mark recorded.
	 */
	public String getSyncableContent() {
		SyncDto syncDto = new SyncDto();
		List<ListDto> myListDtos = new ArrayList<ListDto>();
		syncDto.setMyLists(myListDtos);
		// Every list, deleted and hidden ones included, so their status changes can go out.
		List<MyList> allLists = getAllListsForSync();
		for (MyList myList : allLists) {
			ListDto listDto = new ListDto();
			myListDtos.add(listDto);
			listDto.setListGuid(myList.getMyListsLinkId());
			// Tells the server which of its own changes this device already holds.
			listDto.setClientsServerDeltaBeforeSync("" + myList.getServerDeltaAlreadySyncedWithClient());			
			long sinceDelta;
			boolean isChangesAvailable = false;
			// Only lists with local changes after the acknowledged mark are examined. Example:
			// current latest 9 and synced 6 give sinceDelta 6, so fields stamped 7 to 9 go out.
			if (myList.getCurrentLatestClientDelta() > myList.getClientDeltaSyncedWithServer()) {
				sinceDelta = myList.getClientDeltaSyncedWithServer();
				// ML_MAX_DELTA is tested first, so unchanged list rows skip the per-field tests.
				if (myList.getMaxDelta() > sinceDelta) {
					// Title and its LMD travel together, so the server can compare times.
					if (myList.getTitleDelta() > sinceDelta) {
						isChangesAvailable = true;
						listDto.setTitle(myList.getTitle());
						listDto.setTitleLmd("" + myList.getTitleLmd());
					}
					// Status changes carry deletions of the whole list.
					if (myList.getStatusDelta() > sinceDelta) {
						isChangesAvailable = true;
						listDto.setStatus("" + myList.getStatus());
						listDto.setStatusLmd("" + myList.getStatusLmd());
					}
				}
				
				// Categories with any field past the mark; each DTO holds only the changed fields.
				List<CategoryDto> syncableCategoryDtos = getSyncableCategoryUpdates(sinceDelta, myList.getMyListsLinkId());
				if (syncableCategoryDtos != null && syncableCategoryDtos.size() > 0) {
					isChangesAvailable = true;
					listDto.setCategories(syncableCategoryDtos);
				}
				// Items past the mark, with the same per-field filtering.
				List<ItemDto> syncableItemDtos = getSyncableItemUpdates(sinceDelta, myList.getMyListsLinkId());
				if (syncableItemDtos != null && syncableItemDtos.size() > 0) {
					isChangesAvailable = true;
					listDto.setItems(syncableItemDtos);
				}
				// Share rows past the mark, removed shares included.
				List<UserListDto> syncableUserListDtos = getSyncableUserListUpdates(sinceDelta, myList.getMyListsLinkId());
				if (syncableUserListDtos != null && syncableUserListDtos.size() > 0) {
					isChangesAvailable = true;
					listDto.setUserLists(syncableUserListDtos);
				}
			}
			// With nothing to send, the synced mark jumps to the current counter, say 9, so the
			// list is skipped next time until it changes.
			if (!isChangesAvailable) {
				updateClientDeltaSyncedWithServer(myList.getMyListsLinkId(), myList.getCurrentLatestClientDelta());
			}
			//The following should be set, only if there are any changes for "myList", to be synced with server
			else {
				// Sent to the server and also stored locally as ML_CLIENT_DELTA_SENT_SERVER.
				listDto.setClientsClientDeltaSentToServer("" + myList.getCurrentLatestClientDelta());
				updateClientDeltaSentToServer(myList.getMyListsLinkId(), myList.getCurrentLatestClientDelta());
				
			}
		}
		
		// Lists with no changes stay in the payload with only their guid and server delta.
		return syncDto.toJson();
	}

	/**
	 * Each returned category carries its guid. Other fields are set only when their own delta is
	 * past sinceDelta, so unchanged fields stay unset in the DTO.
	 */
	private List<CategoryDto> getSyncableCategoryUpdates(long sinceDelta, String listGuid) {
		List<CategoryDto> categoryDtos = new ArrayList<CategoryDto>();
		List<Category> allDbCategories = getAllCategoriesForSync(sinceDelta, listGuid);
		for (Category dbCategory : allDbCategories) {
			CategoryDto categoryDto = new CategoryDto();
			categoryDto.setCategoryGuid(dbCategory.getCategoryLinkId());
			// Only the LMD of the list link is sent; the enclosing ListDto carries the list guid.
			if (dbCategory.getMyListsLinkIdDelta() > sinceDelta) {
				categoryDto.setListGuidLmd("" + dbCategory.getMyListsLinkIdLmd());
			}
			if (dbCategory.getTitleDelta() > sinceDelta) {
				categoryDto.setTitle(dbCategory.getTitle());
				categoryDto.setTitleLmd("" + dbCategory.getTitleLmd());
			}
			// Order and its LMD go together, so the server can pick the later one.
			if (dbCategory.getOrderDelta() > sinceDelta) {
				categoryDto.setSortOrder("" + dbCategory.getOrder());
				categoryDto.setSortOrderLmd("" + dbCategory.getOrderLmd());
			}
			if (dbCategory.getStatusDelta() > sinceDelta) {
				categoryDto.setStatus("" + dbCategory.getStatus());
				categoryDto.setStatusLmd("" + dbCategory.getStatusLmd());
			}
			// A category is added even if none of its field deltas passed the mark, because
			// C_MAX_DELTA already did.
			categoryDtos.add(categoryDto);
		}
		return categoryDtos;
	}
	
	/**
	 * Same per-field rule for items: the guid always, every other field only when its delta passed
	 * the mark.
	 */
	private List<ItemDto> getSyncableItemUpdates(long sinceDelta, String listGuid) {
		List<ItemDto> itemDtos = new ArrayList<ItemDto>();
		List<ItemList> allDbItems = getAllItemsForSync(sinceDelta, listGuid);
		for (ItemList dbItem : allDbItems) {
			ItemDto itemDto = new ItemDto();
			itemDto.setItemGuid(dbItem.getItemId());
			// The category guid is sent only when the item moved to another category after the
			// mark.
			if (dbItem.getCategoryLinkIdDelta() > sinceDelta) {
				itemDto.setCategoryGuid(dbItem.getCategoryLinkId());
				itemDto.setCategoryGuidLmd("" + dbItem.getCategoryLinkIdLmd());
			}
			if (dbItem.getMyListsLinkIdDelta() > sinceDelta) {
				itemDto.setListGuidLmd("" + dbItem.getMyListsLinkIdLmd());
			}
			if (dbItem.getTitleDelta() > sinceDelta) {
				itemDto.setTitle(dbItem.getTitle());
				itemDto.setTitleLmd("" + dbItem.getTitleLmd());
			}
			if (dbItem.getOrderDelta() > sinceDelta) {
				itemDto.setSortOrder("" + dbItem.getOrder());
				itemDto.setSortOrderLmd("" + dbItem.getOrderLmd());
			}
			if (dbItem.getNotesDelta() > sinceDelta) {
				itemDto.setNotes(dbItem.getNotes());
				itemDto.setNotesLmd("" + dbItem.getNotesLmd());
			}
			// STATE is the checked flag, separate from I_STATUS further down.
			if (dbItem.getStateDelta() > sinceDelta) {
				itemDto.setState("" + dbItem.getState());
				itemDto.setStateLmd("" + dbItem.getStateLmd());
			}
			if (dbItem.getQuantityDelta() > sinceDelta) {
				itemDto.setQuantity("" + dbItem.getQuantity());
				itemDto.setQuantityLmd("" + dbItem.getQuantityLmd());
			}
			if (dbItem.getMeasurementAmountDelta() > sinceDelta) {
				itemDto.setMeasurementAmount("" + dbItem.getMeasurementAmount());
				itemDto.setMeasurementAmountLmd("" + dbItem.getMeasurementAmountLmd());
			}
			if (dbItem.getMeasurementUnitDelta() > sinceDelta) {
				itemDto.setMeasurementUnit(dbItem.getMeasurementUnit());
				itemDto.setMeasurementUnitLmd("" + dbItem.getMeasurementUnitLmd());
			}
			// A soft delete arrives here as status 2 with its time.
			if (dbItem.getStatusDelta() > sinceDelta) {
				itemDto.setStatus("" + dbItem.getStatus());
				itemDto.setStatusLmd("" + dbItem.getStatusLmd());
			}
			
			itemDtos.add(itemDto);
		}
		return itemDtos;
	}
	
	/**
	 * Share rows are keyed by email; order, owner status, status and app id are sent when each
	 * changed after the mark.
	 */
	private List<UserListDto> getSyncableUserListUpdates(long sinceDelta, String listGuid) {
		List<UserListDto> userListDtos = new ArrayList<UserListDto>();
		List<UserList> allUserLists = getAllUserListsForSync(sinceDelta, listGuid);
		for (UserList dbUserList : allUserLists) {
			UserListDto userListDto = new UserListDto();
			// The email identifies the share row on the server, so it is always sent.
			userListDto.setEmailId(dbUserList.getEmailId());
			if (dbUserList.getOrderDelta() > sinceDelta) {
				userListDto.setSortOrder("" + dbUserList.getOrder());
				userListDto.setSortOrderLmd("" + dbUserList.getOrderLmd());
			}
			if (dbUserList.getOwnerStatusDelta() > sinceDelta) {
				userListDto.setOwnerStatus("" + dbUserList.getOwnerStatus());
				userListDto.setOwnerStatusLmd("" + dbUserList.getOwnerStatusLmd());
			}
			if (dbUserList.getStatusDelta() > sinceDelta) {
				userListDto.setStatus("" + dbUserList.getStatus());
				userListDto.setStatusLmd("" + dbUserList.getStatusLmd());
			}
			if (dbUserList.getAppIdDelta() > sinceDelta) {
				userListDto.setAppId("" + dbUserList.getAppId());
				userListDto.setAppIdLmd("" + dbUserList.getAppIdLmd());
			}
			userListDtos.add(userListDto);
		}
		return userListDtos;
	}


	/**
	 * Parses the server reply and applies each list only when the global status is 55. The result
	 * folds in every list status other than 55, and 57 for any list whose apply throws. A failed
	 * list rolls back alone, while lists applied earlier stay committed.
	 */
	public int applyCloudSyncChanges(String jsonContent) {
		SyncDto syncDto = new SyncDto();
		syncDto.fromJson(jsonContent);
		// parseInt throws on a missing or non-numeric status, and that exception reaches the
		// caller.
		int syncGlobalStatus = Integer.parseInt(syncDto.getSyncStatus());
		if (syncGlobalStatus == 55) {
			List<ListDto> myListDtos = syncDto.getMyLists();
			if (myListDtos != null) {
				int currentSyncStatus;
				for (ListDto myListDto : myListDtos) {
					// The same parse per list; a bad value stops the loop and reaches the caller.
					currentSyncStatus = Integer.parseInt(myListDto.getSyncStatus());
					if (currentSyncStatus != 55) {
						// Example: global 55 and a list status 51 give 51; a later list with 52
						// then gives 52.
						syncGlobalStatus = getConsolidatedSyncStatus(syncGlobalStatus, currentSyncStatus);
					}
					try {
						// Each list is merged in its own transaction inside
						// updateServerSyncUpdates.
						updateServerSyncUpdates(myListDto);
					} catch (Exception ex) {
						//Combine the failure for this list with the overall status to be returned
						syncGlobalStatus = getConsolidatedSyncStatus(syncGlobalStatus, 57);
					}
				}
			}
		}
		// 55 means no list reported another status and every merge succeeded.
		return syncGlobalStatus;
	}

	// ------------------------------------------
	// Server Sync Steps
	// ------------------------------------------

	/*
     * This method can be called after a server has sent a list with updates
	 */
	private void updateServerSyncUpdates(ListDto serverListDto) throws Exception
	{
        // A null list is ignored.
        if (serverListDto == null)
            return;

        // clientDeltaSyncedWithServer is the delta stamped on every field taken from the server.
        // It equals the acknowledged mark, so those fields are not past the mark and
        // getSyncableContent does not send them back.
        long dbClientDeltaSyncedWithServer = 0;
        long clientDeltaSyncedWithServer = 0;
        long serverDeltaAfterSync = 0;
        long serverTableLmd = 0;
        long clientTableLmd = 0;

		// Set when a list field is taken, so ML_MAX_DELTA is raised only then.
		boolean shouldIUpdateMaxDelta = false;


        // Each list is merged in its own transaction; an exception rolls back this list only.
        db.beginTransaction();
        try {
            String myListsLinkId = serverListDto.getListGuid();
            // Looks up by guid regardless of status, so a list deleted here can still be updated.
            MyList dbMyList = getMyList(myListsLinkId);

            ContentValues myListOldValues;
            ContentValues myListNewValues;

            // *********************************************************************************
            // ML_ID
            // *********************************************************************************
            if (dbMyList != null) {
                // Starting point when the server sends no acknowledged mark.
                dbClientDeltaSyncedWithServer = dbMyList.getClientDeltaSyncedWithServer();

                myListOldValues = new ContentValues();

                // -----------------------------------------
                // Set ML_CLIENT_DELTA_SYNC_SERVER
                // -----------------------------------------
                clientDeltaSyncedWithServer = dbClientDeltaSyncedWithServer;

                // A mark from the server replaces the stored one and is written only when it
                // differs.
                if (GeneralUtility.isValid(serverListDto.getClientDeltaSyncedWithServer()))
                {
                    // Example: the server acknowledges 12 while the device stored 9, so 12 becomes
                    // the stored mark and the stamp for merged fields.
                    clientDeltaSyncedWithServer = Long.parseLong(serverListDto.getClientDeltaSyncedWithServer());
                    
                    if (dbMyList.getClientDeltaSyncedWithServer() != clientDeltaSyncedWithServer) 
                        myListOldValues.put("ML_CLIENT_DELTA_SYNC_SERVER", clientDeltaSyncedWithServer);
                }

                // -----------------------------------------
                // Set serverDeltaAfterSync
                // -----------------------------------------
                if (GeneralUtility.isValid(serverListDto.getServerDeltaAfterSync())) {
                    // Remembers the server's own delta, echoed back on the next upload.
                    serverDeltaAfterSync = Long.parseLong(serverListDto.getServerDeltaAfterSync());

                    if (dbMyList.getServerDeltaAlreadySyncedWithClient() != serverDeltaAfterSync)
                        myListOldValues.put("ML_SERVER_DELTA", serverDeltaAfterSync);
                }

                // Last writer wins per field: the server title is taken only when its LMD is
                // strictly later. Equal times keep the local value, so local 1000 against server
                // 1200 takes the server title.
                if (GeneralUtility.isValid(serverListDto.getTitleLmd())) 
                {
                    serverTableLmd = Long.parseLong(serverListDto.getTitleLmd());
                    clientTableLmd = dbMyList.getTitleLmd();

                    if (clientTableLmd < serverTableLmd) {
                        shouldIUpdateMaxDelta = true;

                        myListOldValues.put("O_TITLE", serverListDto.getTitle());
                        // Stamped with the acknowledged mark, not a new delta, so the counter
                        // stays put.
                        myListOldValues.put("O_TITLE_DELTA", clientDeltaSyncedWithServer);
                        // Storing the server's time keeps later comparisons for this field
                        // consistent.
                        myListOldValues.put("O_TITLE_LMD", serverTableLmd);
                    }
                }

                // -----------------------------------------
                // Set Status
                // -----------------------------------------
                if (GeneralUtility.isValid(serverListDto.getStatusLmd())) {
                    serverTableLmd = Long.parseLong(serverListDto.getStatusLmd());
                    clientTableLmd = dbMyList.getStatusLmd();

                    if (clientTableLmd < serverTableLmd) {
                        shouldIUpdateMaxDelta = true;


                        // A status of 2 from the server soft-deletes the list locally.
                        myListOldValues.put("O_STATUS", Integer.parseInt(serverListDto.getStatus()));
                        myListOldValues.put("O_STATUS_DELTA", clientDeltaSyncedWithServer);
                        myListOldValues.put("O_STATUS_LMD", serverTableLmd);
                    }
                }


                // -----------------------------------------
                // Finally set ML_MAX_DELTA if required
                // -----------------------------------------
                if (shouldIUpdateMaxDelta && dbMyList.getMaxDelta() < clientDeltaSyncedWithServer)
                    myListOldValues.put("ML_MAX_DELTA", clientDeltaSyncedWithServer);

                // No update is issued when nothing differs.
                if (myListOldValues.size() > 0) 
                {
                    // ML_CLIENT_DELTA_SYNC_SERVER and ML_SERVER_DELTA go in the same update as the
                    // field values.
                    db.update("clf_my_lists", myListOldValues, "ML_ID = ?", new String[] { String.valueOf(myListsLinkId) });
                }
            } 
            else
            {
                // *********************************************************************************
                // New List Not In Database! Store Everything
                // *********************************************************************************
                clientDeltaSyncedWithServer = 1;

                myListNewValues = new ContentValues();
                
                myListNewValues.put("ML_ID", myListsLinkId);
                myListNewValues.put("ML_CURR_LATEST_CLIENT_DELTA", clientDeltaSyncedWithServer);
                myListNewValues.put("ML_CLIENT_DELTA_SENT_SERVER", clientDeltaSyncedWithServer);
                myListNewValues.put("ML_CLIENT_DELTA_SYNC_SERVER", clientDeltaSyncedWithServer);
                
                // The server delta is kept when present; otherwise the column stays empty.
                if (GeneralUtility.isValid(serverListDto.getServerDeltaAfterSync()))
                	myListNewValues.put("ML_SERVER_DELTA", Long.parseLong(serverListDto.getServerDeltaAfterSync()));
                
                // Max delta 1 matches the stamp on every field inserted here.
                myListNewValues.put("ML_MAX_DELTA", clientDeltaSyncedWithServer);

                if (GeneralUtility.isValid(serverListDto.getTitleLmd())) {
                	myListNewValues.put("O_TITLE", serverListDto.getTitle());
                	myListNewValues.put("O_TITLE_DELTA", clientDeltaSyncedWithServer);
                	myListNewValues.put("O_TITLE_LMD", Long.parseLong(serverListDto.getTitleLmd()));
                }

                if (GeneralUtility.isValid(serverListDto.getStatusLmd())) {
                	myListNewValues.put("O_STATUS", Integer.parseInt(serverListDto.getStatus()));
                	myListNewValues.put("O_STATUS_DELTA", clientDeltaSyncedWithServer);
                	myListNewValues.put("O_STATUS_LMD", Long.parseLong(serverListDto.getStatusLmd()));
                }
                
                // New lists land at order 1 and visible. A share row for this account later in the
                // same DTO may overwrite ML_ORDER and ML_PERMIT.
                myListNewValues.put("ML_ORDER", 1);
                myListNewValues.put("ML_PERMIT", 1);

                // Inserted before categories and items, so their list lookups find it.
                db.insert("clf_my_lists", null, myListNewValues);
            }

            // *********************************************************************************
            // Categories
            // *********************************************************************************

            List<CategoryDto> categoryDtos = serverListDto.getCategories();
            CategoryDto categoryDto;
            ContentValues categoryOldValues;
            ContentValues categoryNewValues;
            ContentValues myListsOrderValues;

            if (categoryDtos != null) 
            {
                String strCategoryId;

                for (int i = 0; i < categoryDtos.size(); i++) 
                {
                    categoryDto = categoryDtos.get(i);
                    strCategoryId = categoryDto.getCategoryGuid();
                    // Categories are matched by guid across all lists, deleted ones included.
                    Category category = getCategory(strCategoryId);

                    if (category != null) {
                        categoryOldValues = new ContentValues();

                        // A later server time for the list link moves the category into the list
                        // being merged.
                        if (GeneralUtility.isValid(categoryDto.getListGuidLmd())) 
                        {
                            serverTableLmd = Long.parseLong(categoryDto.getListGuidLmd());
                            clientTableLmd = category.getMyListsLinkIdLmd();

                            if (clientTableLmd < serverTableLmd) {
                            	// The category is attached to this DTO's list, not to a guid
                            	// carried by the category DTO.
                            	categoryOldValues.put("ML_ID", myListsLinkId);
                                categoryOldValues.put("ML_ID_DELTA", clientDeltaSyncedWithServer);
                                categoryOldValues.put("ML_ID_LMD", serverTableLmd);
                            }
                        }
                        
                        if (GeneralUtility.isValid(categoryDto.getTitleLmd())) {
                            serverTableLmd = Long.parseLong(categoryDto.getTitleLmd());
                            clientTableLmd = category.getTitleLmd();

                            if (clientTableLmd < serverTableLmd) {

                            	categoryOldValues.put("O_TITLE", categoryDto.getTitle());
                                categoryOldValues.put("O_TITLE_DELTA", clientDeltaSyncedWithServer);
                                categoryOldValues.put("O_TITLE_LMD", serverTableLmd);

                            }
                        }
                        
                        // A later server status can delete or restore the category.
                        if (GeneralUtility.isValid(categoryDto.getStatusLmd())) {
                            serverTableLmd = Long.parseLong(categoryDto.getStatusLmd());
                            clientTableLmd = category.getStatusLmd();

                            if (clientTableLmd < serverTableLmd) {

                            	categoryOldValues.put("O_STATUS", Integer.parseInt(categoryDto.getStatus()));
                                categoryOldValues.put("O_STATUS_DELTA", clientDeltaSyncedWithServer);
                                categoryOldValues.put("O_STATUS_LMD", serverTableLmd);

                            }
                        }
                        
                        // The same last-writer rule applies to the order.
                        if (GeneralUtility.isValid(categoryDto.getSortOrderLmd())) {
                            serverTableLmd = Long.parseLong(categoryDto.getSortOrderLmd());
                            clientTableLmd = category.getOrderLmd();

                            if (clientTableLmd < serverTableLmd) {

                            	categoryOldValues.put("C_ORDER", Integer.parseInt(categoryDto.getSortOrder()));
                                categoryOldValues.put("C_ORDER_DELTA", clientDeltaSyncedWithServer);
                                categoryOldValues.put("C_ORDER_LMD", serverTableLmd);
                            }
                        }

                        // C_MAX_DELTA is raised only when a field was taken and only upward.
                        if (categoryOldValues.size() > 0 && category.getMaxDelta() < clientDeltaSyncedWithServer) {
                        	categoryOldValues.put("C_MAX_DELTA", clientDeltaSyncedWithServer);
                        }

                        if (categoryOldValues.size() > 0) 
                        {
                            // Updated by guid, the key the server knows.
                            db.update("clf_category", categoryOldValues, "C_ID = ?", new String[] { String.valueOf(strCategoryId) });
                        }
                    } 
                    else 
                    {
                        // Set the new values
                    	categoryNewValues = new ContentValues();
                    	// New categories keep the server's guid, so later updates match them.
                    	categoryNewValues.put("C_ID", strCategoryId);

                        // -----------------------------------------
                        // Set ML_ID
                        // -----------------------------------------
                        if (GeneralUtility.isValid(categoryDto.getListGuidLmd())) 
                        {
                        	// ML_ID is set only when the server sends its LMD; the column is NOT
                        	// NULL, so the insert fails without it, and the exception rolls back
                        	// this list.
                        	categoryNewValues.put("ML_ID", myListsLinkId);
                            categoryNewValues.put("ML_ID_DELTA", clientDeltaSyncedWithServer);
                            categoryNewValues.put("ML_ID_LMD", Long.parseLong(categoryDto.getListGuidLmd()));
                        }

                        // Every new row is stamped with the mark, so it is not sent back.
                        categoryNewValues.put("C_MAX_DELTA", clientDeltaSyncedWithServer);

                        // -----------------------------------------
                        // Set Title
                        // -----------------------------------------
                        if (GeneralUtility.isValid(categoryDto.getTitleLmd())) 
                        {
                        	categoryNewValues.put("O_TITLE", categoryDto.getTitle());
                            categoryNewValues.put("O_TITLE_DELTA", clientDeltaSyncedWithServer);
                            categoryNewValues.put("O_TITLE_LMD", Long.parseLong(categoryDto.getTitleLmd()));
                        }

                        // -----------------------------------------
                        // Set Status
                        // -----------------------------------------
                        if (GeneralUtility.isValid(categoryDto.getStatusLmd())) {
                        	categoryNewValues.put("O_STATUS", Integer.parseInt(categoryDto.getStatus()));
                            categoryNewValues.put("O_STATUS_DELTA", clientDeltaSyncedWithServer);
                            categoryNewValues.put("O_STATUS_LMD", Long.parseLong(categoryDto.getStatusLmd()));
                        }

                        // -----------------------------------------
                        // C_ORDER
                        // -----------------------------------------
                        if (GeneralUtility.isValid(categoryDto.getSortOrderLmd())) {
                        	categoryNewValues.put("C_ORDER", Integer.parseInt(categoryDto.getSortOrder()));
                            categoryNewValues.put("C_ORDER_DELTA", clientDeltaSyncedWithServer);
                            // The order LMD is put as the DTO's text; the column's INTEGER
                            // affinity stores numeric text as an integer.
                            categoryNewValues.put("C_ORDER_LMD", categoryDto.getSortOrderLmd());
                        }

                        // CREATED_BY is NOT NULL in the schema, so every insert sets it.
                        categoryNewValues.put("CREATED_BY", "_guest");
                        db.insert("clf_category", null, categoryNewValues);
                    }
                }
            }

            // *********************************************************************************
            // Items
            // *********************************************************************************

            List<ItemDto> itemDtos = serverListDto.getItems();
            ItemDto itemDto;
            ContentValues itemOldValues;
            ContentValues itemNewValues;

            if (itemDtos != null) 
            {
                String strItemId;

                for (int i = 0; i < itemDtos.size(); i++) 
                {
                    itemDto = itemDtos.get(i);
                    strItemId = itemDto.getItemGuid();
                    // Items are matched by guid, deleted ones included.
                    ItemList item = getItem(strItemId);

                    if (item != null) 
                    {
                        itemOldValues = new ContentValues();

                        // -----------------------------------------
                        // Set Category
                        // -----------------------------------------
                        if (GeneralUtility.isValid(itemDto.getCategoryGuidLmd())) 
                        {
                            // Example: local category time 500 and server time 800 move the item
                            // to the server's category.
                            serverTableLmd = Long.parseLong(itemDto.getCategoryGuidLmd());
                            clientTableLmd = item.getCategoryLinkIdLmd();

                            if (clientTableLmd < serverTableLmd) 
                            {

                            	// The category guid is taken from the DTO as is.
                            	itemOldValues.put("C_ID", itemDto.getCategoryGuid());
                                itemOldValues.put("C_ID_DELTA", clientDeltaSyncedWithServer);
                                itemOldValues.put("C_ID_LMD", serverTableLmd);
                            }
                        }

                        // -----------------------------------------
                        // Set List
                        // -----------------------------------------
                        if (GeneralUtility.isValid(itemDto.getListGuidLmd())) 
                        {
                            serverTableLmd = Long.parseLong(itemDto.getListGuidLmd());
                            clientTableLmd = item.getMyListsLinkIdLmd();

                            if (clientTableLmd < serverTableLmd) {

                            	// The item is attached to this DTO's list.
                            	itemOldValues.put("ML_ID", myListsLinkId);
                                itemOldValues.put("ML_ID_DELTA", clientDeltaSyncedWithServer);
                                itemOldValues.put("ML_ID_LMD", serverTableLmd);
                            }
                        }
                        
                        if (GeneralUtility.isValid(itemDto.getTitleLmd())) {
                            serverTableLmd = Long.parseLong(itemDto.getTitleLmd());
                            clientTableLmd = item.getTitleLmd();

                            if (clientTableLmd < serverTableLmd) {

                            	itemOldValues.put("O_TITLE", itemDto.getTitle());
                                itemOldValues.put("O_TITLE_DELTA", clientDeltaSyncedWithServer);
                                itemOldValues.put("O_TITLE_LMD", serverTableLmd);
                                
                            }
                        }
                        
                        if (GeneralUtility.isValid(itemDto.getSortOrderLmd())) {
                            serverTableLmd = Long.parseLong(itemDto.getSortOrderLmd());
                            clientTableLmd = item.getOrderLmd();

                            if (clientTableLmd < serverTableLmd) {

                            	// Order from the server replaces the local one when its time is
                            	// later, which can leave two items with the same order.
                            	itemOldValues.put("I_ORDER",Integer.parseInt(itemDto.getSortOrder()));
                                itemOldValues.put("I_ORDER_DELTA", clientDeltaSyncedWithServer);
                                itemOldValues.put("I_ORDER_LMD", serverTableLmd);
                            }
                        }
                        
                        
                        if (GeneralUtility.isValid(itemDto.getNotesLmd())) {
                            serverTableLmd = Long.parseLong(itemDto.getNotesLmd());
                            clientTableLmd = item.getNotesLmd();

                            if (clientTableLmd < serverTableLmd) {
                            	itemOldValues.put("I_NOTES", itemDto.getNotes());
                                itemOldValues.put("I_NOTES_DELTA", clientDeltaSyncedWithServer);
                                itemOldValues.put("I_NOTES_LMD", serverTableLmd);
                                
                            }
                        }
                        
                        
                        if (GeneralUtility.isValid(itemDto.getStateLmd())) {
                            serverTableLmd = Long.parseLong(itemDto.getStateLmd());
                            clientTableLmd = item.getStateLmd();

                            if (clientTableLmd < serverTableLmd) {
                            	// STATE is the checked flag; the server can check or uncheck an
                            	// item.
                            	itemOldValues.put("STATE", Integer.parseInt(itemDto.getState()));
                                itemOldValues.put("STATE_DELTA", clientDeltaSyncedWithServer);
                                itemOldValues.put("STATE_LMD", serverTableLmd);
                                
                            }
                        }
                        
                        
                        if (GeneralUtility.isValid(itemDto.getQuantityLmd())) {
                            serverTableLmd = Long.parseLong(itemDto.getQuantityLmd());
                            clientTableLmd = item.getQuantityLmd();

                            if (clientTableLmd < serverTableLmd) {
                            	// Float.parseFloat throws on a non-numeric quantity, which rolls
                            	// back this list.
                            	itemOldValues.put("I_QTY", Float.parseFloat(itemDto.getQuantity()));
                                itemOldValues.put("I_QTY_DELTA", clientDeltaSyncedWithServer);
                                itemOldValues.put("I_QTY_LMD", serverTableLmd);
                                
                            }
                        }
                        
                        
                        if (GeneralUtility.isValid(itemDto.getMeasurementAmountLmd())) {
                            serverTableLmd = Long.parseLong(itemDto.getMeasurementAmountLmd());
                            clientTableLmd = item.getMeasurementAmountLmd();

                            if (clientTableLmd < serverTableLmd) {
                            	itemOldValues.put("I_MSR_A",Float.parseFloat( itemDto.getMeasurementAmount()));
                                itemOldValues.put("I_MSR_A_DELTA", clientDeltaSyncedWithServer);
                                itemOldValues.put("I_MSR_A_LMD", serverTableLmd);
                                
                            }
                        }
                        
                        
                        if (GeneralUtility.isValid(itemDto.getMeasurementUnitLmd())) {
                            serverTableLmd = Long.parseLong(itemDto.getMeasurementUnitLmd());
                            clientTableLmd = item.getMeasurementUnitLmd();

                            if (clientTableLmd < serverTableLmd) {
                            	itemOldValues.put("I_MSR_U", itemDto.getMeasurementUnit());
                                itemOldValues.put("I_MSR_U_DELTA", clientDeltaSyncedWithServer);
                                itemOldValues.put("I_MSR_U_LMD", serverTableLmd);
                                
                            }
                        }
                        
                        
                        if (GeneralUtility.isValid(itemDto.getStatusLmd())) {
                            serverTableLmd = Long.parseLong(itemDto.getStatusLmd());
                            clientTableLmd = item.getStatusLmd();

                            if (clientTableLmd < serverTableLmd) {
                            	// A later status from the server can delete or restore the item.
                            	itemOldValues.put("I_STATUS", Integer.parseInt(itemDto.getStatus()));
                                itemOldValues.put("I_STATUS_DELTA", clientDeltaSyncedWithServer);
                                itemOldValues.put("I_STATUS_LMD", serverTableLmd);
                                
                            }
                        }
                        
                        

                        // I_MAX_DELTA rises only when a field was taken.
                        if (itemOldValues.size() > 0 && item.getMaxDelta() < clientDeltaSyncedWithServer) {
                        	itemOldValues.put("I_MAX_DELTA", clientDeltaSyncedWithServer);
                        }

                        if (itemOldValues.size() > 0) 
                        {
                            // Updated by guid.
                            db.update("clf_list", itemOldValues, "I_ID = ?", new String[] { String.valueOf(strItemId) });
                        }
                    } 
                    else 
                    {
                        itemNewValues = new ContentValues();
                        // New items keep the server's guid.
                        itemNewValues.put("I_ID", itemDto.getItemGuid());

                        // -----------------------------------------
                        // Set Category
                        // -----------------------------------------
                        if (GeneralUtility.isValid(itemDto.getCategoryGuidLmd())) 
                        {
                            // C_ID is NOT NULL in the schema, so an insert without a category time
                            // fails and rolls back this list.
                            itemNewValues.put("C_ID", itemDto.getCategoryGuid());
                            itemNewValues.put("C_ID_DELTA", clientDeltaSyncedWithServer);
                            itemNewValues.put("C_ID_LMD", Long.parseLong(itemDto.getCategoryGuidLmd()));
                        }

                        // The mark stamps every new item, keeping it out of the next upload.
                        itemNewValues.put("I_MAX_DELTA", clientDeltaSyncedWithServer);

                        // -----------------------------------------
                        // Set List
                        // -----------------------------------------
                        if (GeneralUtility.isValid(itemDto.getListGuidLmd())) 
                        {
                            itemNewValues.put("ML_ID", myListsLinkId);
                            itemNewValues.put("ML_ID_DELTA", clientDeltaSyncedWithServer);
                            itemNewValues.put("ML_ID_LMD", Long.parseLong(itemDto.getListGuidLmd()));
                        }

                       
                        if (GeneralUtility.isValid(itemDto.getTitleLmd())) 
                        {
                            itemNewValues.put("O_TITLE", itemDto.getTitle());
                            itemNewValues.put("O_TITLE_DELTA", clientDeltaSyncedWithServer);
                            itemNewValues.put("O_TITLE_LMD", Long.parseLong(itemDto.getTitleLmd()));
                        }
                        
                        
                        if (GeneralUtility.isValid(itemDto.getSortOrderLmd())) 
                        {
                        	itemNewValues.put("I_ORDER",Integer.parseInt(itemDto.getSortOrder()));
                        	itemNewValues.put("I_ORDER_DELTA", clientDeltaSyncedWithServer);
                        	itemNewValues.put("I_ORDER_LMD", Long.parseLong(itemDto.getSortOrderLmd()));
                        }
                        
                        if (GeneralUtility.isValid(itemDto.getNotesLmd())) 
                        {
                        	itemNewValues.put("I_NOTES", itemDto.getNotes());
                        	itemNewValues.put("I_NOTES_DELTA", clientDeltaSyncedWithServer);
                        	itemNewValues.put("I_NOTES_LMD", Long.parseLong(itemDto.getNotesLmd()));
                        }
                        
                        
                        if (GeneralUtility.isValid(itemDto.getStateLmd())) 
                        {
                        	itemNewValues.put("STATE", Integer.parseInt(itemDto.getState()));
                        	itemNewValues.put("STATE_DELTA", clientDeltaSyncedWithServer);
                        	itemNewValues.put("STATE_LMD", Long.parseLong(itemDto.getStateLmd()));
                        }
                        
                        if (GeneralUtility.isValid(itemDto.getQuantityLmd())) 
                        {
                        	itemNewValues.put("I_QTY", Float.parseFloat(itemDto.getQuantity()));
                        	itemNewValues.put("I_QTY_DELTA", clientDeltaSyncedWithServer);
                        	itemNewValues.put("I_QTY_LMD", Long.parseLong(itemDto.getQuantityLmd()));
                        }
                        
                        if (GeneralUtility.isValid(itemDto.getMeasurementAmountLmd())) 
                        {
                        	itemNewValues.put("I_MSR_A", Float.parseFloat(itemDto.getMeasurementAmount()));
                        	itemNewValues.put("I_MSR_A_DELTA", clientDeltaSyncedWithServer);
                        	itemNewValues.put("I_MSR_A_LMD", Long.parseLong(itemDto.getMeasurementAmountLmd()));
                        }
                        
                        
                        if (GeneralUtility.isValid(itemDto.getMeasurementUnitLmd())) 
                        {
                        	itemNewValues.put("I_MSR_U", itemDto.getMeasurementUnit());
                        	itemNewValues.put("I_MSR_U_DELTA", clientDeltaSyncedWithServer);
                        	itemNewValues.put("I_MSR_U_LMD", Long.parseLong(itemDto.getMeasurementUnitLmd()));
                        }
                        
                        
                        if (GeneralUtility.isValid(itemDto.getStatusLmd())) 
                        {
                        	itemNewValues.put("I_STATUS", Integer.parseInt(itemDto.getStatus()));
                        	itemNewValues.put("I_STATUS_DELTA", clientDeltaSyncedWithServer);
                        	itemNewValues.put("I_STATUS_LMD", Long.parseLong(itemDto.getStatusLmd()));
                        }

                        // CREATED_BY is required by the schema.
                        itemNewValues.put("CREATED_BY", "_guest");
                        // Items without STATE or I_STATUS from the server get NULL there, and the
                        // active-item queries leave them out.
                        db.insert("clf_list", null, itemNewValues);
                    }
                }
            }

            // *********************************************************************************
            // UserLists
            // *********************************************************************************

            // The email id held on the server is matched against the db account
            // so that ownership and permissions are written properly within the db
            List<UserListDto> userListDtos = serverListDto.getUserLists();
            UserListDto userListDto;
            ContentValues userListOldValues;
            ContentValues userListNewValues;

            if (userListDtos != null) 
            {
                String userEmailId;

                for (int i = 0; i < userListDtos.size(); i++) 
                {
                    userListDto = userListDtos.get(i);
                    userEmailId = userListDto.getEmailId();
                    // Share rows are found by email and list, regardless of status.
                    UserList userList = getUserList(userEmailId, myListsLinkId);

                    // Read for every row, to compare share rows with this device's account.
                    String dbAccountEmailId = getUsername();
                    int myListPermission = 1;
                    
                    // Without a status in the DTO the permission defaults to 1.
                    if (GeneralUtility.isValid(userListDto.getStatus()))
                    {
                    	myListPermission = Integer.parseInt(userListDto.getStatus());
                    }

                    // When the server reports this account's own share as 2, the whole list is
                    // hard-purged locally, with no delta written.
                    if (myListPermission == 2 && userEmailId.equals(dbAccountEmailId)) 
                    {
                        // -----------------------------------------
                        // Purge the entire list
                        // -----------------------------------------
                        purgeMyListsWithoutTransaction(myListsLinkId);

                    } 
                    else if (userList != null) 
                    {
                        // Collects only the fields where the server's time is later.
                        userListOldValues = new ContentValues();

                        // -----------------------------------------
                        // Set Order
                        // -----------------------------------------
                        if (GeneralUtility.isValid(userListDto.getSortOrderLmd())) 
                        {
                            serverTableLmd = Long.parseLong(userListDto.getSortOrderLmd());
                            clientTableLmd = userList.getOrderLmd();

                            if (clientTableLmd < serverTableLmd) 
                            {
                            	userListOldValues.put("UL_ORDER",Integer.parseInt(userListDto.getSortOrder()));
                                userListOldValues.put("UL_ORDER_DELTA", clientDeltaSyncedWithServer);
                                userListOldValues.put("UL_ORDER_LMD", serverTableLmd);

                                // For this account, the share's order also becomes the list's
                                // display order.
                                if (userEmailId.equals(dbAccountEmailId)) 
                                {
                                	myListsOrderValues = new ContentValues();
                                	// ML_ORDER is written directly and carries no delta.
                                	myListsOrderValues.put("ML_ORDER", Integer.parseInt(userListDto.getSortOrder()));
                                    db.update("clf_my_lists", myListsOrderValues, "ML_ID = ?", new String[] { String.valueOf(myListsLinkId) });
                                }
                            }
                        }
                        
                        // -----------------------------------------
                        // Set Owner Status
                        // -----------------------------------------
                        if (GeneralUtility.isValid(userListDto.getOwnerStatusLmd())) 
                        {
                            serverTableLmd = Long.parseLong(userListDto.getOwnerStatusLmd());
                            clientTableLmd = userList.getOwnerStatusLmd();

                            if (clientTableLmd < serverTableLmd) 
                            {
                            	// Owner status 1 is what amIListOwner treats as ownership.
                            	userListOldValues.put("UL_O_STATUS",Integer.parseInt(userListDto.getOwnerStatus()));
                                userListOldValues.put("UL_O_STATUS_DELTA", clientDeltaSyncedWithServer);
                                userListOldValues.put("UL_O_STATUS_LMD", serverTableLmd);
                            }
                        }
                        
                        // -----------------------------------------
                        // Set Status
                        // -----------------------------------------
                        if (GeneralUtility.isValid(userListDto.getStatusLmd())) 
                        {
                            serverTableLmd = Long.parseLong(userListDto.getStatusLmd());
                            clientTableLmd = userList.getStatusLmd();

                            if (clientTableLmd < serverTableLmd) 
                            {
                            	// The share status from the server replaces the local one.
                            	myListPermission = Integer.parseInt(userListDto.getStatus());
                            	userListOldValues.put("UL_STATUS",myListPermission);
                                userListOldValues.put("UL_STATUS_DELTA", clientDeltaSyncedWithServer);
                                userListOldValues.put("UL_STATUS_LMD", serverTableLmd);

                                // Only this account's share decides the list's permit on this
                                // device.
                                if (userEmailId.equals(dbAccountEmailId)) 
                                {
                                	myListsOrderValues = new ContentValues();

                                    // Status 1 sets ML_PERMIT 1, which shows the list; status 2
                                    // sets 2, which hides it from every list query.
                                    if (myListPermission == 1) 
                                    {
                                    	myListsOrderValues.put("ML_PERMIT", 1);
                                    } 
                                    else if (myListPermission == 2) 
                                    {
                                    	myListsOrderValues.put("ML_PERMIT", 2);
                                    }

                                    db.update("clf_my_lists", myListsOrderValues, "ML_ID = ?", new String[] { String.valueOf(myListsLinkId) });
                                }
                            }
                        }
                        
                        // -----------------------------------------
                        // Set APP_ID
                        // -----------------------------------------
                        if (GeneralUtility.isValid(userListDto.getAppIdLmd())) 
                        {
                            serverTableLmd = Long.parseLong(userListDto.getAppIdLmd());
                            clientTableLmd = userList.getAppIdLmd();

                            if (clientTableLmd < serverTableLmd) 
                            {
                            	userListOldValues.put("UL_APP_ID",Integer.parseInt(userListDto.getAppId()));
                                userListOldValues.put("UL_APP_ID_DELTA", clientDeltaSyncedWithServer);
                                userListOldValues.put("UL_APP_ID_LMD", serverTableLmd);
                            }
                        }
                        
                        // UL_MAX_DELTA rises only when a field was taken.
                        if (userListOldValues.size() > 0 && userList.getMaxDelta() < clientDeltaSyncedWithServer) 
                        {
                        	userListOldValues.put("UL_MAX_DELTA", clientDeltaSyncedWithServer);
                        }

                        if (userListOldValues.size() > 0) 
                        {
                            // Updated by list and email together.
                            db.update("clf_user_list", userListOldValues, "ML_ID = ? and " + "UL_EMAIL_ID" + " = ?", new String[] { String.valueOf(myListsLinkId), String.valueOf(userEmailId) });
                        }
                    } 
                    else 
                    {
                        // Share rows unknown locally are inserted from whatever fields the server
                        // sent.
                        userListNewValues = new ContentValues();
                        userListNewValues.put("UL_EMAIL_ID", userEmailId);
                        userListNewValues.put("ML_ID", myListsLinkId);
                        userListNewValues.put("UL_MAX_DELTA", clientDeltaSyncedWithServer);
                        
                        if (GeneralUtility.isValid(userListDto.getSortOrderLmd())) 
                        {
                        	userListNewValues.put("UL_ORDER",Integer.parseInt(userListDto.getSortOrder()));
                        	userListNewValues.put("UL_ORDER_DELTA", clientDeltaSyncedWithServer);
                        	userListNewValues.put("UL_ORDER_LMD", Long.parseLong(userListDto.getSortOrderLmd()));

                            // A new share row for this account also sets the list's display order.
                            if (userEmailId.equals(dbAccountEmailId)) 
                            {
                            	myListsOrderValues = new ContentValues();
                            	myListsOrderValues.put("ML_ORDER", Integer.parseInt(userListDto.getSortOrder()));
                                db.update("clf_my_lists", myListsOrderValues, "ML_ID = ?", new String[] { String.valueOf(myListsLinkId) });
                            }
                        }
                        
                        if (GeneralUtility.isValid(userListDto.getOwnerStatusLmd())) 
                        {
                        	userListNewValues.put("UL_O_STATUS",Integer.parseInt(userListDto.getOwnerStatus()));
                        	userListNewValues.put("UL_O_STATUS_DELTA", clientDeltaSyncedWithServer);
                        	userListNewValues.put("UL_O_STATUS_LMD", Long.parseLong(userListDto.getOwnerStatusLmd()));
                        }
                        
                        
                        if (GeneralUtility.isValid(userListDto.getStatusLmd())) 
                        {
                        	myListPermission = Integer.parseInt(userListDto.getStatus());
                        	userListNewValues.put("UL_STATUS",myListPermission);
                        	userListNewValues.put("UL_STATUS_DELTA", clientDeltaSyncedWithServer);
                        	userListNewValues.put("UL_STATUS_LMD", Long.parseLong(userListDto.getStatusLmd()));

                            // A new share row for this account sets the list's permit, as in the
                            // update branch.
                            if (userEmailId.equals(dbAccountEmailId)) 
                            {
                            	myListsOrderValues = new ContentValues();

                                if (myListPermission == 1) 
                                {
                                	myListsOrderValues.put("ML_PERMIT", 1);
                                } else if (myListPermission == 2) 
                                {
                                	myListsOrderValues.put("ML_PERMIT", 2);
                                }

                                db.update("clf_my_lists", myListsOrderValues, "ML_ID = ?", new String[] { String.valueOf(myListsLinkId) });
                            }
                        }
                        
                        if (GeneralUtility.isValid(userListDto.getAppIdLmd())) 
                        {
                        	userListNewValues.put("UL_APP_ID",Integer.parseInt(userListDto.getAppId()));
                        	userListNewValues.put("UL_APP_ID_DELTA", clientDeltaSyncedWithServer);
                        	userListNewValues.put("UL_APP_ID_LMD", Long.parseLong(userListDto.getAppIdLmd()));
                        }
                        
                        // Inserted even when the DTO had no fields, leaving only email, list and
                        // max delta.
                        db.insert("clf_user_list", null, userListNewValues);
                    }
                }
            }

            // Marked successful only after every section ran without an exception.
            db.setTransactionSuccessful();

        } catch (Exception e) {
            Log.e("uc_syncupdate", "Exception while trying to update client tables after sync ", e);
            // Rethrown so applyCloudSyncChanges folds the failure in as status 57.
            throw e;
        } finally {
            // Rolls back everything for this list when the success mark was not reached.
            db.endTransaction();
        }
    }

	// Status 52 always wins over a later status, status 51 wins unless the later one is 52;
	// a later status 58 always replaces the earlier one.
	private static int getConsolidatedSyncStatus(int prevStatus, int currStatus) {
		// Worked cases: prev 52 and curr 53 give 52; prev 51 and curr 52 give 52; prev 51 and curr
		// 53 give 51; prev 53 and curr 54 give 54; any prev with curr 58 gives 58.
		int consolidatedSyncStatus = currStatus;
		// Equal statuses keep the value unchanged.
		if (prevStatus != currStatus && currStatus != 58) {
			if (prevStatus == 52)
				consolidatedSyncStatus = prevStatus;
			else if (prevStatus == 51 && currStatus != 52)
				consolidatedSyncStatus = prevStatus;
		}

		// Otherwise the later status replaces the earlier one.
		return consolidatedSyncStatus;
	}

	/**
	 * Returns setting slu when exactly one row exists, else null.
	 */
	public String getCloudServerLoginUrl() {
		Cursor mCursor = null;
		String url = null;
		try {
			mCursor = db.query(false, "clf_settings", null, "SE_KEY = 'slu'", null, null, null, null,
					null);
			
			if (mCursor != null) {
				// The two bounds together require a count of exactly one.
				if (mCursor.getCount() <= 1 && mCursor.getCount() >= 1) {
					if (mCursor.getCount() > 0)
						mCursor.moveToFirst();
					url = mCursor.getString(mCursor
							.getColumnIndex("SE_VALUE"));
				}
			}
		} catch (Exception e) {
			Log.e("uc_settings_query", "Unable to query for username ", e);
		} finally {
			if (mCursor != null && !mCursor.isClosed())
				mCursor.close();
		}
		return url;
	}
	
	/**
	 * Returns setting scu when exactly one row exists, else null.
	 */
	public String getCloudServerCreateAccountUrl() {
		Cursor mCursor = null;
		String url = null;
		try {
			mCursor = db.query(false, "clf_settings", null, "SE_KEY = 'scu'", null, null, null, null,
					null);
			
			if (mCursor != null) {
				if (mCursor.getCount() <= 1 && mCursor.getCount() >= 1) {
					if (mCursor.getCount() > 0)
						mCursor.moveToFirst();
					url = mCursor.getString(mCursor
							.getColumnIndex("SE_VALUE"));
				}
			}
		} catch (Exception e) {
			Log.e("uc_settings_query", "Unable to query for username ", e);
		} finally {
			if (mCursor != null && !mCursor.isClosed())
				mCursor.close();
		}
		return url;
	}
	
	/**
	 * Returns setting sfu when exactly one row exists, else null.
	 */
	public String getCloudServerForgotPasswordUrl() {
		Cursor mCursor = null;
		String url = null;
		try {
			mCursor = db.query(false, "clf_settings", null, "SE_KEY = 'sfu'", null, null, null, null,
					null);
			
			if (mCursor != null) {
				if (mCursor.getCount() <= 1 && mCursor.getCount() >= 1) {
					if (mCursor.getCount() > 0)
						mCursor.moveToFirst();
					url = mCursor.getString(mCursor
							.getColumnIndex("SE_VALUE"));
				}
			}
		} catch (Exception e) {
			Log.e("uc_settings_query", "Unable to query for username ", e);
		} finally {
			if (mCursor != null && !mCursor.isClosed())
				mCursor.close();
		}
		return url;
	}

	/**
	 * Returns setting scp when exactly one row exists, else null.
	 */
	public String getCloudServerChangePasswordUrl() {
		Cursor mCursor = null;
		String url = null;
		try {
			mCursor = db.query(false, "clf_settings", null, "SE_KEY = 'scp'", null, null, null, null,
					null);
			
			if (mCursor != null) {
				if (mCursor.getCount() <= 1 && mCursor.getCount() >= 1) {
					if (mCursor.getCount() > 0)
						mCursor.moveToFirst();
					url = mCursor.getString(mCursor
							.getColumnIndex("SE_VALUE"));
				}
			}
		} catch (Exception e) {
			Log.e("uc_settings_query", "Unable to query for username ", e);
		} finally {
			if (mCursor != null && !mCursor.isClosed())
				mCursor.close();
		}
		return url;
	}
	
	/**
	 * Returns setting ssu when exactly one row exists, else null.
	 */
	public String getCloudServerSyncUrl() {
		Cursor mCursor = null;
		String url = null;
		try {
			mCursor = db.query(false, "clf_settings", null, "SE_KEY = 'ssu'", null, null, null, null,
					null);
			
			if (mCursor != null) {
				if (mCursor.getCount() <= 1 && mCursor.getCount() >= 1) {
					if (mCursor.getCount() > 0)
						mCursor.moveToFirst();
					url = mCursor.getString(mCursor
							.getColumnIndex("SE_VALUE"));
				}
			}
		} catch (Exception e) {
			Log.e("uc_settings_query", "Unable to query for username ", e);
		} finally {
			if (mCursor != null && !mCursor.isClosed())
				mCursor.close();
		}
		return url;
	}
	
	/**
	 * Returns setting tsu when exactly one row exists, else null.
	 */
	public String getCloudServerTimeCheckUrl() {
		Cursor mCursor = null;
		String url = null;
		try {
			mCursor = db.query(false, "clf_settings", null, "SE_KEY = 'tsu'", null, null, null, null,
					null);
			
			if (mCursor != null) {
				if (mCursor.getCount() <= 1 && mCursor.getCount() >= 1) {
					if (mCursor.getCount() > 0)
						mCursor.moveToFirst();
					url = mCursor.getString(mCursor
							.getColumnIndex("SE_VALUE"));
				}
			}
		} catch (Exception e) {
			Log.e("uc_settings_query", "Unable to query for time check url ", e);
		} finally {
			if (mCursor != null && !mCursor.isClosed())
				mCursor.close();
		}
		return url;
	}


	
	/**
	 * Highest I_ORDER in a category, deleted items included, or 0 when it has none. New items go
	 * one above it.
	 */
	private int getMaxListItemOrder(String categoryLinkId) {
		Cursor mCursor = null;
		int maxOrder = 0;
		try {
			// Limit 1 with a descending sort reads only the largest order.
			mCursor = db.query(false, "clf_list", null, "C_ID = ?", new String[] { String.valueOf(categoryLinkId) }, null, null, "I_ORDER DESC ",
					"1");

			if (mCursor != null) {
				if (mCursor.getCount() >= 1) {
					if (mCursor.getCount() > 0)
						mCursor.moveToFirst();
					// Example: orders 1, 2 and 5 give 5, so the next item gets 6.
					maxOrder = mCursor.getInt(mCursor
							.getColumnIndex("I_ORDER"));
				}
			}
		} catch (Exception e) {
			Log.e("uc_cat_query", "Unable to query for maximum category order ", e);
		} finally {
			if (mCursor != null && !mCursor.isClosed())
				mCursor.close();
		}
		return maxOrder;
	}
	
	/**
	 * Adds a category at the end of a list and returns its new guid, or null when the insert
	 * failed and was rolled back.
	 */
	public String addNewCategory(String listLinkId, String categoryTitle) {
		String newCategoryLinkId = null;

		db.beginTransaction();
		try {
			// Example: a counter at 3 stamps the new category with 4 and stores 4 back.
			long currentLatestClientDelta = getCurrentLatestClientDelta(listLinkId) + 1;

			newCategoryLinkId = addNewCategoryWithExceptionWithoutTransaction(listLinkId, categoryTitle, currentLatestClientDelta);
			// The counter is written in the same transaction as the insert.
			updateCurrentLatestClientDeltaWithoutTransaction(listLinkId, currentLatestClientDelta);
			db.setTransactionSuccessful();
		} catch (Exception e) {
			Log.e("uc_cat_update", "Unable to add new category ", e);
		} finally {
			db.endTransaction();
		}
		return newCategoryLinkId;
	}

	/**
	 * Adds an unchecked item at the end of a category, with no notes and no unit.
	 */
	public void addNewItem(String itemTitle, String categoryLinkId, String listLinkId) {

		db.beginTransaction();
		try {
			long currentLatestClientDelta = getCurrentLatestClientDelta(listLinkId) + 1;
			// -1999999f for quantity and amount equals the schema's column default for those
			// fields.
			addNewItemWithExceptionWithoutTransaction(itemTitle, categoryLinkId, listLinkId, null, -1999999f, -1999999f, null, currentLatestClientDelta);
			// The new delta is stored after the insert, in the same transaction.
			updateCurrentLatestClientDeltaWithoutTransaction(listLinkId, currentLatestClientDelta);
			db.setTransactionSuccessful();
		} catch (Exception e) {
			Log.e("uc_item_update", "Unable to add new item with category id =" + categoryLinkId, e);
		} finally {
			db.endTransaction();
		}
	}
	
	/**
	 * Shares a list with an email: it revives an existing share row or inserts a new one, then
	 * records the new delta.
	 */
	public void addNewUserList(String emailId, String listLinkId) {

		db.beginTransaction();
		try {
			long currentLatestClientDelta = getCurrentLatestClientDelta(listLinkId) + 1;
			// Any status matches, so a removed share is found and revived.
			UserList userList = getUserList(emailId, listLinkId);
			if (userList != null) {
				// Only the status is restored; order, owner status and app id stay as they were.
				resurrectUserListWithExceptionWithoutTransaction(emailId, listLinkId, currentLatestClientDelta);
			} else {
				addNewUserListWithExceptionWithoutTransaction(emailId, listLinkId, currentLatestClientDelta);
			}
			// The counter advances even when the update above changed nothing.
			updateCurrentLatestClientDeltaWithoutTransaction(listLinkId, currentLatestClientDelta);
			db.setTransactionSuccessful();
		} catch (Exception e) {
			Log.e("uc_ulist_query", "Unable to add new user list with emailid =" + emailId + " and mylistslinkId =" + listLinkId, e);
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Appends the item at the end of the category, then moves it up one step at a time until it
	 * takes the order of the item that followed itemId. All steps share one delta.
	 */
	public Long addNewItemAfterThis(Long itemId,
			String itemTitle, String categoryLinkId, String listLinkId,
			String notes, float quantity,
			float measurementAmount, String measurementUnit) {
		
		db.beginTransaction();
		Long newItemId = null;
		int afterThisItemOrder = 0;
		int newItemOrder = 0;
		int nextItemOrder = 0;
		long currentLatestClientDelta;
		try {
			// Looked up to read its order; an unknown id returns null without writing, and the
			// transaction ends unmarked.
			ItemList item = getItem(itemId);
			if (item == null)
				return newItemId;
			currentLatestClientDelta = getCurrentLatestClientDelta(listLinkId) + 1;
			// insert returns the row id, so the row-id getItem below applies.
			newItemId = addNewItemWithExceptionWithoutTransaction(itemTitle, categoryLinkId, listLinkId, notes, quantity, measurementAmount, measurementUnit, currentLatestClientDelta);
			ItemList newItem = this.getItem(newItemId);
			afterThisItemOrder = item.getOrder();
			newItemOrder = newItem.getOrder();
			// The target is the order of the item right after itemId.
			ItemList nextItem = getNextItemList(afterThisItemOrder, categoryLinkId);
			nextItemOrder = nextItem.getOrder();
			// Example: orders 1 to 5 with the insert after 2: the new item starts at 6 and is
			// swapped to 5, 4 and then 3, pushing the old 3 to 5 down one place each. The second
			// test stops the loop when moveUp returns -1.
			while((newItemOrder != nextItemOrder) && (newItemOrder > 0)){
				newItemOrder = moveUpItemListWithoutTransaction(newItem.getId(), currentLatestClientDelta);
			};
			// Stored once after every swap used the same delta.
			updateCurrentLatestClientDeltaWithoutTransaction(listLinkId, currentLatestClientDelta);
			db.setTransactionSuccessful();
		} catch (Exception e) {
			Log.e("uc_cat_update", "Exception while trying to add new item after this", e);
			// Null signals failure, and nothing is committed.
			newItemId = null;
		} finally {
			db.endTransaction();
		}
		return newItemId;
	}

	/**
	 * Same approach, stopping when the new item reaches itemId's own order, which pushes itemId
	 * and the items below it down one place.
	 */
	public Long addNewItemBeforeThis(Long itemId,
			String itemTitle, String categoryLinkId, String listLinkId,
			String notes, float quantity,
			float measurementAmount, String measurementUnit) {
		
		db.beginTransaction();
		Long newItemId = null;
		int beforeThisItemOrder = 0;
		int newItemOrder = 0;
		long currentLatestClientDelta;
		try {
			ItemList item = getItem(itemId);
			if (item == null)
				return newItemId;
			currentLatestClientDelta = getCurrentLatestClientDelta(listLinkId) + 1;
			newItemId = addNewItemWithExceptionWithoutTransaction(itemTitle, categoryLinkId, listLinkId, notes, quantity, measurementAmount, measurementUnit, currentLatestClientDelta);
			ItemList newItem = this.getItem(newItemId);
			beforeThisItemOrder = item.getOrder();
			newItemOrder = newItem.getOrder();
			// Example: inserting before the item at 2 with 4 items: the new item starts at 5 and
			// is swapped to 4, 3 and then 2.
			while((newItemOrder != beforeThisItemOrder) && (newItemOrder > 0)){
				newItemOrder = moveUpItemListWithoutTransaction(newItem.getId(), currentLatestClientDelta);
			};
			updateCurrentLatestClientDeltaWithoutTransaction(listLinkId, currentLatestClientDelta);
			db.setTransactionSuccessful();
		} catch (Exception e) {
			// The log text mentions after, although this inserts before.
			Log.e("uc_cat_update", "Exception while trying to add new item after this", e);
			newItemId = null;
		} finally {
			db.endTransaction();
		}
		return newItemId;
	}

	/**
	 * Adds an item with all its fields and returns its row id, or -1 when the insert failed or the
	 * transaction threw.
	 */
	public long addNewItem(String itemTitle, String categoryLinkId, String listLinkId,
			String notes, float quantity,
			float measurementAmount, String measurementUnit) {

		long newItemId = -1;
		db.beginTransaction();
		try {
			long currentLatestClientDelta = getCurrentLatestClientDelta(listLinkId) + 1;
			// The returned id is the SQLite row id, not the item guid.
			newItemId = addNewItemWithExceptionWithoutTransaction(itemTitle, categoryLinkId, listLinkId, notes, quantity, measurementAmount, measurementUnit, currentLatestClientDelta);
			updateCurrentLatestClientDeltaWithoutTransaction(listLinkId, currentLatestClientDelta);
			db.setTransactionSuccessful();
		} catch (Exception e) {
			Log.e("uc_item_update", "Unable to add new item with category id =" + categoryLinkId, e);
		} finally {
			db.endTransaction();
		}
		return newItemId;
	}

	/**
	 * Inserts an active category at the highest order plus one under a new id from
	 * GeneralUtility.getUUID, stamping every field with the given delta. The caller must advance
	 * the list counter.
	 */
	public String addNewCategoryWithExceptionWithoutTransaction(String listLinkId,
			String categoryTitle, long currentLatestClientDelta) {

		// Deleted categories count toward the maximum, so a new category may leave a gap after
		// deleted ones.
		int newCategoryOrder = getMaxCategoryOrder(listLinkId) + 1;
		
		long currentTime = GeneralUtility.getCurrentTime();

		ContentValues values = new ContentValues();
		values.put("C_MAX_DELTA", currentLatestClientDelta);
		values.put("O_TITLE", categoryTitle);
		values.put("O_TITLE_DELTA", currentLatestClientDelta);
		values.put("O_TITLE_LMD", currentTime);
		values.put("O_STATUS", 1);
		values.put("O_STATUS_DELTA", currentLatestClientDelta);
		values.put("O_STATUS_LMD", currentTime);
		values.put("C_ORDER", newCategoryOrder);
		values.put("C_ORDER_DELTA", currentLatestClientDelta);
		values.put("C_ORDER_LMD", currentTime);
		// The generated id becomes the guid that items reference through C_ID.
		String newCategoryId = GeneralUtility.getUUID();;
		values.put("C_ID", newCategoryId);
		values.put("ML_ID", listLinkId);
		values.put("ML_ID_DELTA", currentLatestClientDelta);
		values.put("ML_ID_LMD", currentTime);
		// CREATED_BY is NOT NULL in the schema.
		values.put("CREATED_BY", "_guest");

		db.insert("clf_category", null, values);
		// The insert's own result is not checked; a failed insert still returns the generated
		// guid.
		return newCategoryId;
	}
	
	/**
	 * Adds a share row for emailId with order 1, owner status 2 and status 1, unlike
	 * addNewListWithoutTransaction, which gives the list's creator owner status 1. amIListOwner
	 * treats only 1 as owner.
	 */
	public void addNewUserListWithExceptionWithoutTransaction(String emailId,
			String listLinkId, long currentLatestClientDelta) {

		long currentTime = GeneralUtility.getCurrentTime();
		int newUserListOrder = 1;

		ContentValues values = new ContentValues();
		values.put("UL_EMAIL_ID", emailId);
		values.put("ML_ID", listLinkId);
		values.put("UL_MAX_DELTA", currentLatestClientDelta);
		// 41 is the same app id that the list creation and the upgrade write.
		values.put("UL_APP_ID", 41);
		values.put("UL_APP_ID_DELTA", currentLatestClientDelta);
		values.put("UL_APP_ID_LMD", currentTime);
		values.put("UL_ORDER", newUserListOrder);
		values.put("UL_ORDER_DELTA", currentLatestClientDelta);
		values.put("UL_ORDER_LMD", currentTime);
		values.put("UL_O_STATUS", 2);
		values.put("UL_O_STATUS_DELTA", currentLatestClientDelta);
		values.put("UL_O_STATUS_LMD", currentTime);
		values.put("UL_STATUS", 1);
		values.put("UL_STATUS_DELTA", currentLatestClientDelta);
		values.put("UL_STATUS_LMD", currentTime);

		// Runs in the caller's transaction; the caller records the delta.
		db.insert("clf_user_list", null, values);
	}
	
	/**
	 * Restores a removed share to status 1 and stamps the status and max delta with the given
	 * delta.
	 */
	public void resurrectUserListWithExceptionWithoutTransaction(String emailId,
			String listLinkId, long currentLatestClientDelta) {

		long currentTime = GeneralUtility.getCurrentTime();

		ContentValues values = new ContentValues();
		values.put("UL_MAX_DELTA", currentLatestClientDelta);
		values.put("UL_STATUS", 1);
		values.put("UL_STATUS_DELTA", currentLatestClientDelta);
		values.put("UL_STATUS_LMD", currentTime);

		// Matches by list and email; only status fields change.
		db.update("clf_user_list", values, "ML_ID = ? and UL_EMAIL_ID = ?",
				new String[] { String.valueOf(listLinkId), String.valueOf(emailId) });
	}

	/**
	 * Inserts an unchecked, active item at the end of its category and returns the row id from
	 * insert, which is -1 on failure. It runs in the caller's transaction and never touches the
	 * counter.
	 */
	public long addNewItemWithExceptionWithoutTransaction(String itemTitle, String categoryLinkId,
			String listLinkId, String notes, float quantity,
			float measurementAmount, String measurementUnit, long currentLatestClientDelta) {
		// Deleted items count toward the maximum order.
		int newListItemOrder = getMaxListItemOrder(categoryLinkId) + 1;
		long currentTime = GeneralUtility.getCurrentTime();

		ContentValues values = new ContentValues();
		values.put("I_MAX_DELTA", currentLatestClientDelta);
		values.put("C_ID", categoryLinkId);
		values.put("C_ID_DELTA", currentLatestClientDelta);
		values.put("C_ID_LMD", currentTime);
		values.put("ML_ID", listLinkId);
		values.put("ML_ID_DELTA", currentLatestClientDelta);
		values.put("ML_ID_LMD", currentTime);
		// A new id from GeneralUtility.getUUID becomes I_ID, the key sync uses.
		String newItemId = GeneralUtility.getUUID();
		values.put("I_ID", newItemId);
		values.put("CREATED_BY", "_guest");
		values.put("O_TITLE", itemTitle);
		values.put("O_TITLE_DELTA", currentLatestClientDelta);
		values.put("O_TITLE_LMD", currentTime);
		// New items always start unchecked, including copies made by the paste methods.
		values.put("STATE", 0);
		values.put("STATE_DELTA", currentLatestClientDelta);
		values.put("STATE_LMD", currentTime);
		values.put("I_ORDER", newListItemOrder);
		values.put("I_ORDER_DELTA", currentLatestClientDelta);
		values.put("I_ORDER_LMD", currentTime);
		values.put("I_NOTES", notes);
		values.put("I_NOTES_DELTA", currentLatestClientDelta);
		values.put("I_NOTES_LMD", currentTime);
		values.put("I_QTY", quantity);
		values.put("I_QTY_DELTA", currentLatestClientDelta);
		values.put("I_QTY_LMD", currentTime);
		values.put("I_MSR_A", measurementAmount);
		values.put("I_MSR_A_DELTA", currentLatestClientDelta);
		values.put("I_MSR_A_LMD", currentTime);
		values.put("I_MSR_U", measurementUnit);
		values.put("I_MSR_U_DELTA", currentLatestClientDelta);
		values.put("I_MSR_U_LMD", currentTime);
		// Status 1 makes the item visible in every active-item query.
		values.put("I_STATUS", 1);
		values.put("I_STATUS_DELTA", currentLatestClientDelta);
		values.put("I_STATUS_LMD", currentTime);

		return db.insert("clf_list", null, values);
	}

	/**
	 * Returns the title of the list with this guid, deleted or hidden lists included, or null.
	 */
	public String getListName(String listLinkId) {
		Cursor mCursor = null;
		String listName = null;
		try {
			mCursor = db.query(false, "clf_my_lists", null, "ML_ID = ?", new String[] { String.valueOf(listLinkId) }, null, null, null,
					null);

			if (mCursor != null) {
				// Exactly one row is required.
				if (mCursor.getCount() <= 1 && mCursor.getCount() >= 1) {
					if (mCursor.getCount() > 0)
						mCursor.moveToFirst();
					listName = mCursor.getString(mCursor.getColumnIndex("O_TITLE"));
				}
			}
		} catch (Exception e) {
			Log.e("uc_mylists_query", "Unable to query for list LINK ID =" + listLinkId, e);
		} finally {
			if (mCursor != null && !mCursor.isClosed())
				mCursor.close();
		}
		return listName;
	}

	/**
	 * Matches only lists with O_STATUS 1 and ML_PERMIT 1, ignoring case as isListNameExists does.
	 * If two such lists share the title, null is returned.
	 */
	public String getMyListsLinkId(String listName) {
		Cursor mCursor = null;
		String listLinkId = null;
		try {
			// The same title filter as isListNameExists.
			mCursor = db.query(false, "clf_my_lists", null, "O_TITLE = ? COLLATE NOCASE and O_STATUS = 1 and ML_PERMIT = 1", new String[] { String.valueOf(listName) }, null, null, null,
					null);

			if (mCursor != null) {
				if (mCursor.getCount() <= 1 && mCursor.getCount() >= 1) {
					if (mCursor.getCount() > 0)
						mCursor.moveToFirst();
					listLinkId = mCursor.getString(mCursor.getColumnIndex("ML_ID"));
				}
			}
		} catch (Exception e) {
			Log.e("uc_mylists_query", "Unable to query for list name =" + listName, e);
		} finally {
			if (mCursor != null && !mCursor.isClosed())
				mCursor.close();
		}
		return listLinkId;
	}

	/**
	 * Builds a plain text version of a list (categories, items, quantities and notes) for sharing.
	 * @param ctx
	 * @param myListsLinkId
	 * @param myListTitle
	 * @return the text, as far as it could be built
	 */
	public String getAllCategoriesAndItemsForSharing(Context ctx, String myListsLinkId, String myListTitle){
		// Builds the text by walking categories in the current category sort and their items in
		// the current item sort. When a query fails, it returns what was built so far.
		Cursor cursor = null;
		Cursor itemsCursor = null;
		StringBuilder strb = new StringBuilder();
		// The text opens with the title and a blank line.
		strb.append(myListTitle);
		strb.append("\n");
		strb.append("\n");
		try {	
			String category = null;
			ItemList item = null;
			String categoryLinkId = null;
			cursor = getAllCategoriesCursorInSortedOrder(myListsLinkId);
			// A list without categories gives only the title.
			if (cursor == null || (cursor.getCount() <= 0) ) {
				return strb.toString();
			}
			cursor.moveToFirst();
			while (cursor.isAfterLast() == false) {
				category = cursor.getString(cursor.getColumnIndex("O_TITLE"));
				strb.append(category);
				strb.append("\n");
				categoryLinkId = cursor.getString(cursor.getColumnIndex("C_ID"));
				// The category cursor advances before its items are read, so the loop ends after
				// the last category's items.
				cursor.moveToNext();	
				// Override 3 includes checked and unchecked items whatever the checked setting.
				itemsCursor = getAllItemsCursorInSortedOrder(categoryLinkId, 3);
				if ( (itemsCursor != null) && (itemsCursor.getCount() > 0)  ){
					itemsCursor.moveToFirst();
					while (itemsCursor.isAfterLast() == false) {
						item = DBHelper.extractListItemFromCursor(itemsCursor);
						strb.append("   ");
						// STATE 1 prints [x], anything else [ ].
						if ( itemsCursor.getInt(itemsCursor.getColumnIndex("STATE")) == 1 ) {
							strb.append("[x]");
						} else {
							strb.append("[ ]");
						}
						strb.append(" " + item.getTitle());
						strb.append("\n");
						boolean addNewline = false;
						// Quantity, amount and unit share one indented line when
						// GeneralUtility.isValid accepts them; notes go on their own line after
						// it.
						if ( GeneralUtility.isValid(item.getQuantity()) ) {
							strb.append("       ");
							addNewline = true;
							strb.append(item.getQuantity());
							strb.append(" ");
							// The quantity label is a localized string resource.
							strb.append(ctx.getResources().getText(R.string.qtyinitemscreen));
							strb.append("    ");
						}
						if ( GeneralUtility.isValid(item.getMeasurementAmount()) ) {
							if ( addNewline == false ) {
								strb.append("       ");
								addNewline = true;
							}
							strb.append(item.getMeasurementAmount());
							// The unit is printed only next to an amount.
							if ( GeneralUtility.isValid(item.getMeasurementUnit()) ) {
								strb.append(" ");
								strb.append(item.getMeasurementUnit());
							}
						}
						if ( addNewline == true ) {
							strb.append("\n");
						}
						if ( GeneralUtility.isValid(item.getNotes()) ) {
							strb.append("       ");
							strb.append(item.getNotes());
							strb.append("\n");
						}
						itemsCursor.moveToNext();
					}
					// Each item cursor is closed before the next category, so only one stays open
					// at a time.
					itemsCursor.close();
					strb.append("\n");
				} else if (itemsCursor != null) {
					itemsCursor.close();
				}
			}
		} catch (Exception ex) {
			Log.e("uc_cat_query", "Unable to query for categories and items " , ex);
		} finally {
			if ( (cursor != null) && (cursor.isClosed() == false) )
				cursor.close();
			// Closes an item cursor left open by an exception.
			if ( (itemsCursor != null) && ( itemsCursor.isClosed() == false) )
				itemsCursor.close();
		}
		return strb.toString();
	}
	
	/**
	 * True when setting p_p holds a value that GeneralUtility.isValid accepts.
	 */
	public boolean isPasswordSet(){
		String pwd = getPersonalPassword();
		return GeneralUtility.isValid(pwd);
	}
	

	
	/**
	 * Compares the current time with the beta setting. Once that time is reached it reports
	 * expired and stores now plus 172800000 ms, so checks within that window report not expired.
	 * Any parse failure leaves false.
	 */
	public boolean isAppBetaExpired(){
		boolean isExpired = false;
		String betaStr = getBetaValue();
		if ( GeneralUtility.isValid(betaStr) ) {
			try {
				// Long.valueOf throws on non-numeric text, which the empty catch turns into false.
				long beta = Long.valueOf(betaStr);
				Calendar cal = Calendar.getInstance();
				long currentTimeMilliSeconds = cal.getTimeInMillis();	
				// Before the stored time nothing changes.
				if ( currentTimeMilliSeconds  < beta ) {
					isExpired = false;
				} else {
					isExpired = true;
					// push the expiration two days into the future
					currentTimeMilliSeconds = currentTimeMilliSeconds + 172800000L;
					updateBetaValue(currentTimeMilliSeconds);
				}
			} catch ( Exception ex ) {
				// ignore
			}
		}
		return isExpired;
	}
	
	/**
	 * isItTimeToCheckTime - true when no time check was recorded yet or the check interval has passed
	 * @return
	 */
	
	public boolean isItTimeToCheckTime() {
		// True when l_ts is -1 or at least ts_i milliseconds have passed. Example: last 1000, now
		// 5000 and interval 3000 give true.
		boolean timeCheckRequired = true;
		
		long lastTimeCheck = getLastTimeCheck();
		// -1 is the seeded value and also what a failed read returns.
		if ( lastTimeCheck == -1 ) return timeCheckRequired;
		
		long currentTime = GeneralUtility.getCurrentTime();
		
		// A failed read gives -1 here, and any difference is then at least that, so a check is
		// due.
		long timeCheckInterval = getTimeCheckInterval();
		
		// The check is not due while the gap is under the interval.
		if ( (currentTime - lastTimeCheck) < timeCheckInterval ) {
			timeCheckRequired = false;
		}

		return timeCheckRequired;
	}
	
	
	
	/**
	 * getBetaValue Function invoked when checking for Beta Date Expiration
	 * @return
	 */
	public String getBetaValue() {
		// Returns the beta setting text, or null when it is missing, duplicated or unreadable.
		Cursor cursor = null;
		String betaValue = null;
		try {
			cursor = db.query(
					false, "clf_settings", null,
					"SE_KEY = 'beta'", 
					null, null, null, null, null);
			if ((cursor == null) || (cursor.getCount() > 1) || (cursor.getCount() < 1)) {
				return betaValue;
			}
			if (cursor.getCount() > 0)
				cursor.moveToFirst();	
			// getColumnIndex returns -1 when the column is absent from the cursor.
			if (cursor.getColumnIndex("SE_VALUE") == -1) {
				return betaValue;
			}
			betaValue = cursor.getString(cursor.getColumnIndex("SE_VALUE"));
			return betaValue;
		} catch (Exception ex) {
			Log.e("uc_settings_query", "Unable to query for beta value", ex);
			return null;		
		} finally {
			if ( (cursor != null) && (cursor.isClosed() == false) )
				cursor.close();
		}	
	}
	
	/**
	 * getLastTimeCheck - Long Millies
	 * @return
	 */
	public long getLastTimeCheck() {
		// Returns l_ts in milliseconds, or -1 when it is missing, duplicated or unreadable.
		Cursor cursor = null;
		long lastTimeCheck = -1;
		try {
			cursor = db.query(
					false, "clf_settings", null,
					"SE_KEY = 'l_ts'", 
					null, null, null, null, null);
			if ((cursor == null) || (cursor.getCount() > 1) || (cursor.getCount() < 1)) {
				return lastTimeCheck;
			}
			if (cursor.getCount() > 0)
				cursor.moveToFirst();	
			if (cursor.getColumnIndex("SE_VALUE") == -1) {
				return lastTimeCheck;
			}
			lastTimeCheck = cursor.getLong(cursor.getColumnIndex("SE_VALUE"));
			return lastTimeCheck;
		} catch (Exception ex) {
			Log.e("uc_settings_query", "Unable to query for last time check value", ex);
			return -1;		
		} finally {
			if ( (cursor != null) && (cursor.isClosed() == false) )
				cursor.close();
		}	
	}
	
	/**
	 * getTimeCheckInterval - returned val is in Millies
	 * @return
	 */
	public long getTimeCheckInterval() {
		// Returns ts_i in milliseconds, or -1 when it is missing, duplicated or unreadable.
		Cursor cursor = null;
		long timeCheckInterval = -1;
		try {
			cursor = db.query(
					false, "clf_settings", null,
					"SE_KEY = 'ts_i'", 
					null, null, null, null, null);
			if ((cursor == null) || (cursor.getCount() > 1) || (cursor.getCount() < 1)) {
				return timeCheckInterval;
			}
			if (cursor.getCount() > 0)
				cursor.moveToFirst();	
			if (cursor.getColumnIndex("SE_VALUE") == -1) {
				return timeCheckInterval;
			}
			timeCheckInterval = cursor.getLong(cursor.getColumnIndex("SE_VALUE"));
			return timeCheckInterval;
		} catch (Exception ex) {
			Log.e("uc_settings_query", "Unable to query for time check interval", ex);
			return -1;		
		} finally {
			if ( (cursor != null) && (cursor.isClosed() == false) )
				cursor.close();
		}	
	}
	
	/**
	 * clearGoogleIAPPurchaseRecord
	 */
	public void clearGoogleIAPPurchaseRecord(){
		// Deletes every row under the purchase key.
		try {
			db.delete("clf_settings", "SE_KEY = 'com.solsavio.choreslistfrgoog.google.unlt'", null);
		} catch (Exception ex) {
			Log.e("uc_settings_query", "Unable to clear password", ex);
		}
	}
	

	/**
	 * insertGoogleIAPPurchaseRecord - insert in to settings table, replacing any previous record
	 * @param gAppPurchaseRecord - purchaseData
	 */
	
	public void insertGoogleIAPPurchaseRecord(String gAppPurchaseRecord) {
		// Delete then insert keeps a single row, which populateGoogleIAPPurchaseStatus needs.
		try {
			clearGoogleIAPPurchaseRecord();
			ContentValues values = new ContentValues();
			values.put("SE_KEY", "com.solsavio.choreslistfrgoog.google.unlt");
			values.put("SE_VALUE", gAppPurchaseRecord);
			// No transaction: a failed insert after the delete leaves no record.
			db.insert("clf_settings", null, values);
		} catch (Exception ex) {
			Log.e("uc_settings_query", "Unable to insert Google IAP purchase", ex);
		}	
	}
	
	/**
	 * populateGoogleIAPPurchaseStatus - Populate static value Constants.GOOGLE_IAP_STATUS with IAP Purchase Status
	 */
	public void populateGoogleIAPPurchaseStatus(){
		// Sets Constants.GOOGLE_IAP_STATUS: 3 by default, 1 for exactly one stored record that
		// GeneralUtility.isValid accepts, 4 when the read fails.
		Cursor cursor = null;
		try {
			// Set first so every early return leaves 3.
			Constants.GOOGLE_IAP_STATUS = 3;
			cursor = db.query(
					false, "clf_settings", null,
					"SE_KEY = 'com.solsavio.choreslistfrgoog.google.unlt'", 
					null, null, null, null, null);
			if ((cursor == null) || (cursor.getCount() > 1) || (cursor.getCount() < 1)) {
				return;
			}
			if (cursor.getCount() > 0)
				cursor.moveToFirst();	
			if (cursor.getColumnIndex("SE_VALUE") == -1) {
				return;
			}
			String purchaseRecord = cursor.getString(cursor.getColumnIndex("SE_VALUE"));
			if ( GeneralUtility.isValid(purchaseRecord) ) {
				Constants.GOOGLE_IAP_STATUS = 1;
			} else {
				// An invalid stored record is deleted, and the status stays 3.
				clearGoogleIAPPurchaseRecord();
			}
		} catch (Exception ex) {
			Log.e("uc_settings_query", "Unable to query for Google IAP Status = ", ex);
			Constants.GOOGLE_IAP_STATUS = 4;	
		} finally {
			if ( (cursor != null) && (cursor.isClosed() == false) )
				cursor.close();
		}
	}
	

	/**
	 * 
	 * @return personalPassword
	 */
	
	public String getPersonalPassword() {
		// Returns setting p_p, the stored hash compared by authorizeUser, or null.
		Cursor cursor = null;
		String pwd = null;
		try {
			cursor = db.query(
					false, "clf_settings", null,
					"SE_KEY = 'p_p'", 
					null, null, null, null, null);
			if ((cursor == null) || (cursor.getCount() > 1) || (cursor.getCount() < 1)) {
				return pwd;
			}
			if (cursor.getCount() > 0)
				cursor.moveToFirst();	
			if (cursor.getColumnIndex("SE_VALUE") == -1) {
				return pwd;
			}
			pwd = cursor.getString(cursor.getColumnIndex("SE_VALUE"));
			return pwd;
		} catch (Exception ex) {
			Log.e("uc_settings_query", "Unable to query for password = ", ex);
			return null;		
		} finally {
			if ( (cursor != null) && (cursor.isClosed() == false) )
				cursor.close();
		}
	}
	
	/**
	 * 
	 * @param myListsLinkId
	 * @return
	 * This gets all the categories and items of a list, one FileRow per category and per item
	 */
	public List<FileRow> getAllCategoriesAndItems(String myListsLinkId){
		// Returns one FileRow per category and per item, each category followed by its items, in
		// the current sorts. pasteListIntoList relies on this layout.
		Cursor cursor = null;
		Cursor itemsCursor = null;
		List<FileRow> tableRows = new ArrayList<FileRow>();
		try {	
			String category = null;
			ItemList item = null;
			String categoryLinkId = null;
			cursor = getAllCategoriesCursorInSortedOrder(myListsLinkId);
			// A list without categories gives an empty list.
			if (cursor == null || (cursor.getCount() <= 0) ) {
				return tableRows;
			}
			cursor.moveToFirst();
			while (cursor.isAfterLast() == false) {
				category = cursor.getString(cursor.getColumnIndex("O_TITLE"));
				FileRow catRow = new FileRow();
				catRow.setCategory(category);
				tableRows.add(catRow);
				categoryLinkId = cursor.getString(cursor.getColumnIndex("C_ID"));
				// Advances before the items are read, so the loop ends after the last category.
				cursor.moveToNext();	
				// Override 3 returns every active item whatever the checked setting.
				itemsCursor = getAllItemsCursorInSortedOrder(categoryLinkId, 3);
				if ( (itemsCursor != null) && (itemsCursor.getCount() > 0)  ){
					itemsCursor.moveToFirst();
					while (itemsCursor.isAfterLast() == false) {
						item = DBHelper.extractListItemFromCursor(itemsCursor);
						FileRow itemRow = new FileRow();
						itemRow.setItem(item.getTitle());
						itemRow.setMeasurementAmount(item.getMeasurementAmount());
						itemRow.setMeasurementUnit(item.getMeasurementUnit());
						itemRow.setNotes(item.getNotes());
						itemRow.setQuantity(item.getQuantity());
						// Only STATE 1 counts as checked.
						if ( item.getState() == 1 )
							itemRow.setChecked(true);
						else
							itemRow.setChecked(false);
						tableRows.add(itemRow);
						itemsCursor.moveToNext();
					}
					// Closed before the next category's cursor is opened.
					itemsCursor.close();
				} else if (itemsCursor != null) {
					itemsCursor.close();
				}
			}

		} catch (Exception ex) {
			Log.e("uc_cat_query", "Unable to query for categories and items " , ex);
		} finally {
			if ( (cursor != null) && (cursor.isClosed() == false) )
				cursor.close();
			if ( (itemsCursor != null) && ( itemsCursor.isClosed() == false) )
				itemsCursor.close();
		}
		return tableRows;
	}
	

	/**
	 * @param password
	 * @return
	 */
	public boolean authorizeUser(String password) {
		// A null password is refused. With no personal password stored, any non-null input passes;
		// otherwise the md5 of the input must equal the stored value.
		boolean result = false;
		if ( password == null ){
			return result;
		}
		
		String personalPassword = getPersonalPassword();
		if ( personalPassword == null ) {
			result = true;
		} else {
			String hashedPassword = GeneralUtility.md5(password);
			if ( personalPassword.equals(hashedPassword) ) {
				// A match refreshes l_a, which isAccessGranted checks.
				updateLastAccessed();
				result = true;
			}
		}
		return result;
	}
	

	
	/**
	 * @param listId
	 * @param newListName
	 * MyList Title Changes
	 */
	public void updateListName(Long listId, String newListName) {
		// Renames a list by row id and advances its counter, even if no row changed.
		db.beginTransaction();
		try {
			// An unknown id throws on the next line, and the exception is logged and rolled back.
			MyList ml = getMyList(listId);
			String myListsLinkId = ml.getMyListsLinkId();
			long newCurrentLatestClientDelta = getCurrentLatestClientDelta(myListsLinkId) + 1;
			long currentTime = GeneralUtility.getCurrentTime();
			ContentValues values = new ContentValues();
			values.put("O_TITLE", newListName);
			values.put("O_TITLE_DELTA", newCurrentLatestClientDelta);
			values.put("O_TITLE_LMD", currentTime);
			// The list's max delta marks the row for the next upload.
			values.put("ML_MAX_DELTA", newCurrentLatestClientDelta);
			db.update("clf_my_lists", values, "_id = " + listId, null);
			updateCurrentLatestClientDeltaWithoutTransaction(myListsLinkId, newCurrentLatestClientDelta);
			db.setTransactionSuccessful();
		} catch ( Exception ex ) {
			Log.e("uc_mylists_query", "Exception while trying to update an list name with id =" + listId, ex);
		} finally {
			db.endTransaction();
		}
	}
	
	/**
	 * 
	 * @param myListsLinkId
	 * @param currentLatestClientDelta
	 */
	public void updateCurrentLatestClientDeltaWithoutTransaction(String myListsLinkId, long currentLatestClientDelta) {
		// Writes the per-list counter. Every editing method calls it after stamping rows with the
		// same value, so the counter holds the latest delta used in that list.
		ContentValues values = new ContentValues();
		values.put("ML_CURR_LATEST_CLIENT_DELTA", currentLatestClientDelta);
		// The guid is written into the clause in quotes.
		db.update("clf_my_lists", values, "ML_ID = '" + myListsLinkId + "'", null);
	}
	
	/**
	 * 
	 * @param myListsLinkId
	 * @param clientDeltasSyncedWithServer
	 */
	public void updateClientDeltaSyncedWithServer(String myListsLinkId, long clientDeltasSyncedWithServer) {
		// Moves the mark below which fields count as synced; getSyncableContent compares the
		// counter with it.
		ContentValues values = new ContentValues();
		values.put("ML_CLIENT_DELTA_SYNC_SERVER", clientDeltasSyncedWithServer);
		db.update("clf_my_lists", values, "ML_ID = '" + myListsLinkId + "'", null);
	}
	
	/**
	 * 
	 * @param myListsLinkId
	 * @param clientDeltasSentToServer
	 */
	public void updateClientDeltaSentToServer(String myListsLinkId, long clientDeltasSentToServer) {
		// Records the counter value included in the last upload.
		ContentValues values = new ContentValues();
		values.put("ML_CLIENT_DELTA_SENT_SERVER", clientDeltasSentToServer);
		db.update("clf_my_lists", values, "ML_ID = '" + myListsLinkId + "'", null);
	}
	
	/**
	 * @param listId
	 * @param copyOrMove
	 * @return
	 * Listing Copy Paste
	 */
	public boolean copyOrMoveList(Long listId, int copyOrMove) {
		// Replaces the clipboard with one row holding type 1, the list's row id and title, and the
		// copy or move flag. getPasteable reads it back.
		boolean result = false;
		db.beginTransaction();
		try {
			// Cleared before the lookup, so a missing list leaves the clipboard empty once the
			// transaction commits; here it does not, because the early return ends the transaction
			// unmarked.
			clearCopyMoveTableWithException();
			
			MyList ml = getMyList(listId);
			if ( ml == null ) return result;
			
			ContentValues values = new ContentValues();
			values.put("CM_CP_MV", copyOrMove);
			values.put("CM_TY_NAME", ml.getTitle());
			values.put("CM_TY", 1);
			// The row id is what pasteListIntoList later takes as fromListId.
			values.put("CM_TY_ID", listId);
			db.insert("clf_copmov", null, values);
			db.setTransactionSuccessful();
			result = true;
		} catch ( Exception ex ) {
			Log.e("uc_item_update", "Exception while trying to paste category into list = ", ex);
		} finally {
			db.endTransaction();
		}
		return result;
	}
	
	
	/**
	 * @param categoryId
	 * @param copyOrMove
	 * copyOrMoveCategory
	 */
	public boolean copyOrMoveCategory(Long categoryId, int copyOrMove) {
		// Clipboard entry of type 2 for a category, keyed by its row id.
		boolean result = false;
		db.beginTransaction();
		try {
			clearCopyMoveTableWithException();
			
			Category category = getCategory(categoryId);
			if ( category == null ) return result;
			String categoryName = category.getTitle();
			
			ContentValues values = new ContentValues();
			values.put("CM_CP_MV", copyOrMove);
			values.put("CM_TY_NAME", categoryName);
			values.put("CM_TY", 2);
			values.put("CM_TY_ID", categoryId);
			db.insert("clf_copmov", null, values);
			db.setTransactionSuccessful();
			result = true;
		} catch ( Exception ex ) {
			Log.e("uc_item_update", "Exception while trying to paste category into list = ", ex);
		} finally {
			db.endTransaction();
		}
		return result;
	}


	
	/**
	 * @param itemId
	 * @param copyOrMove
	 * @return
	 * Items Copy Paste
	 */
	public boolean copyOrMoveItem(Long itemId, int copyOrMove) {
		// Clipboard entry of type 3 for an item, keyed by its row id.
		boolean result = false;
		db.beginTransaction();
		try {
			clearCopyMoveTableWithException();
			ItemList item = getItem(itemId);
			if ( item == null ) return result;
			String itemTitle = item.getTitle();
			
			ContentValues values = new ContentValues();
			values.put("CM_CP_MV", copyOrMove);
			values.put("CM_TY_NAME", itemTitle);
			values.put("CM_TY", 3);
			values.put("CM_TY_ID", itemId);
			db.insert("clf_copmov", null, values);
			
			db.setTransactionSuccessful();
			result = true;
		} catch ( Exception ex ) {
			Log.e("uc_item_update", "Exception while trying to paste category into list = ", ex);
		} finally {
			db.endTransaction();
		}
		return result;
	}
	
	/**
	 * duplicateList
	 * @param listIdToDuplicate
	 * @return
	 */
	public boolean duplicateList(Long listIdToDuplicate){
		// Creates a list titled with " Copy" appended, repeated until the name is free, pastes the
		// original into it, then moves it up until it sits right after the original. The nested
		// transactions inside commit only with this outer one.
		boolean result = false;
		db.beginTransaction();
		try {
			MyList fromMl = getMyList(listIdToDuplicate);
			if ( fromMl == null ) return result;
			String currentListName = fromMl.getTitle();
			// Example: duplicating Chores when Chores Copy exists gives Chores Copy Copy.
			String newListName = currentListName + " Copy";
			while ( isListNameExists(newListName) == true ) {
				newListName = newListName + " Copy";
			}
					
			// The new list gets the highest order plus one and a share row for the current user.
			String newMyListsLinkId = createNewEmptyListWithException(newListName);
			MyList toMyList = getMyList(newMyListsLinkId);
			
			// paste in
			result = pasteListIntoList(listIdToDuplicate, toMyList.getId(), 1);
			// Returning false here rolls back the new empty list too.
			if ( result == false ) return result;
			
			// move newly created list below listId
			int fromListOrder = fromMl.getOrder();
			int changingOrderNumber = toMyList.getOrder();
			
			// move the copy up until it takes the place of the list that followed the original
			MyList nextMl = getNextMyList(fromListOrder);
			int nextOrderNumber = nextMl.getOrder();
			while ( (changingOrderNumber != nextOrderNumber) && (changingOrderNumber > 0) ) {
				// Each step swaps the copy with the list above it until it reaches the target, or
				// until -1 stops the loop.
				changingOrderNumber = moveUpMyList(toMyList.getId());
			}
			
			db.setTransactionSuccessful();
			result = true;
		} catch ( Exception ex ) {
			Log.e("uc_mylists_query", "Exception while trying to duplicate list = ", ex);
		} finally {
			db.endTransaction();
		}
		return result;	
	}
	
	/**
	 * duplicateCategory
	 * @param categoryIdToDuplicate
	 */
	public boolean duplicateCategory(Long categoryIdToDuplicate){
		// Like duplicateList for a category, but the " Copy" name is not checked for clashes and
		// the copy stays in the same list.
		boolean result = false;
		db.beginTransaction();
		try {
			Category fromCategory = getCategory(categoryIdToDuplicate);
			if ( fromCategory == null ) return result;
			String myListsLinkId = fromCategory.getMyListsLinkId();
			String currentCategoryName = fromCategory.getTitle();
			String newCategoryName = currentCategoryName + " Copy";
					
			// addNewCategory nests its own transaction, which commits only with this one.
			String newCategoryLinkId = addNewCategory(myListsLinkId, newCategoryName);
			Category toCategory = getCategory(newCategoryLinkId);
			
			// paste in
			result = pasteCategoryIntoCategory(categoryIdToDuplicate, toCategory.getId(), 1);
			if ( result == false ) return result;
			
			// move newly created category below the original
			int fromCategoryOrder = fromCategory.getOrder();
			int changingOrderNumber = toCategory.getOrder();
			
			// move the copy up until it takes the place of the category that followed the original
			Category nextCategory = getNextCategory(myListsLinkId, fromCategoryOrder);
			int nextOrderNumber = nextCategory.getOrder();
			while ( (changingOrderNumber != nextOrderNumber) && (changingOrderNumber > 0) ) {
				// Each step swaps the copy upward, shifting the categories in between down one
				// place.
				changingOrderNumber = moveUpCategory(toCategory.getId());
			}
			
			db.setTransactionSuccessful();
			result = true;
		} catch ( Exception ex ) {
			Log.e("uc_cat_update", "Exception while trying to duplicate category = ", ex);
		} finally {
			db.endTransaction();
		}
		return result;
	}

	/**
	 * Copies an item with " Copy" appended, appends it to the category end, then swaps it up until
	 * it sits right after the original.
	 */
	public boolean duplicateItem(Long itemIdToDuplicate) {
		db.beginTransaction();
        try {
			ItemList fromItem = getItem(itemIdToDuplicate);
			if (fromItem == null) {
				return false;
			}
			String fromItemCategoryLinkId = fromItem.getCategoryLinkId();
			String fromItemMyListsLinkId = fromItem.getMyListsLinkId();
			String currentNameOfItem = fromItem.getTitle();
			String newNameOfItem = currentNameOfItem + " Copy";
			// addNewItem records its own delta in a nested transaction.
			long toItemId = addNewItem(newNameOfItem, fromItemCategoryLinkId,
					fromItemMyListsLinkId, fromItem.getNotes(),
					fromItem.getQuantity(), fromItem.getMeasurementAmount(),
					fromItem.getMeasurementUnit());
			ItemList toItem = getItem(toItemId);

			int fromItemOrder = fromItem.getOrder();
			int toItemOrder = toItem.getOrder();

			// The copy's target order is that of the item after the original.
			ItemList nextItemList = getNextItemList(fromItemOrder, fromItemCategoryLinkId);
			int nextItemListOrder = nextItemList.getOrder();
			// A further delta for the swaps, taken after the one addNewItem already stored.
			long newCurrentLatestClientDelta = getCurrentLatestClientDelta(nextItemList.getMyListsLinkId()) + 1;

			// move the copy up until it sits right after the original
			while (toItemOrder != nextItemListOrder && toItemOrder > 0) {
				// Example: original at 2 among 4 items: the copy starts at 5 and is swapped to 4
				// and then 3.
				toItemOrder = moveUpItemListWithoutTransaction(toItem.getId(), newCurrentLatestClientDelta);
			}
			// Stored after all swaps, which used this delta.
			updateCurrentLatestClientDeltaWithoutTransaction(nextItemList.getMyListsLinkId(), newCurrentLatestClientDelta);
			db.setTransactionSuccessful();
            return true;
		} catch (Exception e) {
			Log.e("uc_cat_update", "Exception while trying to duplicate category = ", e);
		} finally {
			db.endTransaction();
		}
		return false;
	}

	/**
	 * Inserts rather than updates, so it expects no p_p or l_a row to exist; clearPersonalPassword
	 * removes both.
	 */
	public void insertPersonalPassword(String hashedPassword) {
		try {
			ContentValues values = new ContentValues();
            values.put("SE_KEY", "p_p");
            values.put("SE_VALUE", hashedPassword);
            db.insert("clf_settings", null, values);
            values = new ContentValues();
            values.put("SE_KEY", "l_a");
            // The last-access time starts now, so isAccessGranted grants access right after
            // setting a password.
            values.put("SE_VALUE", (new Date()).getTime());
            db.insert("clf_settings", null, values);
		} catch (Exception e) {
			Log.e("uc_settings_query", "Unable to insert password", e);
		}
	}

    /**
     * Updates only the keys whose argument passes GeneralUtility.isValid; only the interval is
     * trimmed. The rows must already exist, because update never inserts.
     */
    public void updateCloudSettings(String timeIntervalCheck, String timeCheckUrl, String syncServerUrl, String changePasswordUrl, String createUsernameUrl, String forgotPasswordUrl, String loginUrl) {
        db.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            if (GeneralUtility.isValid(timeIntervalCheck)) {
                values.put("SE_VALUE", timeIntervalCheck.trim());
                // ts_i is read back with getLong, so surrounding spaces are removed first.
                db.update("clf_settings", values, "SE_KEY = 'ts_i'", null);
            }
            if (GeneralUtility.isValid(timeCheckUrl)) {
                values = new ContentValues();
                values.put("SE_VALUE", timeCheckUrl);
                db.update("clf_settings", values, "SE_KEY = 'tsu'", null);
            }
            if (GeneralUtility.isValid(syncServerUrl)) {
                values = new ContentValues();
                values.put("SE_VALUE", syncServerUrl);
                db.update("clf_settings", values, "SE_KEY = 'ssu'", null);
            }
            if (GeneralUtility.isValid(changePasswordUrl)) {
                values = new ContentValues();
                values.put("SE_VALUE", changePasswordUrl);
                db.update("clf_settings", values, "SE_KEY = 'scp'", null);
            }
            if (GeneralUtility.isValid(createUsernameUrl)) {
                values = new ContentValues();
                values.put("SE_VALUE", createUsernameUrl);
                db.update("clf_settings", values, "SE_KEY = 'scu'", null);
            }
            if (GeneralUtility.isValid(forgotPasswordUrl)) {
                values = new ContentValues();
                values.put("SE_VALUE", forgotPasswordUrl);
                db.update("clf_settings", values, "SE_KEY = 'sfu'", null);
            }
            if (GeneralUtility.isValid(loginUrl)) {
                values = new ContentValues();
                values.put("SE_VALUE", loginUrl);
                db.update("clf_settings", values, "SE_KEY = 'slu'", null);
            }

            // Every key updated here commits together.
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e("uc_settings_query", "Unable to update cloud settings", e);
        } finally {
            db.endTransaction();
        }
    }

	/**
	 * Refreshes l_a only when a personal password exists.
	 */
	public void updateLastAccessed() {
		if (getPersonalPassword() != null) {
			try {
				ContentValues values = new ContentValues();
	            values.put("SE_VALUE", (new Date()).getTime());
	            db.update("clf_settings", values, "SE_KEY = 'l_a'", null);
			} catch (Exception e) {
				Log.e("uc_settings_query", "Unable to update last accessed", e);
			}
		}
	}

	/**
	 * Stores the list sort: 0 title ascending, 1 descending, anything else manual.
	 */
	public void updateMyListsSortType(int myListsSort) {
		updateSortType("myl_s", myListsSort);
	}

	/**
	 * Stores the category sort with the same meaning.
	 */
	public void updateCategorySortType(int catSort) {
		updateSortType("c_s", catSort);
	}

	/**
	 * Stores the item sort with the same meaning.
	 */
	public void updateItemSortType(int itemSort) {
		updateSortType("i_s", itemSort);
	}

	/**
	 * Overwrites l_mu; the row must already exist.
	 */
	public void updateDefaultMeasurementUnitIndex(int defaultMeasurementUnitIndex) {
	    try {
	        ContentValues values = new ContentValues();
            values.put("SE_VALUE", defaultMeasurementUnitIndex);
            db.update("clf_settings", values, "SE_KEY = 'l_mu'", null);
	    } catch (Exception e) {
	        Log.e("uc_settings_query", "Unable to update sort type", e);
	    }
	}

	/**
	 * Overwrites the beta setting with a millisecond value; isAppBetaExpired compares against it.
	 */
	public void updateBetaValue(long newBetaValue) {
	    try {
	        ContentValues values = new ContentValues();
	        values.put("SE_VALUE", newBetaValue);
	        db.update("clf_settings", values, "SE_KEY = 'beta'", null);
	    } catch (Exception e) {
	        Log.e("uc_settings_query", "Unable to update beta value", e);
	    }
	}

	/**
	 * Updates the row of any settings key; no row is added for a missing key.
	 */
	public void updateSortType(String key, int newSortType) {
		try {
			ContentValues values = new ContentValues();
            values.put("SE_VALUE", newSortType);
            db.update("clf_settings", values, "SE_KEY = ?", new String[] { String.valueOf(key) });
		} catch (Exception e) {
			Log.e("uc_settings_query", "Unable to update sort type", e);
		}
	}

    /**
     * Writes the new username and password and rewrites UL_EMAIL_ID on every share row of every
     * list, so the share rows keep matching getUsername.
     */
    public void updateUsernamePassword(String newUsername, String newPassword) {
        db.beginTransaction();
        try {
            // change username in settings
            ContentValues values = new ContentValues();
            values.put("SE_VALUE", newUsername);
            db.update("clf_settings", values, "SE_KEY = 'u'", null);
            // change password in settings
            values = new ContentValues();
            values.put("SE_VALUE", newPassword);
            db.update("clf_settings", values, "SE_KEY = 'p'", null);
            ContentValues updatedValue = new ContentValues();
            updatedValue.put("UL_EMAIL_ID", newUsername);
            // A null where clause updates every share row, including other users' rows.
            db.update("clf_user_list", updatedValue, null, null);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e("uc_settings_query", "Unable to update sort type", e);
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Replaces the stored cloud password only.
     */
    public void updateCloudPassword(String newPassword) {
        db.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            values.put("SE_VALUE", newPassword);
            db.update("clf_settings", values, "SE_KEY = 'p'", null);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e("uc_settings_query", "Unable to update sort type", e);
        } finally {
            db.endTransaction();
        }
    }

	/**
	 * Stores the checked behavior: 0 unchecked only, 1 unchecked first, 2 checked first, anything
	 * else mixed.
	 */
	public void updateCheckedBehavior(int checkedBehavior) {
		try {
			ContentValues values = new ContentValues();
            values.put("SE_VALUE", checkedBehavior);
            db.update("clf_settings", values, "SE_KEY = 'i_cb'", null);
		} catch (Exception e) {
			Log.e("uc_settings_query", "Unable to update sort type", e);
		}
	}

	/**
	 * Stores the current time in milliseconds as the last backup time.
	 */
	public void updateLastBackup() {
		try {
			ContentValues values = new ContentValues();
		    values.put("SE_VALUE", (new Date()).getTime());
		    db.update("clf_settings", values, "SE_KEY = 'l_b'", null);
		} catch (Exception e) {
			Log.e("uc_settings_query", "Unable to update last backup", e);
		}
	}

	/**
	 * Stores the time given by the caller in l_ts.
	 */
	public void updateLastTimeCheck(long mLastTimeCheck) {
		try {
			ContentValues values = new ContentValues();
		    values.put("SE_VALUE", mLastTimeCheck);
		    db.update("clf_settings", values, "SE_KEY = 'l_ts'", null);
		} catch (Exception e) {
			Log.e("uc_settings_query", "Unable to update last time check", e);
		}
	}

	/**
	 * Replaces p_p with the given value as is; authorizeUser expects it to be an md5 hash.
	 */
	public void updatePersonalPassword(String personalPassword) {
		try {
			ContentValues values = new ContentValues();
            values.put("SE_VALUE", personalPassword);
            db.update("clf_settings", values, "SE_KEY = 'p_p'", null);
		} catch (Exception e) {
			Log.e("uc_settings_query", "Unable to update password", e);
		}
	}

	/**
	 * Overwrites ex_p with the new path.
	 */
	public void updateExportPath(String newExportPath) {
		try {
			ContentValues values = new ContentValues();
		    values.put("SE_VALUE", newExportPath);
		    db.update("clf_settings", values, "SE_KEY = 'ex_p'", null);
		} catch (Exception e) {
			Log.e("uc_settings_query", "Exception while trying to update new export path in settings " + newExportPath, e);
		}
	}

	/**
	 * Removes the password and its last-access time, after which isAccessGranted always returns
	 * true.
	 */
	public void clearPersonalPassword() {
		try {
			db.delete("clf_settings", "SE_KEY = 'p_p'", null);
			db.delete("clf_settings", "SE_KEY = 'l_a'", null);
		} catch (Exception e) {
			Log.e("uc_settings_query", "Unable to clear password", e);
		}
	}

	/**
	 * Swallows any failure of the create, so the caller gets no result.
	 */
	public void createNewEmptyList(String listName) {
		try {
			createNewEmptyListWithException(listName);
		} catch (Exception e) {
			Log.e("uc_mylists_query", "Exception while trying to create an empty list name with name =" + listName, e);
		}
	}

	/**
	 * Runs in the caller's transaction, if any, and returns the new list's guid.
	 */
	public String createNewEmptyListWithException(String listName) {
		return dbOpenHelper.addNewListWithoutTransaction(listName, db);
	}

	/**
	 * Returns l_a in milliseconds, or -1 when it is missing, duplicated or unreadable.
	 */
	public long getLastAccessed() {
		Cursor cursor = null;
		try {
			cursor = db.query(false, "clf_settings", null, "SE_KEY = 'l_a'", null, null, null, null, null);
			if (cursor == null) {
				return -1;
			}
			if (cursor.getCount() > 1 || cursor.getCount() < 1) {
			    return -1;
			}
			if (cursor.getCount() > 0) {
			    cursor.moveToFirst();
			}
			int indexValue = cursor.getColumnIndex("SE_VALUE");
			if (indexValue == -1) {
				return -1;
			}
			return cursor.getLong(cursor.getColumnIndex("SE_VALUE"));
		} catch (Exception e) {
			Log.e("uc_settings_query", "Unable to query for last accessed = ", e);
			return -1;
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
	}

	/**
	 * With no personal password, access is always granted. Otherwise the last access must be
	 * recorded and less than 300000 ms old; last 1000 and now 200000 give true.
	 */
	public boolean isAccessGranted() {
		if (getPersonalPassword() != null) {
			long lastAccessed = getLastAccessed();
			// A missing l_a denies access even with a password set.
			if (lastAccessed == -1) {
				return false;
			}
			Date now = new Date();
			long nowMillis = now.getTime();
			// access lapses five minutes after the last access
			long timeout = 300000L;
            return (nowMillis - lastAccessed) < timeout;
		}
		return true;
	}

	/**
	 * Sets the checked flag STATE by row id and advances the list counter, even if no row changed.
	 */
	public void updateItemStatus(Long itemId, int status) {
		db.beginTransaction();
		try {
			// An unknown id throws on the next line, and the exception is logged and rolled back.
			ItemList item = getItem(itemId);
			String myListsLinkId = item.getMyListsLinkId();
			long newCurrentLatestClientDelta = getCurrentLatestClientDelta(myListsLinkId) + 1;
			long currentTime = GeneralUtility.getCurrentTime();
			ContentValues values = new ContentValues();
			values.put("STATE", status);
			values.put("STATE_DELTA", newCurrentLatestClientDelta);
			values.put("STATE_LMD", currentTime);
			values.put("I_MAX_DELTA", newCurrentLatestClientDelta);
			db.update("clf_list", values, "_id = " + itemId, null);
			updateCurrentLatestClientDeltaWithoutTransaction(myListsLinkId, newCurrentLatestClientDelta);
			db.setTransactionSuccessful();
		} catch (Exception e) {
			Log.e("uc_item_update", "Exception while trying to update an item with id =" + itemId, e);
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Soft-deletes any visible list with the same title, then imports the raw resource as a new
	 * list.
	 */
	public boolean populateFactoryList(int resourceId, String listName) {
		boolean retVal = false;
		try {
			// Name matching ignores case.
			if (isListNameExists(listName)) {
				deleteListWithListName(listName);
			}
			// prepopulateDb logs its own failures, so true here means only that no exception
			// reached this method.
			dbOpenHelper.prepopulateDb(db, resourceId, listName);
			retVal = true;
		} catch (Exception e) {
			Log.e("uc_cat_update", "Unable to import list ", e);
		}
		return retVal;
	}

	/**
	 * Case-insensitive match among active, permitted lists. A query failure returns true.
	 */
	public boolean isListNameExists(String listName) {
		Cursor cursor = null;
        try {
        	cursor = db.query(false, "clf_my_lists",
                    null,
                    "O_TITLE = ? COLLATE NOCASE  and O_STATUS = 1 and ML_PERMIT = 1",
                    new String[] { String.valueOf(listName) }, null, null, null, null);
            if (cursor == null) {
                return false;
            }
            // Any count of one or more means the name exists.
            if (cursor.getCount() < 1) {
            	return false;
            }
        } catch (Exception e) {
        	Log.e("uc_mylists_query", "Unable to query for list name =" + listName, e);
        	return true;
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return true;
	}

	/**
	 * True only when this account's share row for the list has UL_O_STATUS 1.
	 */
	public boolean amIListOwner(String myListsId) {
		String email = getUsername();
		// A list without a share row for this account gives false.
		UserList userList = getUserList(email, myListsId);
		if (userList == null) {
			return false;
		}
		if (userList.getOwnerStatus() == 1) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Imports a CSV file from disk under a name, first soft-deleting a visible list with the same
	 * name. There is no transaction around it, so rows inserted before insertListFromReader
	 * returns false remain.
	 */
	public boolean populatePersonalList(String filePath, String listName) {
		if (isListNameExists(listName)) {
			deleteListWithListName(listName);
		}

		boolean retVal = false;

		try {
			// FileReader throws for an unreadable path, which gives false.
			retVal = dbOpenHelper.insertListFromReader(new FileReader(filePath), listName, db);
		} catch (Exception e) {
			Log.e("uc_fileio", "Error while reading the input file", e);
			return false;
		}
		return retVal;
	}

	/**
	 * Delegates to the helper, so both use one path rule.
	 */
	public static String getDefaultExternalStorageDirectory() {
		return DBOpenHelper.getDefaultExternalStorageDirectory();
	}

    /**
     * Creates, seeds and upgrades the schema, and holds the insert helpers that need only a raw
     * SQLiteDatabase, so they also work during onCreate.
     */
    private static class DBOpenHelper extends SQLiteOpenHelper {
		private Context context;

	    public DBOpenHelper(
	            Context context,
	            String name,
	            SQLiteDatabase.CursorFactory factory,
	            int version){
	        // The context opens the raw resources in prepopulateDb.
	        super(context, name, factory, version);
	        this.context = context;
	    }

	    @Override
	    public void onCreate(SQLiteDatabase db) {
	    	// Only SQLException is caught; other failures reach SQLiteOpenHelper.
	    	try {
	    		// The clipboard table: type, id, name and copy-or-move flag of at most one entry.
	    		db.execSQL("CREATE TABLE clf_copmov (_id INTEGER PRIMARY KEY autoincrement, CM_TY INTEGER, CM_TY_ID INTEGER, CM_TY_NAME TEXT, CM_CP_MV INTEGER);");
	    		// Key and value pairs; values are TEXT and are converted by the getters.
	    		db.execSQL("CREATE TABLE clf_settings (_id INTEGER PRIMARY KEY autoincrement, SE_KEY TEXT NOT NULL, SE_VALUE TEXT NOT NULL);");
	    		// Lists, with the per-list counter and the sync marks.
	    		db.execSQL("CREATE TABLE clf_my_lists (_id INTEGER PRIMARY KEY autoincrement, ML_ID TEXT NOT NULL, ML_CURR_LATEST_CLIENT_DELTA INTEGER, ML_CLIENT_DELTA_SENT_SERVER INTEGER, ML_CLIENT_DELTA_SYNC_SERVER INTEGER, ML_SERVER_DELTA INTEGER, ML_MAX_DELTA INTEGER, O_TITLE TEXT NOT NULL, O_TITLE_DELTA INTEGER, O_TITLE_LMD INTEGER, O_STATUS INTEGER, O_STATUS_DELTA INTEGER, O_STATUS_LMD INTEGER, ML_ORDER INTEGER, ML_PERMIT INTEGER);");
	    		// Categories, linked to lists by ML_ID and named by the guid C_ID.
	    		db.execSQL("CREATE TABLE clf_category (_id INTEGER PRIMARY KEY autoincrement, C_ID TEXT NOT NULL, ML_ID TEXT NOT NULL, ML_ID_DELTA INTEGER, ML_ID_LMD INTEGER, C_MAX_DELTA INTEGER, O_TITLE TEXT NOT NULL, O_TITLE_DELTA INTEGER, O_TITLE_LMD INTEGER, O_STATUS INTEGER, O_STATUS_DELTA INTEGER, O_STATUS_LMD INTEGER, C_ORDER INTEGER, C_ORDER_DELTA INTEGER, C_ORDER_LMD INTEGER, CREATED_BY TEXT NOT NULL);");
	    		// Items, linked by C_ID and ML_ID, each field with its own delta and LMD; quantity
	    		// and amount default to -1999999.0.
	    		db.execSQL("CREATE TABLE clf_list (_id INTEGER PRIMARY KEY autoincrement, I_ID TEXT NOT NULL, I_MAX_DELTA INTEGER, C_ID TEXT NOT NULL, C_ID_DELTA INTEGER, C_ID_LMD INTEGER, ML_ID TEXT NOT NULL, ML_ID_DELTA INTEGER, ML_ID_LMD INTEGER, O_TITLE TEXT NOT NULL, O_TITLE_DELTA INTEGER, O_TITLE_LMD INTEGER, I_NOTES TEXT, I_NOTES_DELTA INTEGER, I_NOTES_LMD INTEGER, I_ORDER INTEGER, I_ORDER_DELTA INTEGER, I_ORDER_LMD INTEGER, STATE INTEGER, STATE_DELTA INTEGER, STATE_LMD INTEGER, I_QTY REAL DEFAULT -1999999.0, I_QTY_DELTA INTEGER, I_QTY_LMD INTEGER, I_MSR_A REAL DEFAULT -1999999.0, I_MSR_A_DELTA INTEGER, I_MSR_A_LMD INTEGER, I_MSR_U TEXT, I_MSR_U_DELTA INTEGER, I_MSR_U_LMD INTEGER, I_STATUS INTEGER, I_STATUS_DELTA INTEGER, I_STATUS_LMD INTEGER, CREATED_BY TEXT NOT NULL);");
	    		// Share rows, one per email and list.
	    		db.execSQL("CREATE TABLE clf_user_list (_id INTEGER PRIMARY KEY autoincrement, UL_EMAIL_ID TEXT NOT NULL, ML_ID TEXT NOT NULL, UL_MAX_DELTA INTEGER, UL_ORDER INTEGER, UL_ORDER_DELTA INTEGER, UL_ORDER_LMD INTEGER, UL_O_STATUS INTEGER, UL_O_STATUS_DELTA INTEGER, UL_O_STATUS_LMD INTEGER, UL_APP_ID INTEGER, UL_APP_ID_DELTA INTEGER, UL_APP_ID_LMD INTEGER, UL_STATUS INTEGER, UL_STATUS_DELTA INTEGER, UL_STATUS_LMD INTEGER);");

	    		// Indexes on the columns the queries filter and sort on.
	    		db.execSQL("CREATE INDEX SETTINGS_KEY_IX ON clf_settings (SE_KEY ASC);");
	    		db.execSQL("CREATE INDEX MY_LISTS_LINK_IX ON clf_my_lists (ML_ID ASC);");
	    		db.execSQL("CREATE INDEX MY_LISTS_MAX_DELTA_IX ON clf_my_lists (ML_MAX_DELTA ASC);");
	    		db.execSQL("CREATE INDEX MY_LISTS_TITLE_IX ON clf_my_lists (O_TITLE ASC);");
	    		db.execSQL("CREATE INDEX MY_LISTS_ORDER_IX ON clf_my_lists (ML_ORDER ASC);");
	    		db.execSQL("CREATE INDEX MY_LISTS_STATUS_IX ON clf_my_lists (O_STATUS ASC);");
	    		db.execSQL("CREATE INDEX MY_LISTS_PERMIT_IX ON clf_my_lists (ML_PERMIT ASC);");
	    		db.execSQL("CREATE INDEX LIST_ITEMS_CAT_LINK_IX ON clf_list (C_ID ASC);");
	    		db.execSQL("CREATE INDEX LIST_ITEMS_MAX_DELTA_IX ON clf_list (I_MAX_DELTA ASC);");
	    		db.execSQL("CREATE INDEX LIST_ITEMS_STATE_IX ON clf_list (STATE ASC);");
	    		db.execSQL("CREATE INDEX LIST_ITEMS_ORDER_IX ON clf_list (I_ORDER ASC);");
	    		db.execSQL("CREATE INDEX LIST_ITEMS_MY_LISTS_LINK_IX ON clf_list (ML_ID ASC);");
	    		db.execSQL("CREATE INDEX LIST_ITEM_TITLE_IX ON clf_list (O_TITLE ASC);");
	    		db.execSQL("CREATE INDEX LIST_ITEM_NOTES_IX ON clf_list (I_NOTES ASC);");
	    		db.execSQL("CREATE INDEX LIST_ITEM_STATUS_IX ON clf_list (I_STATUS ASC);");
	    		db.execSQL("CREATE INDEX CAT_MAX_DELTA_IX ON clf_category (C_MAX_DELTA ASC);");
	    		db.execSQL("CREATE INDEX CAT_ORDER_IX ON clf_category (C_ORDER ASC);");
	    		db.execSQL("CREATE INDEX CAT_MY_LISTS_LINK_IX ON clf_category (ML_ID ASC);");
	    		db.execSQL("CREATE INDEX CATEGORY_TITLE_IX ON clf_category (O_TITLE ASC);");
	    		db.execSQL("CREATE INDEX CATEGORY_LIST_LINK_ID_IX ON clf_category (C_ID ASC);");
	    		db.execSQL("CREATE INDEX CATEGORY_STATUS_IX ON clf_category (O_STATUS ASC);");
	    		db.execSQL("CREATE INDEX USER_LIST_EMAIL_ID_IX ON clf_user_list (UL_EMAIL_ID ASC);");
	    		db.execSQL("CREATE INDEX USER_LIST_MY_LISTS_LINK_IX ON clf_user_list (ML_ID ASC);");
	    		db.execSQL("CREATE INDEX USER_LIST_MAX_DELTA_IX ON clf_user_list (UL_MAX_DELTA ASC);");
	    		db.execSQL("CREATE INDEX USER_LIST_ORDER_IX ON clf_user_list (UL_ORDER ASC);");

	    		// Settings are seeded before the lists, because addNewListWithoutTransaction reads
	    		// username u for the share row.
	    		prepopulateSettingsTable(db);

	    	    // Imports the raw help resource as a list titled Help.
	    	    prepopulateDb(db, R.raw.help, "Help");

	    	    // Imports the raw chores resource as a second list.
	    	    prepopulateDb(db, R.raw.householdchores, "Chores List");

	    	} catch (SQLException e) {
	    		// A failure here is logged, and the database may be left partly created.
	    		Log.e("uc_oncreate", "Error while creating DB for the first time.", e);
	    	}
	    }

		/**
		 * Seeds the six service endpoints under slu, sfu, scu, scp, ssu and tsu;
		 * updateCloudSettings can replace them later.
		 */
		public void prepopulateSettingsTableWithCloudServerUrls(SQLiteDatabase db) {
            ContentValues serverUrlValues = new ContentValues();
            serverUrlValues.put("SE_KEY", "slu");
            serverUrlValues.put("SE_VALUE", "https://sync.example/SyncServer/account/login");
            db.insert("clf_settings", null, serverUrlValues);

            ContentValues serverUrlValues1 = new ContentValues();
            serverUrlValues1.put("SE_KEY", "sfu");
            serverUrlValues1.put("SE_VALUE", "https://sync.example/SyncServer/account/forgotPassword");
            db.insert("clf_settings", null, serverUrlValues1);

            ContentValues serverUrlValues2 = new ContentValues();
            serverUrlValues2.put("SE_KEY", "scu");
            serverUrlValues2.put("SE_VALUE", "https://sync.example/SyncServer/account/createAccount");
            db.insert("clf_settings", null, serverUrlValues2);

            ContentValues serverUrlValues3 = new ContentValues();
            serverUrlValues3.put("SE_KEY", "scp");
            serverUrlValues3.put("SE_VALUE", "https://sync.example/SyncServer/account/changePassword");
            db.insert("clf_settings", null, serverUrlValues3);

            ContentValues serverUrlValues4 = new ContentValues();
            serverUrlValues4.put("SE_KEY", "ssu");
            serverUrlValues4.put("SE_VALUE", "https://sync.example/SyncServer/sync/sync");
            db.insert("clf_settings", null, serverUrlValues4);

            ContentValues serverUrlValues5 = new ContentValues();
            serverUrlValues5.put("SE_KEY", "tsu");
            serverUrlValues5.put("SE_VALUE", "http://sync.example/SyncServer/time/time");
            db.insert("clf_settings", null, serverUrlValues5);

		}

		/**
		 * The seeded value 3 falls to the default branch of the item query, mixing checked and
		 * unchecked items.
		 */
		public void prepopulateSettingsTableWithCheckedBehavior(SQLiteDatabase db) {

			// insert default checked behavior
			ContentValues checkedBehaviorValues = new ContentValues();
			checkedBehaviorValues.put("SE_KEY",
					"i_cb");
			checkedBehaviorValues.put("SE_VALUE",
					3);
			db.insert("clf_settings", null, checkedBehaviorValues);
		}

		/**
		 * Seeds the beta key that isAppBetaExpired reads.
		 */
		public void prepopulateSettingsTableWithBetaFlag(SQLiteDatabase db) {

			// insert the beta flag
			ContentValues lastValues = new ContentValues();
			lastValues.put("SE_KEY", "beta");
			lastValues.put("SE_VALUE", "1416027600000");
			db.insert("clf_settings", null, lastValues);

		}

		// method to prepopulate user name and password with "TEMP" and "TEMPPASS"
		public void prepopulateSettingsTableWithUserNamePassword(SQLiteDatabase db) {
			// Seeds placeholder credentials; getCloudSyncStatus returns 1 while the username is
			// still TEMP.
			ContentValues userNameValues = new ContentValues();
			userNameValues.put("SE_KEY", "u");
			userNameValues.put("SE_VALUE", "TEMP");
			db.insert("clf_settings", null, userNameValues);

			ContentValues userPassValues = new ContentValues();
			userPassValues.put("SE_KEY", "p");
			userPassValues.put("SE_VALUE", "TEMPPASS");
			db.insert("clf_settings", null, userPassValues);
		}

		// insert the default sort types for lists, categories and items
		public void prepopulateSettingsTableWithSortTypes(SQLiteDatabase db) {
			// Value 2 selects the manual order in every sort switch.
			ContentValues myListsSortValues = new ContentValues();
			myListsSortValues.put("SE_KEY", "myl_s");
			myListsSortValues.put("SE_VALUE", 2);
			db.insert("clf_settings", null, myListsSortValues);

			ContentValues categorySortValues = new ContentValues();
			categorySortValues.put("SE_KEY", "c_s");
			categorySortValues.put("SE_VALUE", 2);
			db.insert("clf_settings", null, categorySortValues);

			ContentValues listItemSortValues = new ContentValues();
			listItemSortValues.put("SE_KEY", "i_s");
			listItemSortValues.put("SE_VALUE", 2);
			db.insert("clf_settings", null, listItemSortValues);
		}

		// insert the default measurement unit
		public void prepopulateSettingsTableWithDefaultMeasurementUnit(SQLiteDatabase db) {
			// Seeds the default measurement unit index that getDefaultMeasurementUnitIndex
			// returns.
			ContentValues measurementUnitValues = new ContentValues();
			measurementUnitValues.put("SE_KEY",
					"l_mu");
			measurementUnitValues.put("SE_VALUE", "13");
			db.insert("clf_settings", null, measurementUnitValues);
		}

		/**
		 * Builds the solsavio folder path under external storage with a trailing slash.
		 */
		public static String getDefaultExternalStorageDirectory() {
			String defaultDir = Environment.getExternalStorageDirectory().getAbsolutePath();
			defaultDir = defaultDir + "/" + "solsavio" + "/";

			return defaultDir;
		}

		// insert the default export location for backups
		public void prepopulateSettingsTableWithExportLocation(SQLiteDatabase db) {
			// Seeds ex_p with the default folder.
			ContentValues lastValues = new ContentValues();
			String dir = getDefaultExternalStorageDirectory();
			lastValues.put("SE_KEY", "ex_p");
			lastValues.put("SE_VALUE", dir);
			db.insert("clf_settings", null, lastValues);

		}

		// insert the default last backup time to a week from current time
		public void prepopulateSettingsTableWithLastBackupTime(SQLiteDatabase db) {
			// Seeds l_b one week ahead of creation.
			ContentValues lastValues = new ContentValues();
			Date now = new Date();
			long nextweek = now.getTime() + 604800000L;
			lastValues.put("SE_KEY", "l_b");
			lastValues.put("SE_VALUE", nextweek);
			db.insert("clf_settings", null, lastValues);

		}

		// insert default time check values
		public void prepopulateSettingsTableWithTimeCheckValues(SQLiteDatabase db) {

			// l_ts -1 makes isItTimeToCheckTime return true on first use.
			ContentValues lastValues = new ContentValues();
			lastValues.put("SE_KEY", "l_ts");
			lastValues.put("SE_VALUE", -1);
			db.insert("clf_settings", null, lastValues);

			// ts_i holds the interval in milliseconds.
			ContentValues lastValues1 = new ContentValues();
			lastValues1.put("SE_KEY", "ts_i");
			lastValues1.put("SE_VALUE", 172800000L);
			db.insert("clf_settings", null, lastValues1);

		}

        // prepopulate the settings table with its default values
        public void prepopulateSettingsTable(SQLiteDatabase db) {
            // Each step inserts without checking for the key. The getters need exactly one row per
            // key, so this must run only once.
            try {
                //insert default export location for backups
                prepopulateSettingsTableWithExportLocation(db);

                // record the last backup time for future use
                prepopulateSettingsTableWithLastBackupTime(db);

                //insert default sort types
                prepopulateSettingsTableWithSortTypes(db);

                // insert default measurement unit
                prepopulateSettingsTableWithDefaultMeasurementUnit(db);

                // insert default checked behavior
                prepopulateSettingsTableWithCheckedBehavior(db);

                // beta flag
                prepopulateSettingsTableWithBetaFlag(db);

                // populate username password with temp values
                prepopulateSettingsTableWithUserNamePassword(db);

                // insert default time check values
                prepopulateSettingsTableWithTimeCheckValues(db);

                // insert cloud server urls
                prepopulateSettingsTableWithCloudServerUrls(db);
            } catch (Exception e) {
                // A failure is logged and creation goes on to import the lists.
                Log.e("uc_oncreate", "Error while creating settings table", e);
            }
        }

        /**
         * Creates a list at the highest order plus one, with counters at 1 and nothing synced,
         * plus a share row that makes the current username the owner (UL_O_STATUS 1). Runs in the
         * caller's transaction, if any.
         */
        public String addNewListWithoutTransaction(String listName, SQLiteDatabase db) {
            // Counts every list, deleted or not.
            int order = getMaxMyListsOrder(db) + 1;
            String myListsLinkId = GeneralUtility.getUUID();
            long mtime = GeneralUtility.getCurrentTime();

            // ML table entry for new list
            ContentValues myListValues = new ContentValues();
            myListValues.put("ML_ID", myListsLinkId);
            // Counter 1 and synced mark 0 make the whole new list part of the next upload.
            myListValues.put("ML_CURR_LATEST_CLIENT_DELTA", 1);
            myListValues.put("ML_CLIENT_DELTA_SENT_SERVER", 0);
            myListValues.put("ML_CLIENT_DELTA_SYNC_SERVER", 0);
            myListValues.put("ML_SERVER_DELTA", 0);
            myListValues.put("ML_MAX_DELTA", 1);
            myListValues.put("O_TITLE", listName);
            myListValues.put("O_TITLE_DELTA", 1);
            myListValues.put("O_TITLE_LMD", mtime);
            myListValues.put("O_STATUS", 1);
            myListValues.put("O_STATUS_DELTA", 1);
            myListValues.put("O_STATUS_LMD", mtime);
            myListValues.put("ML_ORDER", order);
            myListValues.put("ML_PERMIT", 1);
            db.insert("clf_my_lists", null, myListValues);

            //UL table entry for new list
            ContentValues userListValues = new ContentValues();
            // During onCreate this reads the username seeded just before.
            userListValues.put("UL_EMAIL_ID", getUsername(db));
            userListValues.put("ML_ID", myListsLinkId);
            userListValues.put("UL_MAX_DELTA", 1);
            userListValues.put("UL_ORDER", order);
            userListValues.put("UL_ORDER_DELTA", 1);
            userListValues.put("UL_ORDER_LMD", mtime);
            userListValues.put("UL_O_STATUS", 1);
            userListValues.put("UL_O_STATUS_DELTA", 1);
            userListValues.put("UL_O_STATUS_LMD", mtime);
            userListValues.put("UL_STATUS", 1);
            userListValues.put("UL_STATUS_DELTA", 1);
            userListValues.put("UL_STATUS_LMD", mtime);
            userListValues.put("UL_APP_ID", 41);
            userListValues.put("UL_APP_ID_DELTA", 1);
            userListValues.put("UL_APP_ID_LMD", mtime);
            // Returns the guid even when an insert fails.
            db.insert("clf_user_list", null, userListValues);
            return myListsLinkId;

        }

        /**
         * Highest ML_ORDER over every list, or 0 when there are none or on failure.
         */
        private int getMaxMyListsOrder(SQLiteDatabase db) {
            Cursor c = null;
            try {
                c = db.query(false, "clf_my_lists", null,
                        null, null, null, null, "ML_ORDER" + " DESC ", "1");
                if (c == null || c.getCount() < 1) {
                    return 0;
                }

                if (c.getCount() > 0) {
                    c.moveToFirst();
                }
                return c.getInt(c
                        .getColumnIndex("ML_ORDER"));

            } catch (Exception e) {
                Log.e("uc_mylists_query", "Unable to query for maximum my lists order ", e);
                return 0;
            } finally {
                if (c != null && !c.isClosed())
                    c.close();
            }
        }

        /**
         * Reads u with the raw db, so it works during onCreate before DBHelper has its connection.
         */
        private String getUsername(SQLiteDatabase db) {
            Cursor c = null;
            try {
                c = db.query(false, "clf_settings", null,
                        "SE_KEY" + " = '" +
                        "u" + "'", null, null, null, null, null);
                if (c == null || c.getCount() > 1 || c.getCount() < 1) {
                    return null;
                }

                if (c.getCount() > 0) {
                    c.moveToFirst();
                }

                return c.getString(c
                        .getColumnIndex("SE_VALUE"));

            } catch (Exception e) {
                Log.e("uc_settings_query", "Unable to query for username ", e);
                return null;
            } finally {
                if (c != null && !c.isClosed())
                    c.close();
            }
        }

        /**
         * Reads CSV rows. Column 0 holds a category; when it is empty, column 1 holds an item,
         * with checked, notes, quantity, amount and unit in columns 2 to 6. A row with neither
         * returns false and leaves earlier rows. Items attach to the latest category and all
         * deltas are 1.
         */
        public boolean insertListFromReader(Reader input, String listName, SQLiteDatabase db) {
            CsvReader reader = null;
            try {
                reader = new CsvReader(input);
                // Creates the list first, so every row below has a list to attach to.
                String myListsLinkId = addNewListWithoutTransaction(listName, db);
                if (myListsLinkId == null) {
                    return false;
                }

                String[] nextLine;
                int order = 1;
                int categoryOrder = 1;
                String categoryName = null;
                String itemName = null;
                String checked = null;
                String quantity = null;
                String notes = null;
                String measurementUnit = null;
                String measurementAmount = null;
                String categoryLinkId = null;
                long mtime = -1;
                String title = null;
                String itemLinkId = null;

                while ((nextLine = reader.readNext()) != null) {
                    // skip the header row
                    if (nextLine.length > 0 && (nextLine[0].toLowerCase().trim().equals("category"))) {
                        continue;
                    }
                    // Reset per row, so values never carry over from the previous line.
                    categoryName = null;
                    itemName = null;
                    checked = null;
                    quantity = null;
                    notes = null;
                    measurementUnit = null;
                    measurementAmount = null;

                    // A non-empty first column makes the row a category and ignores its other
                    // columns.
                    if (nextLine.length > 0 && !nextLine[0].trim().equals("")) {
                        categoryName = nextLine[0].trim();
                    } else if (nextLine.length > 1 && !nextLine[1].trim().equals("")) {
                        itemName = nextLine[1].trim();
                        if (nextLine.length > 2 && !nextLine[2].trim().equals("")) {
                            checked = nextLine[2].trim();
                        }
                        if (nextLine.length > 3 && !nextLine[3].trim().equals("")) {
                            notes = nextLine[3].trim();
                        }
                        if (nextLine.length > 4 && !nextLine[4].trim().equals("")) {
                            quantity = nextLine[4].trim();
                        }
                        if (nextLine.length > 5 && !nextLine[5].trim().equals("")) {
                            measurementAmount = nextLine[5].trim();
                        }
                        if (nextLine.length > 6 && !nextLine[6].trim().equals("")) {
                            measurementUnit = nextLine[6].trim();

                        }
                    } else {
                        // A blank row also ends the import with false.
                        return false;
                    }


                    if (categoryName != null) {
                        // Item orders restart at 1 for each category.
                        order = 1;
                        categoryLinkId = GeneralUtility.getUUID();
                        title = categoryName;
                        mtime = GeneralUtility.getCurrentTime();
                        ContentValues categoryValues = new ContentValues();
                        categoryValues.put("O_TITLE", title);
                        categoryValues.put("O_TITLE_DELTA", 1);
                        categoryValues.put("O_TITLE_LMD", mtime);
                        categoryValues.put("C_ORDER", categoryOrder);
                        categoryValues.put("C_ORDER_DELTA", 1);
                        categoryValues.put("C_ORDER_LMD", mtime);
                        // Categories are numbered 1, 2, 3 in file order.
                        ++categoryOrder;
                        categoryValues.put("C_ID", categoryLinkId);
                        categoryValues.put("ML_ID", myListsLinkId);
                        categoryValues.put("ML_ID_DELTA", 1);
                        categoryValues.put("ML_ID_LMD", mtime);
                        categoryValues.put("C_MAX_DELTA", 1);
                        categoryValues.put("ML_ID_DELTA", 1);
                        categoryValues.put("ML_ID_LMD", mtime);
                        categoryValues.put("O_STATUS", 1);
                        categoryValues.put("O_STATUS_DELTA", 1);
                        categoryValues.put("O_STATUS_LMD", mtime);
                        categoryValues.put("CREATED_BY", "_solsavio");
                        db.insert("clf_category", null, categoryValues);
                    } else if (itemName != null) {
                        itemLinkId = GeneralUtility.getUUID();
                        title = itemName;
                        mtime = GeneralUtility.getCurrentTime();
                        // clf_list entry for the new item
                        ContentValues listItemValues = new ContentValues();
                        listItemValues.put("I_MAX_DELTA", 1);
                        // Items before any category row get a null C_ID, which the NOT NULL column
                        // rejects, and the catch returns false.
                        listItemValues.put("C_ID", categoryLinkId);
                        listItemValues.put("C_ID_DELTA", 1);
                        listItemValues.put("C_ID_LMD", mtime);
                        listItemValues.put("ML_ID", myListsLinkId);
                        listItemValues.put("ML_ID_DELTA", 1);
                        listItemValues.put("ML_ID_LMD", mtime);
                        listItemValues.put("I_ID", itemLinkId);
                        // Only a lowercase y marks an item checked.
                        if (checked != null && "y".equals(checked)) {
                            listItemValues.put("STATE", 1);
                        } else {
                            listItemValues.put("STATE", 0);
                        }
                        listItemValues.put("STATE_DELTA", 1);
                        listItemValues.put("STATE_LMD", mtime);
                        listItemValues.put("I_ORDER", order);
                        listItemValues.put("I_ORDER_DELTA", 1);
                        listItemValues.put("I_ORDER_LMD", mtime);
                        // Example: three items under one category get orders 1, 2 and 3.
                        ++order;

                        listItemValues.put("O_TITLE", title);
                        listItemValues.put("O_TITLE_DELTA", 1);
                        listItemValues.put("O_TITLE_LMD", mtime);
                        listItemValues.put("CREATED_BY", "_solsavio");
                        // Notes are stored only when GeneralUtility.isValid accepts them;
                        // otherwise the note's delta and time are 0.
                        if (GeneralUtility.isValid(notes)) {
                            listItemValues.put("I_NOTES", notes);
                            listItemValues.put("I_NOTES_DELTA", 1);
                            listItemValues.put("I_NOTES_LMD", mtime);
                        } else {
                            listItemValues.put("I_NOTES_DELTA", 0);
                            listItemValues.put("I_NOTES_LMD", 0);
                        }
                        // GeneralUtility.getFloatValue converts the text, and its result is stored
                        // even when the quantity is absent.
                        float qty =  GeneralUtility.getFloatValue(quantity);
                        listItemValues.put("I_QTY", qty);
                        if (GeneralUtility.isValid(quantity)) {
                            listItemValues.put("I_QTY_DELTA", 1);
                            listItemValues.put("I_QTY_LMD", mtime);
                        } else {
                            // update the deltas appropriately
                            listItemValues.put("I_QTY_DELTA", 0);
                            listItemValues.put("I_QTY_LMD", 0);
                        }
                        float amt =  GeneralUtility.getFloatValue(measurementAmount);
                        // The unit is stored only alongside an amount.
                        if (GeneralUtility.isValid(amt)) {
                            listItemValues.put("I_MSR_A", amt);
                            listItemValues.put("I_MSR_A_DELTA", 1);
                            listItemValues.put("I_MSR_A_LMD", mtime);

                            if (GeneralUtility.isValid(measurementUnit)) {
                                listItemValues.put("I_MSR_U", measurementUnit);
                                listItemValues.put("I_MSR_U_DELTA", 1);
                                listItemValues.put("I_MSR_U_LMD", mtime);
                            } else {
                                listItemValues.put("I_MSR_U_DELTA", 0);
                                listItemValues.put("I_MSR_U_LMD", 0);
                            }
                        } else {
                            listItemValues.put("I_MSR_A_DELTA", 0);
                            listItemValues.put("I_MSR_A_LMD", 0);
                            listItemValues.put("I_MSR_U_DELTA", 0);
                            listItemValues.put("I_MSR_U_LMD", 0);
                        }
                        listItemValues.put("I_STATUS", 1);
                        listItemValues.put("I_STATUS_DELTA", 1);
                        listItemValues.put("I_STATUS_LMD", mtime);

                        db.insert("clf_list", null, listItemValues);
                    } else {
                        // Not reached, since the branch above returns false for rows with neither
                        // value.
                        return false;
                    }
                }

            } catch (Exception e) {
                Log.e("uc_fileio", "Error while reading the input file", e);
                return false;
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e3) {
                        // ignore
                    }
                }
            }
            // True only when every row was read and inserted.
            return true;
        }

        /**
         * Imports a raw resource as a list through insertListFromReader. Failures are only logged,
         * and the reader's false result is ignored.
         */
        public void prepopulateDb(SQLiteDatabase db, int resourceId, String listTitle) {
            BufferedReader  br = null;
            InputStream    is = null;
            try {
                is = this.context.getResources().openRawResource(resourceId);
                br = new BufferedReader(new InputStreamReader(is), 1016688);
                // The import runs on the given db, inside whatever transaction the caller holds.
                insertListFromReader(br, listTitle, db);
            } catch (Exception ex) {
                Log.e("uc_fileio", "Error while reading the input file", ex);
            } finally {
                if (br != null) {
                    try {
                        br.close();
                    }catch (Exception ex1) { }
                }
                if (is != null) {
                    try {
                        is.close();
                    }catch (Exception ex1) { }
                }
            }
        }

        /**
         * Adds delta, LMD and status columns to the three tables, creates the share table, gives
         * each active list a share row for TEMP as owner, adds indexes, seeds credential,
         * time-check and URL settings, and imports the help list.
         */
        public void performVersion5Changes(SQLiteDatabase db) throws android.database.SQLException {

            Cursor myListsCursor = null;

            try {
                // One time serves as the DEFAULT LMD for every existing row.
                long currentTime = GeneralUtility.getCurrentTime();
                // Every existing field starts at delta 1.
                int currentDelta = 1;
                // Matches the placeholder username that is seeded a few steps below.
                String user_email = "TEMP";

                // ALTER with DEFAULT fills existing rows: counters at 1, sync marks at 0 and
                // statuses at 1, so every row counts as active.
                db.execSQL("ALTER TABLE clf_my_lists ADD ML_CURR_LATEST_CLIENT_DELTA INTEGER DEFAULT " + 1
                        + ";"); //New Field. This holds the max delta that this list has on the client
                db.execSQL("ALTER TABLE clf_my_lists ADD ML_CLIENT_DELTA_SENT_SERVER INTEGER DEFAULT " + 0
                        + ";"); //New Field. This holds the client delta that was shared with the server
                db.execSQL("ALTER TABLE clf_my_lists ADD ML_CLIENT_DELTA_SYNC_SERVER INTEGER DEFAULT " + 0
                        + ";");//New Field. This holds the server synced client delta
                db.execSQL("ALTER TABLE clf_my_lists ADD ML_SERVER_DELTA INTEGER DEFAULT " + 0
                        + ";");//New Field. This holds the latest server delta that was synced in
                db.execSQL("ALTER TABLE clf_my_lists ADD ML_MAX_DELTA INTEGER DEFAULT " + 1
                        + ";");//New Field. This holds the max delta out of all fields for this record
                db.execSQL("ALTER TABLE clf_my_lists ADD O_TITLE_DELTA INTEGER DEFAULT " + 1
                        + ";");//New Field. This holds the delta for the title for this record.
                db.execSQL("ALTER TABLE clf_my_lists ADD O_TITLE_LMD INTEGER DEFAULT " + currentTime
                        + ";");//New Field. This holds the time when the title was last modified
                db.execSQL("ALTER TABLE clf_my_lists ADD O_STATUS INTEGER DEFAULT " + 1
                        + ";");//New Field. This holds the status for the record
                db.execSQL("ALTER TABLE clf_my_lists ADD O_STATUS_DELTA INTEGER DEFAULT " + 1
                        + ";");//New Field. This holds the delta for the status for this record.
                db.execSQL("ALTER TABLE clf_my_lists ADD O_STATUS_LMD INTEGER DEFAULT " + currentTime
                        + ";");//New Field. This holds the time when the status was last modified
                db.execSQL("ALTER TABLE clf_my_lists ADD ML_PERMIT INTEGER DEFAULT " + 1
                        + ";");//New Field.This holds the permission for the user to this particular list.


                db.execSQL("ALTER TABLE clf_category ADD ML_ID_DELTA INTEGER DEFAULT " + 1
                        + ";");//New Field. This holds the delta for the my lists link for this record.
                db.execSQL("ALTER TABLE clf_category ADD ML_ID_LMD INTEGER DEFAULT " + currentTime
                        + ";");//New Field. This holds the time when the my lists link was last modified
                db.execSQL("ALTER TABLE clf_category ADD C_MAX_DELTA INTEGER DEFAULT " + 1
                        + ";");//New Field. This holds the max delta out of all fields for this record
                db.execSQL("ALTER TABLE clf_category ADD O_TITLE_DELTA INTEGER DEFAULT " + 1
                        + ";");//New Field. This holds the delta for the title for this record.
                db.execSQL("ALTER TABLE clf_category ADD O_TITLE_LMD INTEGER DEFAULT " + currentTime
                        + ";");//New Field. This holds the time when the title was last modified
                db.execSQL("ALTER TABLE clf_category ADD O_STATUS INTEGER DEFAULT " + 1
                        + ";");//New Field. This holds the status for the record
                db.execSQL("ALTER TABLE clf_category ADD O_STATUS_DELTA INTEGER DEFAULT " + 1
                        + ";");//New Field. This holds the delta for the status for this record.
                db.execSQL("ALTER TABLE clf_category ADD O_STATUS_LMD INTEGER DEFAULT " + currentTime
                        + ";");//New Field. This holds the time when the status was last modified
                db.execSQL("ALTER TABLE clf_category ADD C_ORDER_DELTA INTEGER DEFAULT " + 1
                        + ";");//New Field. This holds the delta for the category order for this record.
                db.execSQL("ALTER TABLE clf_category ADD C_ORDER_LMD INTEGER DEFAULT " + currentTime
                        + ";");//New Field. This holds the time when the category order was last modified


                db.execSQL("ALTER TABLE clf_list ADD I_MAX_DELTA INTEGER DEFAULT " + 1
                        + ";");//New Field. This holds the max delta out of all fields for this record
                db.execSQL("ALTER TABLE clf_list ADD C_ID_DELTA INTEGER DEFAULT " + 1
                        + ";");//New Field. This holds the delta for the c id for this record.
                db.execSQL("ALTER TABLE clf_list ADD C_ID_LMD INTEGER DEFAULT " + currentTime
                        + ";");//New Field. This holds the time when the c id was last modified
                db.execSQL("ALTER TABLE clf_list ADD ML_ID_DELTA INTEGER DEFAULT " + 1
                        + ";");//New Field. This holds the delta for the my lists link for this record.
                db.execSQL("ALTER TABLE clf_list ADD ML_ID_LMD INTEGER DEFAULT " + currentTime
                        + ";");//New Field. This holds the time when the my lists link was last modified
                db.execSQL("ALTER TABLE clf_list ADD O_TITLE_DELTA INTEGER DEFAULT " + 1
                        + ";");//New Field. This holds the delta for the title for this record.
                db.execSQL("ALTER TABLE clf_list ADD O_TITLE_LMD INTEGER DEFAULT " + currentTime
                        + ";");//New Field. This holds the time when the title was last modified
                db.execSQL("ALTER TABLE clf_list ADD I_NOTES_DELTA INTEGER DEFAULT " + 1
                        + ";");//New Field. This holds the delta for the notes for this record.
                db.execSQL("ALTER TABLE clf_list ADD I_NOTES_LMD INTEGER DEFAULT " + currentTime
                        + ";");//New Field. This holds the time when the notes were last modified
                db.execSQL("ALTER TABLE clf_list ADD I_ORDER_DELTA INTEGER DEFAULT " + 1
                        + ";");//New Field. This holds the delta for the list item order for this record.
                db.execSQL("ALTER TABLE clf_list ADD I_ORDER_LMD INTEGER DEFAULT " + currentTime
                        + ";");//New Field. This holds the time when the list item order was last modified
                db.execSQL("ALTER TABLE clf_list ADD STATE_DELTA INTEGER DEFAULT " + 1
                        + ";");//New Field. This holds the delta for the state for this record.
                db.execSQL("ALTER TABLE clf_list ADD STATE_LMD INTEGER DEFAULT " + currentTime
                        + ";");//New Field. This holds the time when the state was last modified
                db.execSQL("ALTER TABLE clf_list ADD I_QTY_DELTA INTEGER DEFAULT " + 1
                        + ";");//New Field. This holds the delta for the quantity for this record.
                db.execSQL("ALTER TABLE clf_list ADD I_QTY_LMD INTEGER DEFAULT " + currentTime
                        + ";");//New Field. This holds the time when the quantity was last modified
                db.execSQL("ALTER TABLE clf_list ADD I_MSR_A_DELTA INTEGER DEFAULT " + 1
                        + ";");//New Field. This holds the delta for the measurement amount for this record.
                db.execSQL("ALTER TABLE clf_list ADD I_MSR_A_LMD INTEGER DEFAULT " + currentTime
                        + ";");//New Field. This holds the time when the measurement amount was last modified
                db.execSQL("ALTER TABLE clf_list ADD I_MSR_U_DELTA INTEGER DEFAULT " + 1
                        + ";");//New Field. This holds the delta for the uom for this record.
                db.execSQL("ALTER TABLE clf_list ADD I_MSR_U_LMD INTEGER DEFAULT " + currentTime
                        + ";");//New Field. This holds the time when the uom was last modified
                db.execSQL("ALTER TABLE clf_list ADD I_STATUS INTEGER DEFAULT " + 1
                        + ";");//New Field. This holds the status for the record
                db.execSQL("ALTER TABLE clf_list ADD I_STATUS_DELTA INTEGER DEFAULT " + 1
                        + ";");//New Field. This holds the delta for the status for this record.
                db.execSQL("ALTER TABLE clf_list ADD I_STATUS_LMD INTEGER DEFAULT " + currentTime
                        + ";");//New Field. This holds the time when the status was last modified

                // The same share table that onCreate builds.
                db.execSQL("CREATE TABLE clf_user_list (_id INTEGER PRIMARY KEY autoincrement, UL_EMAIL_ID TEXT NOT NULL, ML_ID TEXT NOT NULL, " +
                        "UL_MAX_DELTA INTEGER, UL_ORDER INTEGER, UL_ORDER_DELTA INTEGER, " +
                        "UL_ORDER_LMD INTEGER, UL_O_STATUS INTEGER, UL_O_STATUS_DELTA INTEGER," +
                        " UL_O_STATUS_LMD INTEGER, UL_APP_ID INTEGER, UL_APP_ID_DELTA INTEGER, " +
                        "UL_APP_ID_LMD INTEGER, UL_STATUS INTEGER, UL_STATUS_DELTA INTEGER, " +
                        "UL_STATUS_LMD INTEGER);");


                //Link all existing active lists to one default user
                myListsCursor = db.query(false, "clf_my_lists", null, "O_STATUS = 1 and " +
                        "ML_PERMIT = 1", null, null, null, "ML_ORDER ASC ", null);

                // Each visible list gets a share row with its order, owner status 1 and status 1.
                if (myListsCursor != null && myListsCursor.getCount() > 0) {
                    boolean success = myListsCursor.moveToFirst();


                    while (success) {
                        String myListsLinkId = myListsCursor.getString(myListsCursor.getColumnIndex("ML_ID"));
                        int myListsOrder = myListsCursor.getInt(myListsCursor.getColumnIndex("ML_ORDER"));

                        ContentValues userListValues = new ContentValues();
                        userListValues.put("UL_EMAIL_ID", user_email);
                        userListValues.put("ML_ID", myListsLinkId);
                        userListValues.put("UL_MAX_DELTA", currentDelta);
                        userListValues.put("UL_ORDER", myListsOrder);
                        userListValues.put("UL_ORDER_DELTA", currentDelta);
                        userListValues.put("UL_ORDER_LMD", currentTime);
                        userListValues.put("UL_O_STATUS", 1);
                        userListValues.put("UL_O_STATUS_DELTA", currentDelta);
                        userListValues.put("UL_O_STATUS_LMD", currentTime);
                        userListValues.put("UL_STATUS", 1);
                        userListValues.put("UL_STATUS_DELTA", currentDelta);
                        userListValues.put("UL_STATUS_LMD", currentTime);
                        userListValues.put("UL_APP_ID", 41);
                        userListValues.put("UL_APP_ID_DELTA", currentDelta);
                        userListValues.put("UL_APP_ID_LMD", currentTime);
                        db.insert("clf_user_list", null, userListValues);

                        success = myListsCursor.moveToNext();
                    }//while (success) {
                }//if (myListsCursor != null && myListsCursor.getCount() > 0) {

                // Creates the indexes for the new columns.
                db.execSQL("CREATE INDEX MY_LISTS_MAX_DELTA_IX ON clf_my_lists (ML_MAX_DELTA ASC);");
                db.execSQL("CREATE INDEX MY_LISTS_STATUS_IX ON clf_my_lists (O_STATUS ASC);");
                db.execSQL("CREATE INDEX MY_LISTS_PERMIT_IX ON clf_my_lists (ML_PERMIT ASC);");

                db.execSQL("CREATE INDEX LIST_ITEMS_MAX_DELTA_IX ON clf_list (I_MAX_DELTA ASC);");
                db.execSQL("CREATE INDEX LIST_ITEM_STATUS_IX ON clf_list (I_STATUS ASC);");

                db.execSQL("CREATE INDEX CATEGORY_LIST_LINK_ID_IX ON clf_category (C_ID ASC);");
                db.execSQL("CREATE INDEX CATEGORY_STATUS_IX ON clf_category (O_STATUS ASC);");

                db.execSQL("CREATE INDEX USER_LIST_EMAIL_ID_IX ON clf_user_list (UL_EMAIL_ID ASC);");
                db.execSQL("CREATE INDEX USER_LIST_MY_LISTS_LINK_IX ON clf_user_list (ML_ID ASC);");
                db.execSQL("CREATE INDEX USER_LIST_MAX_DELTA_IX ON clf_user_list (UL_MAX_DELTA ASC);");
                db.execSQL("CREATE INDEX USER_LIST_ORDER_IX ON clf_user_list (UL_ORDER ASC);");

                // Seeds u and p so getUsername finds the TEMP placeholder.
                prepopulateSettingsTableWithUserNamePassword(db);
                prepopulateSettingsTableWithTimeCheckValues(db);
                prepopulateSettingsTableWithCloudServerUrls(db);

                // The help list is imported under a separate title from the one onCreate uses.
                prepopulateDb(db, R.raw.help, "Help For Updated Version");

            } catch (android.database.SQLException ex) {
                // Rethrown so onUpgrade can roll back.
                throw ex;
            } finally {
                if (myListsCursor != null && !myListsCursor.isClosed()) {
                    myListsCursor.close();
                }
            }

        }

        /**
         * Copies modified titles into O_TITLE, adds ML_ORDER numbered by title, adds the notes,
         * quantity, amount and unit columns, and seeds the sort, unit, checked and beta settings.
         */
        public void performVersion4Changes(SQLiteDatabase db) throws android.database.SQLException {

            Cursor listCursor = null;
            Cursor catCursor = null;
            Cursor myListsCursor = null;

            try {
                //Move any modified item titles into the original title and clear the modified title
                listCursor = db.query(false, "clf_list", null, "M_TITLE IS NOT NULL", null, null,
                        null, null, null);
                if (listCursor != null && listCursor.getCount() > 0) {
                    boolean success = listCursor.moveToFirst();

                    while (success) {
                        String itemModifiedTitle = listCursor.getString(listCursor
                                .getColumnIndex("M_TITLE"));

                        long itemId = listCursor.getLong(listCursor
                                .getColumnIndex("_id"));

                        ContentValues updateValues = new ContentValues();
                        updateValues.put("O_TITLE", itemModifiedTitle);
                        // M_TITLE is set to the empty string rather than NULL, so a second pass
                        // would match these rows again.
                        updateValues.put("M_TITLE", "");
                        db.update("clf_list", updateValues, "_id = " + itemId, null);

                        success = listCursor.moveToNext();
                    }//while (success) {
                    listCursor.close();
                }// if (listCursor != null && listCursor.getCount() > 0) {

                //Move any modified category titles into the original title and clear the modified title
                catCursor = db.query(false, "clf_category", null, "M_TITLE IS NOT NULL", null, null,
                        null, null, null);
                if (catCursor != null && catCursor.getCount() > 0) {
                    boolean success = catCursor.moveToFirst();

                    while (success) {
                        String categoryModifiedTitle = catCursor.getString(catCursor
                                .getColumnIndex("M_TITLE"));

                        long categoryId = catCursor.getLong(catCursor
                                .getColumnIndex("_id"));

                        ContentValues updateValues = new ContentValues();
                        updateValues.put("O_TITLE", categoryModifiedTitle);
                        updateValues.put("M_TITLE", "");
                        db.update("clf_category", updateValues, "_id = " + categoryId, null);

                        success = catCursor.moveToNext();
                    }//while (success) {
                    catCursor.close();
                }//if (catCursor != null && catCursor.getCount() > 0) {

                db.execSQL("CREATE INDEX LIST_ITEM_TITLE_IX ON clf_list (O_TITLE ASC);");
                db.execSQL("CREATE INDEX CATEGORY_TITLE_IX ON clf_category (O_TITLE ASC);");

                db.execSQL("ALTER TABLE clf_my_lists ADD ML_ORDER INTEGER;");
                db.execSQL("CREATE INDEX MY_LISTS_ORDER_IX ON clf_my_lists (ML_ORDER ASC);");

                // The initial list order is alphabetical by title, the first title getting 1.
                myListsCursor = db.query(false, "clf_my_lists", null, null,
                        null, null, null, "O_TITLE ASC ", null);

                if (myListsCursor != null && myListsCursor.getCount() > 0) {
                    // Positioned before the first row, so moveToNext reads every row.
                    myListsCursor.moveToPosition(-1);
                    int finalTitleOrder = 1;
                    // Row ids are collected before any update, so the cursor is closed before
                    // writing.
                    Map<Long, Integer> myListsLocalPkOrderMap = new HashMap<Long, Integer>();
                    while (myListsCursor.moveToNext()) {
                        long localPk = myListsCursor.getLong(myListsCursor.getColumnIndex("_id"));

                        myListsLocalPkOrderMap.put(localPk, finalTitleOrder);
                        finalTitleOrder++;
                    }//while (myListsCursor.moveToNext()) {

                    myListsCursor.close();

                    Set<Long> setOfKeys = myListsLocalPkOrderMap.keySet();
                    for (long myListLocalId : setOfKeys) {

                        ContentValues updateMyListsValues = new ContentValues();
                        updateMyListsValues.put("ML_ORDER", myListsLocalPkOrderMap.get(myListLocalId));
                        // Each list gets its alphabetical position as ML_ORDER.
                        db.update("clf_my_lists", updateMyListsValues, "_id = " + myListLocalId, null);
                    }

                }//if (myListsCursor != null && myListsCursor.getCount() > 0) {

                prepopulateSettingsTableWithSortTypes(db);

                db.execSQL("ALTER TABLE clf_list ADD I_NOTES TEXT;");
                // Existing items get -1999999.0 for quantity and amount from the column default.
                db.execSQL("ALTER TABLE clf_list ADD I_QTY REAL DEFAULT -1999999.0;");
                db.execSQL("ALTER TABLE clf_list ADD I_MSR_A REAL DEFAULT -1999999.0;");
                db.execSQL("ALTER TABLE clf_list ADD I_MSR_U TEXT;");
                db.execSQL("CREATE INDEX LIST_ITEM_NOTES_IX ON clf_list (I_NOTES ASC);");

                prepopulateSettingsTableWithDefaultMeasurementUnit(db);
                prepopulateSettingsTableWithCheckedBehavior(db);
                prepopulateSettingsTableWithBetaFlag(db);
            } catch (android.database.SQLException ex) {
                // Rethrown so onUpgrade rolls the whole upgrade back.
                throw ex;
            } finally {
                if (listCursor != null && !listCursor.isClosed()) {
                    listCursor.close();
                }
                if (catCursor != null && !catCursor.isClosed()) {
                    catCursor.close();
                }
                if (myListsCursor != null && !myListsCursor.isClosed()) {
                    myListsCursor.close();
                }
            }
        }

        /**
         * Handles only upgrades to 5 from 2, 3 or 4. Each path runs in one transaction and
         * rethrows SQLException after rolling back; any other version pair changes nothing.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

            if (oldVersion == 2 && newVersion == 5) {
                Cursor catCursor = null;

                // Every step of the upgrade from version 2 commits together.
                db.beginTransaction();

                try {

                    db.execSQL("CREATE TABLE clf_copmov (_id INTEGER PRIMARY KEY autoincrement, CM_TY INTEGER, CM_TY_ID INTEGER, " +
                            "CM_TY_NAME TEXT, CM_CP_MV INTEGER);");

                    db.execSQL("CREATE TABLE clf_settings (_id INTEGER PRIMARY KEY autoincrement, SE_KEY TEXT NOT NULL, " +
                            "SE_VALUE TEXT NOT NULL);");

                    // Version 2 had a single list, so a minimal list table is created and widened
                    // later by the version 4 and 5 steps.
                    db.execSQL("CREATE TABLE clf_my_lists (_id INTEGER PRIMARY KEY autoincrement, O_TITLE TEXT NOT NULL, ML_ID TEXT NOT NULL);");

                    // The DEFAULT fills existing rows until the real list id is set below.
                    db.execSQL("ALTER TABLE clf_category ADD ML_ID TEXT NOT NULL DEFAULT 'defaultLink';");

                    db.execSQL("ALTER TABLE clf_list ADD ML_ID TEXT NOT NULL DEFAULT 'defaultLink';");

                    db.execSQL("CREATE INDEX SETTINGS_KEY_IX ON clf_settings (SE_KEY ASC);");

                    db.execSQL("CREATE INDEX MY_LISTS_TITLE_IX ON clf_my_lists (O_TITLE ASC);");
                    db.execSQL("CREATE INDEX MY_LISTS_LINK_IX ON clf_my_lists (ML_ID ASC);");
                    db.execSQL("CREATE INDEX LIST_ITEMS_MY_LISTS_LINK_IX ON clf_list (ML_ID ASC);");
                    db.execSQL("CREATE INDEX CAT_MY_LISTS_LINK_IX ON clf_category (ML_ID ASC);");

                    prepopulateSettingsTableWithExportLocation(db);
                    prepopulateSettingsTableWithLastBackupTime(db);

                    //The category with C_ID 0 holds the list title; move it into the new my lists table
                    catCursor = db.query(false, "clf_category", null, "C_ID = 0.0", null, null, null, null, null);
                    // The default title when no such category exists.
                    String categoryTitle = "Chores List";
                    if (catCursor != null && catCursor.getCount() > 0) {
                        catCursor.moveToFirst();
                        categoryTitle = catCursor.getString(catCursor.getColumnIndex("O_TITLE"));
                        // The title row is removed, so it does not show as a category.
                        db.delete("clf_category", "C_ID = 0.0", null);
                    }//if (catCursor != null && catCursor.getCount() > 0) {

                    // The link id is built from the current time in milliseconds, a dot and a
                    // random number from 0 to 99.
                    String mylistsLink = System.currentTimeMillis() + "." + ((int) (Math.random() * 100));
                    ContentValues myListsValues = new ContentValues();
                    myListsValues.put("ML_ID", mylistsLink);
                    myListsValues.put("O_TITLE", categoryTitle);
                    db.insert("clf_my_lists", null, myListsValues);

                    ContentValues listItemValues = new ContentValues();
                    listItemValues.put("ML_ID", mylistsLink);
                    // Every existing item and category is moved into that single list.
                    db.update("clf_list", listItemValues, null, null);

                    ContentValues categoryValues = new ContentValues();
                    categoryValues.put("ML_ID", mylistsLink);
                    db.update("clf_category", categoryValues, null, null);

                    // Then items with STATE 2 and categories with STATE 1 are hard-deleted before
                    // the version 4 steps.
                    db.delete("clf_list", "STATE = 2", null);
                    db.delete("clf_category", "STATE = 1", null);

                    //Apply the version 4 and 5 changes for this upgrade
                    performVersion4Changes(db);
                    performVersion5Changes(db);

                    db.setTransactionSuccessful();
                }//try {
                catch (android.database.SQLException ex) {
                    Log.e("uc_onupdate", "Error while updating DB from version =" + oldVersion + " to version =" + newVersion, ex);
                    throw ex;
                }//catch (android.database.SQLException ex) {
                finally {
                    if (catCursor != null && !catCursor.isClosed()) {
                        catCursor.close();
                    }
                    db.endTransaction();
                }//finally {

                // Returns so the later version checks do not run again.
                return;
            }//if (oldVersion == 2 && newVersion == 5)


            if (oldVersion == 3 && newVersion == 5) {

                db.beginTransaction();

                try {

                    //Apply the version 4 and 5 changes for this upgrade
                    performVersion4Changes(db);
                    // Version 5 runs after version 4 in the same transaction.
                    performVersion5Changes(db);

                    db.setTransactionSuccessful();
                }//try {
                catch (android.database.SQLException ex) {
                    Log.e("uc_onupdate", "Error while updating DB from version =" + oldVersion + " to version =" + newVersion, ex);
                    throw ex;
                }//catch (android.database.SQLException ex) {
                finally {
                    db.endTransaction();
                }//finally {

                return;
            }//if (oldVersion == 3 && newVersion == 5)

            if (oldVersion == 4 && newVersion == 5) {

                db.beginTransaction();

                try {

                    //We do version 5 changes for this upgrade.
                    performVersion5Changes(db);

                    db.setTransactionSuccessful();
                }//try {
                catch (android.database.SQLException ex) {
                    Log.e("uc_onupdate", "Error while updating DB from version =" + oldVersion + " to version =" + newVersion, ex);
                    throw ex;
                }//catch (android.database.SQLException ex) {
                finally {
                    db.endTransaction();
                }//finally {
            }//if (oldVersion == 4 && newVersion == 5)
        }
    }
}
