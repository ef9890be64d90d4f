package com.solsavio.choreslistfrgoog.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.solsavio.choreslistfrgoog.R;
import com.solsavio.choreslistfrgoog.model.ItemList;
import com.solsavio.choreslistfrgoog.model.UserList;
import com.solsavio.choreslistfrgoog.utility.GeneralUtility;
import java.io.FileReader;
import java.util.Date;

public class DBHelper {

	private SQLiteDatabase db;
	private final DBOpenHelper dbOpenHelper;

	/**
	 * Duplicates an item and places the copy directly after the original, all in one transaction;
	 * any exception rolls back everything and returns false.
	 */
	public boolean duplicateItem(Long itemIdToDuplicate) {
		db.beginTransaction();
        try {
			ItemList fromItem = getItem(itemIdToDuplicate);
			// Returning inside the try still runs endTransaction in finally; with no
			// setTransactionSuccessful the empty transaction rolls back.
			if (fromItem == null) {
				return false;
			}
			String fromItemCategoryLinkId = fromItem.getCategoryLinkId();
			String fromItemMyListsLinkId = fromItem.getMyListsLinkId();
			String currentNameOfItem = fromItem.getTitle();
			// The copy keeps the original's category, list, notes, quantity and measurement, and
			// gets " Copy" appended to its title.
			String newNameOfItem = currentNameOfItem + " Copy";
			long toItemId = addNewItem(newNameOfItem, fromItemCategoryLinkId,
					fromItemMyListsLinkId, fromItem.getNotes(),
					fromItem.getQuantity(), fromItem.getMeasurementAmount(),
					fromItem.getMeasurementUnit());
			ItemList toItem = getItem(toItemId);

			int fromItemOrder = fromItem.getOrder();
			int toItemOrder = toItem.getOrder();

			// Assumes an item follows the original in its category; a null result throws, is
			// logged, and the transaction rolls back.
			ItemList nextItemList = getNextItemList(fromItemOrder, fromItemCategoryLinkId);
			int nextItemListOrder = nextItemList.getOrder();
			// One new delta is taken from the list that owns the next item and reused for every
			// step of the move below.
			long newCurrentLatestClientDelta = getCurrentLatestClientDelta(nextItemList.getMyListsLinkId()) + 1;

			// move the copy up until it sits right after the original
			while (toItemOrder != nextItemListOrder && toItemOrder > 0) {
				toItemOrder = moveUpItemListWithoutTransaction(toItem.getId(), newCurrentLatestClientDelta);
			}
			// The list's latest client delta is advanced only once, after all moves, so it equals
			// the delta stamped on each moved row.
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
	 * Writes the password row and the initial last-accessed row; these are two separate inserts
	 * with no transaction, so a failure can leave only the first.
	 */
	public void insertPersonalPassword(String hashedPassword) {
		try {
			ContentValues values = new ContentValues();
            values.put("SE_KEY", "p_p");
            values.put("SE_VALUE", hashedPassword);
            db.insert("clf_settings", null, values);
            values = new ContentValues();
            values.put("SE_KEY", "l_a");
            values.put("SE_VALUE", (new Date()).getTime());
            db.insert("clf_settings", null, values);
		} catch (Exception e) {
			Log.e("uc_settings_query", "Unable to insert password", e);
		}
	}

    /**
     * Only arguments that pass GeneralUtility.isValid overwrite their setting; others keep their
     * stored value. All updates commit together or not at all.
     */
    public void updateCloudSettings(String timeIntervalCheck, String timeCheckUrl, String syncServerUrl, String changePasswordUrl, String createUsernameUrl, String forgotPasswordUrl, String loginUrl) {
        db.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            if (GeneralUtility.isValid(timeIntervalCheck)) {
                // Only the interval value is trimmed; the URLs are stored as given.
                values.put("SE_VALUE", timeIntervalCheck.trim());
                // update changes existing rows only; if the key row is absent nothing is written.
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

            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e("uc_settings_query", "Unable to update cloud settings", e);
        } finally {
            db.endTransaction();
        }
    }

	/**
	 * The timestamp is only refreshed while a personal password exists, since 'l_a' is written and
	 * deleted together with 'p_p'.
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

	public void updateMyListsSortType(int myListsSort) {
		updateSortType("myl_s", myListsSort);
	}

	public void updateCategorySortType(int catSort) {
		updateSortType("c_s", catSort);
	}

	public void updateItemSortType(int itemSort) {
		updateSortType("i_s", itemSort);
	}

	public void updateDefaultMeasurementUnitIndex(int defaultMeasurementUnitIndex) {
	    try {
	        ContentValues values = new ContentValues();
            values.put("SE_VALUE", defaultMeasurementUnitIndex);
            db.update("clf_settings", values, "SE_KEY = 'l_mu'", null);
	    } catch (Exception e) {
	        Log.e("uc_settings_query", "Unable to update sort type", e);
	    }
	}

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
	 * The key is bound as a parameter, unlike the fixed-key updates which embed a literal.
	 */
	public void updateSortType(String sortType, int mySort) {
		try {
			ContentValues values = new ContentValues();
            values.put("SE_VALUE", mySort);
            db.update("clf_settings", values, "SE_KEY = ?", new String[] { String.valueOf(sortType) });
		} catch (Exception e) {
			Log.e("uc_settings_query", "Unable to update sort type", e);
		}
	}

    /**
     * Username, password and the email on every user-list row change in one transaction, so they
     * stay consistent on failure.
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
            // A null where clause updates every row in clf_user_list.
            db.update("clf_user_list", updatedValue, null, null);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e("uc_settings_query", "Unable to update sort type", e);
        } finally {
            db.endTransaction();
        }
    }

    public void updateCloudPassword(String newPassword) {
        db.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            values = new ContentValues();
            values.put("SE_VALUE", newPassword);
            db.update("clf_settings", values, "SE_KEY = 'p'", null);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e("uc_settings_query", "Unable to update sort type", e);
        } finally {
            db.endTransaction();
        }
    }

	public void updateCheckedBehavior(int checkedBehavior) {
		try {
			ContentValues values = new ContentValues();
            values.put("SE_VALUE", checkedBehavior);
            db.update("clf_settings", values, "SE_KEY = 'i_cb'", null);
		} catch (Exception e) {
			Log.e("uc_settings_query", "Unable to update sort type", e);
		}
	}

	public void updateLastBackup() {
		try {
			ContentValues values = new ContentValues();
		    values.put("SE_VALUE", (new Date()).getTime());
		    db.update("clf_settings", values, "SE_KEY = 'l_b'", null);
		} catch (Exception e) {
			Log.e("uc_settings_query", "Unable to update last backup", e);
		}
	}

	public void updateLastTimeCheck(long mLastTimeCheck) {
		try {
			ContentValues values = new ContentValues();
		    values.put("SE_VALUE", mLastTimeCheck);
		    db.update("clf_settings", values, "SE_KEY = 'l_ts'", null);
		} catch (Exception e) {
			Log.e("uc_settings_query", "Unable to update last time check", e);
		}
	}

	public void updatePersonalPassword(String personalPassword) {
		try {
			ContentValues values = new ContentValues();
            values.put("SE_VALUE", personalPassword);
            db.update("clf_settings", values, "SE_KEY = 'p_p'", null);
		} catch (Exception e) {
			Log.e("uc_settings_query", "Unable to update password", e);
		}
	}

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
	 * Deletes both rows written by insertPersonalPassword so no stale last-accessed time outlives
	 * the password.
	 */
	public void clearPersonalPassword() {
		try {
			db.delete("clf_settings", "SE_KEY = 'p_p'", null);
			db.delete("clf_settings", "SE_KEY = 'l_a'", null);
		} catch (Exception e) {
			Log.e("uc_settings_query", "Unable to clear password", e);
		}
	}

	public void createNewEmptyList(String listName) {
		try {
			createNewEmptyListWithException(listName);
		} catch (Exception e) {
			Log.e("uc_mylists_query", "Exception while trying to create an empty list name with name =" + listName, e);
		}
	}

	/**
	 * Adds the list without opening a transaction, so errors reach the caller.
	 */
	public String createNewEmptyListWithException(String listName) {
		return dbOpenHelper.addNewListWithoutTransaction(listName, db);
	}

	/**
	 * Returns the last-accessed time in epoch millis, or -1 if it cannot be read.
	 */
	public long getLastAccessed() {
		Cursor cursor = null;
		try {
			cursor = db.query(false, "clf_settings", null, "SE_KEY = 'l_a'", null, null, null, null, null);
			if (cursor == null) {
				return -1;
			}
			// Exactly one 'l_a' row is required; none or duplicates both give -1, the same value
			// as a failed query.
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
	 * With no personal password set, access is always granted; with one, access needs a
	 * last-accessed time under five minutes old.
	 */
	public boolean isAccessGranted() {
		if (getPersonalPassword() != null) {
			long lastAccessed = getLastAccessed();
			// A missing or ambiguous last-accessed row counts as locked out.
			if (lastAccessed == -1) {
				return false;
			}
			Date now = new Date();
			long nowMillis = now.getTime();
			// access lapses five minutes after the last access
			long timeout = 300000L;
            // Example: last access 200000 ms ago passes; 300000 ms or more fails.
            return (nowMillis - lastAccessed) < timeout;
		}
		return true;
	}

	/**
	 * Stamps the new state with the next client delta and the current time, raises the item's max
	 * delta to it, and records it as the list's latest delta, all atomically.
	 */
	public void updateItemStatus(Long itemId, int status) {
		db.beginTransaction();
		try {
			ItemList item = getItem(itemId);
			String myListsLinkId = item.getMyListsLinkId();
			// A null item makes getMyListsLinkId throw; the exception is logged and the
			// transaction rolls back.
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
	 * An existing active list with the same name is deleted before the resource is loaded, so the
	 * import replaces it.
	 */
	public boolean populateFactoryList(int resourceId, String listName) {
		boolean retVal = false;
		try {
			if (isListNameExists(listName)) {
				deleteListWithListName(listName);
			}
			dbOpenHelper.prepopulateDb(db, resourceId, listName);
			retVal = true;
		} catch (Exception e) {
			Log.e("uc_cat_update", "Unable to import list ", e);
		}
		return retVal;
	}

	/**
	 * Matches titles case-insensitively among rows with status 1 and permit 1 only.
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
            if (cursor.getCount() < 1) {
            	return false;
            }
        } catch (Exception e) {
        	Log.e("uc_mylists_query", "Unable to query for list name =" + listName, e);
        	// A failed query reports the name as existing, so callers treat errors as a conflict.
        	return true;
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return true;
	}

	/**
	 * Owner only when a user-list row exists for the current username and list and its owner
	 * status is 1.
	 */
	public boolean amIListOwner(String myListsId) {
		String email = getUsername();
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
	 * Replaces any same-named list, then imports from the file; the old list is already deleted if
	 * reading the file fails.
	 */
	public boolean populatePersonalList(String filePath, String listName) {
		if (isListNameExists(listName)) {
			deleteListWithListName(listName);
		}

		boolean retVal = false;

		try {
			retVal = dbOpenHelper.insertListFromReader(new FileReader(filePath), listName, db);
		} catch (Exception e) {
			Log.e("uc_fileio", "Error while reading the input file", e);
			return false;
		}
		return retVal;
	}

	public static String getDefaultExternalStorageDirectory() {
		return DBOpenHelper.getDefaultExternalStorageDirectory();
	}

	private static class DBOpenHelper extends SQLiteOpenHelper {

		private Context context;

	    public DBOpenHelper(
	            Context context,
	            String name,
	            SQLiteDatabase.CursorFactory factory,
	            int version){
	        super(context, name, factory, version);
	        this.context = context;
	    }

	    /**
	     * Creates every table and index, then seeds settings and the two built-in lists. An
	     * SQLException is logged and swallowed, so creation can stop partway.
	     */
	    @Override
	    public void onCreate(SQLiteDatabase db) {
	    	try {
	    		db.execSQL("CREATE TABLE clf_copmov (_id INTEGER PRIMARY KEY autoincrement, CM_TY INTEGER, CM_TY_ID INTEGER, CM_TY_NAME TEXT, CM_CP_MV INTEGER);");
	    		db.execSQL("CREATE TABLE clf_settings (_id INTEGER PRIMARY KEY autoincrement, SE_KEY TEXT NOT NULL, SE_VALUE TEXT NOT NULL);");
	    		db.execSQL("CREATE TABLE clf_my_lists (_id INTEGER PRIMARY KEY autoincrement, ML_ID TEXT NOT NULL, ML_CURR_LATEST_CLIENT_DELTA INTEGER, ML_CLIENT_DELTA_SENT_SERVER INTEGER, ML_CLIENT_DELTA_SYNC_SERVER INTEGER, ML_SERVER_DELTA INTEGER, ML_MAX_DELTA INTEGER, O_TITLE TEXT NOT NULL, O_TITLE_DELTA INTEGER, O_TITLE_LMD INTEGER, O_STATUS INTEGER, O_STATUS_DELTA INTEGER, O_STATUS_LMD INTEGER, ML_ORDER INTEGER, ML_PERMIT INTEGER);");
	    		db.execSQL("CREATE TABLE clf_category (_id INTEGER PRIMARY KEY autoincrement, C_ID TEXT NOT NULL, ML_ID TEXT NOT NULL, ML_ID_DELTA INTEGER, ML_ID_LMD INTEGER, C_MAX_DELTA INTEGER, O_TITLE TEXT NOT NULL, O_TITLE_DELTA INTEGER, O_TITLE_LMD INTEGER, O_STATUS INTEGER, O_STATUS_DELTA INTEGER, O_STATUS_LMD INTEGER, C_ORDER INTEGER, C_ORDER_DELTA INTEGER, C_ORDER_LMD INTEGER, CREATED_BY TEXT NOT NULL);");
	    		// Quantity and measurement amount default to -1999999.0 when not supplied.
	    		db.execSQL("CREATE TABLE clf_list (_id INTEGER PRIMARY KEY autoincrement, I_ID TEXT NOT NULL, I_MAX_DELTA INTEGER, C_ID TEXT NOT NULL, C_ID_DELTA INTEGER, C_ID_LMD INTEGER, ML_ID TEXT NOT NULL, ML_ID_DELTA INTEGER, ML_ID_LMD INTEGER, O_TITLE TEXT NOT NULL, O_TITLE_DELTA INTEGER, O_TITLE_LMD INTEGER, I_NOTES TEXT, I_NOTES_DELTA INTEGER, I_NOTES_LMD INTEGER, I_ORDER INTEGER, I_ORDER_DELTA INTEGER, I_ORDER_LMD INTEGER, STATE INTEGER, STATE_DELTA INTEGER, STATE_LMD INTEGER, I_QTY REAL DEFAULT -1999999.0, I_QTY_DELTA INTEGER, I_QTY_LMD INTEGER, I_MSR_A REAL DEFAULT -1999999.0, I_MSR_A_DELTA INTEGER, I_MSR_A_LMD INTEGER, I_MSR_U TEXT, I_MSR_U_DELTA INTEGER, I_MSR_U_LMD INTEGER, I_STATUS INTEGER, I_STATUS_DELTA INTEGER, I_STATUS_LMD INTEGER, CREATED_BY TEXT NOT NULL);");
	    		db.execSQL("CREATE TABLE clf_user_list (_id INTEGER PRIMARY KEY autoincrement, UL_EMAIL_ID TEXT NOT NULL, ML_ID TEXT NOT NULL, UL_MAX_DELTA INTEGER, UL_ORDER INTEGER, UL_ORDER_DELTA INTEGER, UL_ORDER_LMD INTEGER, UL_O_STATUS INTEGER, UL_O_STATUS_DELTA INTEGER, UL_O_STATUS_LMD INTEGER, UL_APP_ID INTEGER, UL_APP_ID_DELTA INTEGER, UL_APP_ID_LMD INTEGER, UL_STATUS INTEGER, UL_STATUS_DELTA INTEGER, UL_STATUS_LMD INTEGER);");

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

	    		// Settings are seeded before the lists so the list imports can read them.
	    		prepopulateSettingsTable(db);

	    	    prepopulateDb(db, R.raw.help, "Help");

	    	    prepopulateDb(db, R.raw.householdchores, "Chores List");

	    	} catch (SQLException e) {
	    		Log.e("uc_oncreate", "Error while creating DB for the first time.", e);
	    	}
	    }

	}

}
