package com.solsavio.choreslistfrgoog.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import com.solsavio.choreslistfrgoog.model.Category;
import com.solsavio.choreslistfrgoog.model.ItemList;
import com.solsavio.choreslistfrgoog.model.MyList;
import com.solsavio.choreslistfrgoog.model.UserList;
import com.solsavio.choreslistfrgoog.utility.GeneralUtility;
import java.util.ArrayList;
import java.util.List;

/**
 * Data access over the app's SQLite tables; callers get model objects or cursors, and failures are
 * logged and turned into null or empty results rather than thrown.
 */
public class DBHelper {

    private SQLiteDatabase db;

    // checkedOptionOverride of -1 falls back to the stored checked behavior
    public Cursor getAllItemsCursorInSortedOrder(String categoryLinkId, int checkedOptionOverride) {
        // Returns null when the query throws; otherwise the caller owns the returned cursor and
        // must close it.
        Cursor cursor = null;
        try {
            int sortType = getItemSortType();
            int checkedBehavior = checkedOptionOverride;
            // A stored value outside 0..2 also lands in the default branches below, which list
            // checked and unchecked rows together with no STATE ordering.
            if (checkedBehavior == -1) {
                checkedBehavior = getCheckedBehavior();
            }
            String[] selectionArgs = new String[] { String.valueOf(categoryLinkId) };
            // Sort type 0 orders by title A to Z, 1 by title Z to A, and anything else by the
            // manual I_ORDER position.
            switch (sortType) {
                case 0:
                    switch (checkedBehavior) {
                        case 0:
                            // Checked behavior 0 hides rows whose STATE is not 0; behaviors 1 and
                            // 2 keep them and group by STATE ascending or descending ahead of the
                            // main sort key.
                            cursor = db.query(false, "clf_list", null, "C_ID = ? and STATE = 0 and I_STATUS = 1", selectionArgs, null, null, "O_TITLE COLLATE NOCASE ASC ", null);
                            break;
                        case 1:
                            cursor = db.query(false, "clf_list", null, "C_ID = ? and I_STATUS = 1", selectionArgs, null, null, "STATE ASC, O_TITLE COLLATE NOCASE ASC ", null);
                            break;
                        case 2:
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
                            cursor = db.query(false, "clf_list", null, "C_ID = ? and STATE = 0 and I_STATUS = 1", selectionArgs, null, null, "I_ORDER ASC ", null);
                            break;
                        case 1:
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
            // Closes a cursor that was already opened when a later step failed, so the caller
            // never receives a half-used cursor.
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
                cursor = null;
            }
        }
        return cursor;
    }

    public MyList getMyList(Long id) {
        Cursor c = null;
        MyList myList = null;
        try {
            // The id is concatenated into the where clause, so a null id becomes the text "_id =
            // null", which matches no row and yields null.
            c = db.query(false, "clf_my_lists", null, "_id = " + id, null, null, null, null, null);
            // Only an exact single match is accepted; zero rows or a duplicate key both return
            // null instead of picking one row.
            if ((c != null && c.getCount() > 1) || c == null || c.getCount() < 1) {
                return null;
            }
            // Always true once the check above passes; the cursor must sit on the first row before
            // its columns are read.
            if (c.getCount() > 0) {
                c.moveToFirst();
            }
            // If the query throws, the exception is logged and null is returned, the same result
            // as a missing row.
            myList = extractMyListFromCursor(c);
        } catch (Exception e) {
            Log.e("uc_mylists_query", "Unable to query for mylist id " + id, e);
        } finally {
            // The finally block closes the cursor on every path, including the early return of
            // null.
            if (c!=null && !c.isClosed()) {
                c.close();
            }
        }
        return myList;
    }

    public MyList getMyList(String myListsLinkId) {
        Cursor c = null;
        MyList myList = null;
        try {
            // The link id goes in as a bound argument; String.valueOf turns a null link id into
            // the literal text "null".
            c = db.query(false, "clf_my_lists", null, "ML_ID = ?", new String[] { String.valueOf(myListsLinkId) }, null, null, null, null);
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

    public Category getCategory(String categoryListLinkId) {
        Cursor c = null;
        Category category = null;
        try {
            c = db.query(false, "clf_category", null, "C_ID = ?", new String[] { String.valueOf(categoryListLinkId) }, null, null, null, null);
            // Same single-row rule as the list lookups: no match or more than one match gives
            // null.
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

    public Category getCategory(Long id) {
        Cursor c = null;
        Category category = null;
        try {
            // Numeric id lookup by concatenation, as in getMyList(Long).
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

    public UserList getUserList(String emailId, String myListsLinkId) {
        Cursor c = null;
        UserList userList = null;
        try {
            // A user list row is keyed by the pair of email id and list link id, and only a single
            // match is accepted.
            c = db.query(false, "clf_user_list", null, "UL_EMAIL_ID = ? and ML_ID = ?", new String[] { String.valueOf(emailId), String.valueOf(myListsLinkId) }, null, null, null, null);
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
     * Never returns null; an empty list means either no rows or a logged query failure, and a
     * caller cannot tell the two apart.
     */
    public List<MyList> getAllLists() {
        Cursor c = null;
        List<MyList> allLists = new ArrayList<MyList>();
        try {
            c = getAllListsCursorInSortedOrder();
            if (c == null || c.getCount() < 1) {
                return allLists;
            }
            if (c.getCount() > 0) {
                // Rows are added in the order the cursor returns them, so this list keeps the
                // sorted-cursor order.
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
     * sinceDelta limits the categories to those the cursor query treats as changed after that
     * delta, and the results are scoped to one list.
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
     * A list counts as shared only when more than one undeleted user list row exists for it; the
     * owner's own row alone gives false.
     */
    public boolean isListShared(String myListsLinkId) {
        boolean shared = false;
        List<UserList> allSharedUserLists = getAllUnDeletedUserListsForSync(myListsLinkId);
        // A failed query produces an empty list here, so an error reads as "not shared".
        if (allSharedUserLists != null && allSharedUserLists.size()>1) {
            shared = true;
        }
        return shared;
    }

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
     * Column lookups by name throw if the cursor lacks a column, so the query must select these
     * columns, which every caller here does by passing a null projection.
     */
    private static MyList extractMyListFromCursor(Cursor c) {
        MyList myList = null;
        myList = new MyList();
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
        myList.setCurrentLatestClientDelta(c.getLong(c.getColumnIndex("ML_CURR_LATEST_CLIENT_DELTA")));
        myList.setClientDeltaSentToServer(c.getLong(c.getColumnIndex("ML_CLIENT_DELTA_SENT_SERVER")));
        myList.setClientDeltaSyncedWithServer(c.getLong(c.getColumnIndex("ML_CLIENT_DELTA_SYNC_SERVER")));
        myList.setServerDeltaAlreadySyncedWithClient(c.getLong(c.getColumnIndex("ML_SERVER_DELTA")));
        return myList;
    }

    /**
     * Public so other classes can build a UserList from their own clf_user_list cursor, which must
     * include every column read here.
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
        userList.setAppId(c.getInt(c.getColumnIndex("UL_APP_ID")));
        userList.setAppIdDelta(c.getLong(c.getColumnIndex("UL_APP_ID_DELTA")));
        userList.setAppIdLmd(c.getLong(c.getColumnIndex("UL_APP_ID_LMD")));
        return userList;
    }

    public ItemList getItem(Long id) {
        Cursor c = null;
        ItemList listItem = null;
        try {
            // Item lookup by row id; null comes back for no match, duplicates or a query error.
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

    public ItemList getItem(String itemGuid) {
        Cursor c = null;
        ItemList listItem = null;
        try {
            // Lookup by the item's I_ID value rather than the local row id.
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
     * Runs no transaction of its own, so the caller must open one to keep the two updates atomic.
     */
    private int editMyListsOrderWithoutTransaction(String myListsLinkId, int newOrder, long delta) {
        int totalRowsAffected = 0;
        ContentValues values = new ContentValues();
        values.put("ML_ORDER", newOrder);
        // The list's own order is written without any delta or timestamp, while the user-list row
        // below records the change along with its delta.
        totalRowsAffected += db.update("clf_my_lists", values, "ML_ID = ?", new String[] { String.valueOf(myListsLinkId) });

        String username = getUsername();
        long currentTime = GeneralUtility.getCurrentTime();
        ContentValues values1 = new ContentValues();
        values1.put("UL_MAX_DELTA", delta);
        values1.put("UL_ORDER", newOrder);
        values1.put("UL_ORDER_DELTA", delta);
        values1.put("UL_ORDER_LMD", currentTime);
        // Only the current user's row is updated, so every other user's ordering of the same list
        // is left unchanged.
        totalRowsAffected += db.update("clf_user_list", values1, "ML_ID = ? and UL_EMAIL_ID = ?",
                new String[] { String.valueOf(myListsLinkId), String.valueOf(username) });

        // The result sums rows from both tables; for example, 1 list row and 1 user row give 2, so
        // a result of 1 means one of the two tables had no matching row.
        return totalRowsAffected;
    }

    public void editCategory(Long id, String categoryTitle) {
        int totalRowsAffected = 0;
        // The category update and the list's latest client delta bump must commit together,
        // otherwise the delta counter and the row's recorded delta drift apart.
        db.beginTransaction();
        try {
            // If no category has this id, getCategory returns null and the next line throws; the
            // catch logs it and the transaction ends without being marked successful, so nothing
            // is written.
            Category category = getCategory(id);
            String myListsLinkId = category.getMyListsLinkId();
            // Each edit takes the next delta number for the list; for example, a current latest of
            // 41 stamps 42 on the title, on C_MAX_DELTA, and as the new latest.
            long newCurrentLatestClientDelta = getCurrentLatestClientDelta(myListsLinkId) + 1;
            long currentTime = GeneralUtility.getCurrentTime();
            ContentValues values = new ContentValues();
            values.put("O_TITLE", categoryTitle);
            values.put("O_TITLE_DELTA", newCurrentLatestClientDelta);
            values.put("O_TITLE_LMD", currentTime);
            values.put("C_MAX_DELTA", newCurrentLatestClientDelta);
            totalRowsAffected = db.update("clf_category", values, "_id = " + id, null);

            // The list's latest client delta advances only when a row actually changed, so an
            // update that matches nothing consumes no delta number.
            if (totalRowsAffected>0) {
                updateCurrentLatestClientDeltaWithoutTransaction(myListsLinkId, newCurrentLatestClientDelta);
            }
            // Reached only when no exception occurred; otherwise endTransaction rolls back both
            // writes.
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e("uc_cat_update", "Unable to update category with id =" + id, e);
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Runs no transaction of its own; the caller supplies the delta and is responsible for
     * advancing the list's latest client delta to match.
     */
    private int editCategoryOrderWithoutTransaction(Long id, int newOrder, long delta) {
        long currentTime = GeneralUtility.getCurrentTime();
        ContentValues values = new ContentValues();
        values.put("C_ORDER", newOrder);
        values.put("C_ORDER_DELTA", delta);
        values.put("C_ORDER_LMD", currentTime);
        // C_MAX_DELTA is set to this delta outright rather than to the larger of the old and new
        // values, so the caller must pass a delta no smaller than the row's current one.
        values.put("C_MAX_DELTA", delta);
        int totalRowsAffected = db.update("clf_category", values, "_id = " + id, null);
        return totalRowsAffected;
    }
}
