package com.solsavio.choreslistfrgoog.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import com.solsavio.choreslistfrgoog.model.ItemList;
import com.solsavio.choreslistfrgoog.model.UserList;
import com.solsavio.choreslistfrgoog.utility.GeneralUtility;

public class DBHelper {
	
	private SQLiteDatabase db;

	// Status 52 always wins over a later status, status 51 wins unless the later one is 52;
	// a later status 58 always replaces the earlier one.
	private static int getConsolidatedSyncStatus(int prevStatus, int currStatus) {
		// Equal statuses return the current one unchanged. For example, prev 52 and curr 51 gives
		// 52, prev 51 and curr 52 gives 52, and prev 52 and curr 58 gives 58.
		int consolidatedSyncStatus = currStatus;
		if (prevStatus != currStatus && currStatus != 58) {
			if (prevStatus == 52)
				consolidatedSyncStatus = prevStatus;
			else if (prevStatus == 51 && currStatus != 52)
				consolidatedSyncStatus = prevStatus;
		}

		return consolidatedSyncStatus;
	}

	/**
	 * Returns the SE_VALUE of the single settings row with this key. Null is returned when there
	 * is no row, when there is more than one, or when the query throws. The cursor is always
	 * closed.
	 */
	public String getCloudServerLoginUrl() {
		Cursor mCursor = null;
		String url = null;
		try {
			mCursor = db.query(false, "clf_settings", null, "SE_KEY = 'slu'", null, null, null, null,
					null);
			
			if (mCursor != null) {
				// Together these two tests accept a count of exactly 1, so duplicate keys give
				// null rather than picking one row.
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
	 * Same lookup rule as getCloudServerLoginUrl, for key 'scu'.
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
	 * Same lookup rule as getCloudServerLoginUrl, for key 'sfu'.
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
	 * Same lookup rule as getCloudServerLoginUrl, for key 'scp'.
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
	 * Same lookup rule as getCloudServerLoginUrl, for key 'ssu'.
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
	 * Same lookup rule as getCloudServerLoginUrl, for key 'tsu'.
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
	 * Returns the highest I_ORDER in the category, or 0 when the category has no items or the
	 * query fails. Sorting descending with a limit of "1" fetches only the top row.
	 */
	private int getMaxListItemOrder(String categoryId) {
		Cursor mCursor = null;
		int maxOrder = 0;
		try {
			mCursor = db.query(false, "clf_list", null, "C_ID = ?", new String[] { String.valueOf(categoryId) }, null, null, "I_ORDER DESC ",
					"1");

			if (mCursor != null) {
				if (mCursor.getCount() >= 1) {
					if (mCursor.getCount() > 0)
						mCursor.moveToFirst();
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
	 * Reads the list's latest client delta, adds one, stamps the new category with it and stores
	 * it back, all in one transaction. If any step throws, the transaction is never marked
	 * successful, so it rolls back and null is returned.
	 */
	public String addNewCategory(String listLinkId, String categoryTitle) {
		String newListLinkId = null;

		db.beginTransaction();
		try {
			long currentLatestClientDelta = getCurrentLatestClientDelta(listLinkId) + 1;

			newListLinkId = addNewCategoryWithExceptionWithoutTransaction(listLinkId, categoryTitle, currentLatestClientDelta);
			updateCurrentLatestClientDeltaWithoutTransaction(listLinkId, currentLatestClientDelta);
			db.setTransactionSuccessful();
		} catch (Exception e) {
			Log.e("uc_cat_update", "Unable to add new category ", e);
		} finally {
			db.endTransaction();
		}
		return newListLinkId;
	}

	/**
	 * Adds an item with no notes and no unit, passing the same fixed float for both quantity and
	 * measurement amount. Failures are only logged, and the caller gets no result.
	 */
	public void addNewItem(String itemTitle, String categoryLinkId, String listLinkId) {

		db.beginTransaction();
		try {
			long currentLatestClientDelta = getCurrentLatestClientDelta(listLinkId) + 1;
			// The new delta is computed once and shared by the insert and by the stored latest
			// delta, so the row's fields and the list's counter agree.
			addNewItemWithExceptionWithoutTransaction(itemTitle, categoryLinkId, listLinkId, null, -1999999f, -1999999f, null, currentLatestClientDelta);
			updateCurrentLatestClientDeltaWithoutTransaction(listLinkId, currentLatestClientDelta);
			db.setTransactionSuccessful();
		} catch (Exception e) {
			Log.e("uc_item_update", "Unable to add new item with category id =" + categoryLinkId, e);
		} finally {
			db.endTransaction();
		}
	}
	
	/**
	 * If a row for this email and list already exists, its status is set back to 1 instead of
	 * inserting a second row. Either way, the bumped delta is stored in the same transaction.
	 */
	public void addNewUserList(String emailId, String listLinkId) {

		db.beginTransaction();
		try {
			long currentLatestClientDelta = getCurrentLatestClientDelta(listLinkId) + 1;
			UserList userList = getUserList(emailId, listLinkId);
			if (userList != null) {
				resurrectUserListWithExceptionWithoutTransaction(emailId, listLinkId, currentLatestClientDelta);
			} else {
				addNewUserListWithExceptionWithoutTransaction(emailId, listLinkId, currentLatestClientDelta);
			}
			updateCurrentLatestClientDeltaWithoutTransaction(listLinkId, currentLatestClientDelta);
			db.setTransactionSuccessful();
		} catch (Exception e) {
			Log.e("uc_ulist_query", "Unable to add new user list with emailid =" + emailId + " and mylistslinkId =" + listLinkId, e);
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Places the new item right after the given item within the category. The item is first
	 * appended at the end of the category, then moved up one place at a time until it takes the
	 * order the following item held. Returns null if the given item does not exist or the work
	 * throws; a throw rolls back the insert.
	 */
	public Long addNewItemAfterThis(Long itemId,
			String itemTitle, String categoryLinkId, String linkId,
			String notes, float quantity,
			float measurementAmount, String measurementUnit) {
		
		db.beginTransaction();
		Long newItemId = null;
		int afterThisItemOrder = 0;
		int newItemOrder = 0;
		int nextItemOrder = 0;
		long currentLatestClientDelta;
		try {
			ItemList item = getItem(itemId);
			if (item == null)
				return newItemId;
			currentLatestClientDelta = getCurrentLatestClientDelta(linkId) + 1;
			newItemId = addNewItemWithExceptionWithoutTransaction(itemTitle, categoryLinkId, linkId, notes, quantity, measurementAmount, measurementUnit, currentLatestClientDelta);
			ItemList newItem = this.getItem(newItemId);
			afterThisItemOrder = item.getOrder();
			newItemOrder = newItem.getOrder();
			// The following item is looked up before any move. Its order is then the slot the new
			// item must reach.
			ItemList nextItem = getNextItemList(afterThisItemOrder, categoryLinkId);
			nextItemOrder = nextItem.getOrder();
			// The newItemOrder > 0 test stops the loop if moving up reports an order that is zero
			// or below, instead of looping forever.
			while((newItemOrder != nextItemOrder) && (newItemOrder > 0)){
				newItemOrder = moveUpItemListWithoutTransaction(newItem.getId(), currentLatestClientDelta);
			};
			updateCurrentLatestClientDeltaWithoutTransaction(linkId, currentLatestClientDelta);
			db.setTransactionSuccessful();
		} catch (Exception e) {
			Log.e("uc_cat_update", "Exception while trying to add new item after this", e);
		} finally {
			db.endTransaction();
		}
		return newItemId;
	}

	/**
	 * Like addNewItemAfterThis, but the new item moves up until it takes the given item's own
	 * order. The given item therefore ends up just below the new one.
	 */
	public Long addNewItemBeforeThis(Long itemId,
			String itemTitle, String categoryLinkId, String linkId,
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
			currentLatestClientDelta = getCurrentLatestClientDelta(linkId) + 1;
			newItemId = addNewItemWithExceptionWithoutTransaction(itemTitle, categoryLinkId, linkId, notes, quantity, measurementAmount, measurementUnit, currentLatestClientDelta);
			ItemList newItem = this.getItem(newItemId);
			beforeThisItemOrder = item.getOrder();
			newItemOrder = newItem.getOrder();
			while((newItemOrder != beforeThisItemOrder) && (newItemOrder > 0)){
				newItemOrder = moveUpItemListWithoutTransaction(newItem.getId(), currentLatestClientDelta);
			};
			updateCurrentLatestClientDeltaWithoutTransaction(linkId, currentLatestClientDelta);
			db.setTransactionSuccessful();
		} catch (Exception e) {
			Log.e("uc_cat_update", "Exception while trying to add new item after this", e);
		} finally {
			db.endTransaction();
		}
		return newItemId;
	}

	/**
	 * Returns the new row id, or -1 if the transaction throws and rolls back.
	 */
	public long addNewItem(String itemTitle, String categoryLinkId, String listLinkId,
			String notes, float quantity,
			float measurementAmount, String measurementUnit) {

		long newItemId = -1;
		db.beginTransaction();
		try {
			long currentLatestClientDelta = getCurrentLatestClientDelta(listLinkId) + 1;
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
	 * Must be called inside a caller's transaction. The new category goes after the current
	 * highest C_ORDER in the list. The returned id is the generated UUID, not the SQLite row id.
	 */
	public String addNewCategoryWithExceptionWithoutTransaction(String listLinkId,
			String categoryTitle, long currentLatestClientDelta) {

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
		String newCategoryId = GeneralUtility.getUUID();;
		values.put("C_ID", newCategoryId);
		values.put("ML_ID", listLinkId);
		values.put("ML_ID_DELTA", currentLatestClientDelta);
		values.put("ML_ID_LMD", currentTime);
		values.put("CREATED_BY", "_guest");

		db.insert("clf_category", null, values);
		return newCategoryId;
	}
	
	/**
	 * Must be called inside a caller's transaction, with a delta the caller will store. A new row
	 * always starts at order 1, whatever rows the list already has.
	 */
	public void addNewUserListWithExceptionWithoutTransaction(String emailId,
			String listLinkId, long currentLatestClientDelta) {

		long currentTime = GeneralUtility.getCurrentTime();
		int newUserListOrder = 1;

		ContentValues values = new ContentValues();
		values.put("UL_EMAIL_ID", emailId);
		values.put("ML_ID", listLinkId);
		values.put("UL_MAX_DELTA", currentLatestClientDelta);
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

		db.insert("clf_user_list", null, values);
	}
	
	/**
	 * Changes only the status fields and the max delta. Order, app id and the other fields of the
	 * existing row keep their values.
	 */
	public void resurrectUserListWithExceptionWithoutTransaction(String emailId,
			String listLinkId, long currentLatestClientDelta) {

		long currentTime = GeneralUtility.getCurrentTime();

		ContentValues values = new ContentValues();
		values.put("UL_MAX_DELTA", currentLatestClientDelta);
		values.put("UL_STATUS", 1);
		values.put("UL_STATUS_DELTA", currentLatestClientDelta);
		values.put("UL_STATUS_LMD", currentTime);

		db.update("clf_user_list", values, "ML_ID = ? and UL_EMAIL_ID = ?",
				new String[] { String.valueOf(listLinkId), String.valueOf(emailId) });
	}

	/**
	 * Must run inside a transaction that the caller owns. The caller also supplies the delta and
	 * stores the latest delta itself afterwards. Every field is stamped with that delta and the
	 * current time. Returns the row id from SQLiteDatabase.insert, which is -1 on failure, and
	 * that row id is what getItem is called with.
	 */
	public long addNewItemWithExceptionWithoutTransaction(String itemTitle, String categoryLinkId,
			String listLinkId, String notes, float quantity,
			float measurementAmount, String measurementUnit, long currentLatestClientDelta) {
		// Appends to the end of the category. If the category is empty, the max order is 0, so the
		// first item gets order 1.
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
		String newItemId = GeneralUtility.getUUID();
		values.put("I_ID", newItemId);
		values.put("CREATED_BY", "_guest");
		values.put("O_TITLE", itemTitle);
		values.put("O_TITLE_DELTA", currentLatestClientDelta);
		values.put("O_TITLE_LMD", currentTime);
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
		values.put("I_STATUS", 1);
		values.put("I_STATUS_DELTA", currentLatestClientDelta);
		values.put("I_STATUS_LMD", currentTime);

		return db.insert("clf_list", null, values);
	}

	/**
	 * Returns the title only when exactly one list row has this id; otherwise the result is null.
	 */
	public String getListName(String listLinkId) {
		Cursor mCursor = null;
		String listName = null;
		try {
			mCursor = db.query(false, "clf_my_lists", null, "ML_ID = ?", new String[] { String.valueOf(listLinkId) }, null, null, null,
					null);

			if (mCursor != null) {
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
	 * Matches only lists with O_STATUS 1 and ML_PERMIT 1. If two such lists share the title, null
	 * is returned.
	 */
	public String getMyListsLinkId(String listName) {
		Cursor mCursor = null;
		String listLinkId = null;
		try {
			mCursor = db.query(false, "clf_my_lists", null, "O_TITLE = ? and O_STATUS = 1 and ML_PERMIT = 1", new String[] { String.valueOf(listName) }, null, null, null,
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
	


}
