package com.solsavio.choreslistfrgoog.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.solsavio.choreslistfrgoog.R;
import com.solsavio.choreslistfrgoog.constants.Constants;
import com.solsavio.choreslistfrgoog.model.Category;
import com.solsavio.choreslistfrgoog.model.FileRow;
import com.solsavio.choreslistfrgoog.model.ItemList;
import com.solsavio.choreslistfrgoog.model.MyList;
import com.solsavio.choreslistfrgoog.utility.GeneralUtility;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * 
 * Class : DBHelper.java <br>
 * Function : All DAO transaction related functions are implemented
 * here. <br>
 * Design/Arch :clf_my_lists is the table that stores all the lists <br>
 */
public class DBHelper {

	private SQLiteDatabase db;
	
	/**
	 * Builds a plain text version of a list (categories, items, quantities and notes) for sharing.
	 * @param ctx
	 * @param myListsLinkId
	 * @param myListTitle
	 * @return the text, as far as it could be built
	 */
	public String getAllCategoriesAndItemsForSharing(Context ctx, String myListsLinkId, String myListTitle){
		Cursor cursor = null;
		Cursor itemsCursor = null;
		StringBuilder strb = new StringBuilder();
		strb.append(myListTitle);
		strb.append("\n");
		strb.append("\n");
		try {	
			String category = null;
			ItemList items = null;
			String categoryLinkId = null;
			cursor = getAllCategoriesCursorInSortedOrder(myListsLinkId);
			if (cursor == null || (cursor.getCount() <= 0) ) {
				return strb.toString();
			}
			cursor.moveToFirst();
			while (cursor.isAfterLast() == false) {
				category = cursor.getString(cursor.getColumnIndex("O_TITLE"));
				strb.append(category);
				strb.append("\n");
				categoryLinkId = cursor.getString(cursor.getColumnIndex("C_ID"));
				cursor.moveToNext();	
				itemsCursor = getAllItemsCursorInSortedOrder(categoryLinkId, 3);
				if ( (itemsCursor != null) && (itemsCursor.getCount() > 0)  ){
					itemsCursor.moveToFirst();
					while (itemsCursor.isAfterLast() == false) {
						items = DBHelper.extractListItemFromCursor(itemsCursor);
						strb.append("   ");
						if ( itemsCursor.getInt(itemsCursor.getColumnIndex("STATE")) == 1 ) {
							strb.append("[x]");
						} else {
							strb.append("[ ]");
						}
						strb.append(" " + items.getTitle());
						strb.append("\n");
						boolean addNewline = false;
						if ( GeneralUtility.isValid(items.getQuantity()) ) {
							strb.append("       ");
							addNewline = true;
							strb.append(items.getQuantity());
							strb.append(" ");
							strb.append(ctx.getResources().getText(R.string.qtyinitemscreen));
							strb.append("    ");
						}
						if ( GeneralUtility.isValid(items.getMeasurementAmount()) ) {
							if ( addNewline == false ) {
								strb.append("       ");
								addNewline = true;
							}
							strb.append(items.getMeasurementAmount());
							if ( GeneralUtility.isValid(items.getMeasurementUnit()) ) {
								strb.append(" ");
								strb.append(items.getMeasurementUnit());
							}
						}
						if ( addNewline == true ) {
							strb.append("\n");
						}
						if ( GeneralUtility.isValid(items.getNotes()) ) {
							strb.append("       ");
							strb.append(items.getNotes());
							strb.append("\n");
						}
						itemsCursor.moveToNext();
					}
					itemsCursor.close();
					strb.append("\n");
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
		return strb.toString();
	}
	
	public boolean isPasswordSet(){
		String pwd = getPersonalPassword();
		return GeneralUtility.isValid(pwd);
	}
	

	
	public boolean isAppBetaExpired(){
		boolean isExpired = false;
		String betaStr = getBetaValue();
		if ( GeneralUtility.isValid(betaStr) ) {
			try {
				long beta = Long.valueOf(betaStr);
				Calendar cal = Calendar.getInstance();
				long currentTimeMilliSeconds = cal.getTimeInMillis();	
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
		boolean timeCheckRequired = true;
		
		long lastTimeCheck = getLastTimeCheck();
		if ( lastTimeCheck == -1 ) return timeCheckRequired;
		
		long currentTime = GeneralUtility.getCurrentTime();
		
		long timeCheckInterval = getTimeCheckInterval();
		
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
		try {
			clearGoogleIAPPurchaseRecord();
			ContentValues values = new ContentValues();
			values.put("SE_KEY", "com.solsavio.choreslistfrgoog.google.unlt");
			values.put("SE_VALUE", gAppPurchaseRecord);
			db.insert("clf_settings", null, values);
		} catch (Exception ex) {
			Log.e("uc_settings_query", "Unable to insert Google IAP purchase", ex);
		}	
	}
	
	/**
	 * populateGoogleIAPPurchaseStatus - Populate static value Constants.GOOGLE_IAP_STATUS with IAP Purchase Status
	 */
	public void populateGoogleIAPPurchaseStatus(){
		Cursor cursor = null;
		try {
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
		Cursor cursor = null;
		Cursor itemsCursor = null;
		List<FileRow> tableRows = new ArrayList<FileRow>();
		try {	
			String category = null;
			ItemList items = null;
			String categoryLinkId = null;
			cursor = getAllCategoriesCursorInSortedOrder(myListsLinkId);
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
				cursor.moveToNext();	
				itemsCursor = getAllItemsCursorInSortedOrder(categoryLinkId, 3);
				if ( (itemsCursor != null) && (itemsCursor.getCount() > 0)  ){
					itemsCursor.moveToFirst();
					while (itemsCursor.isAfterLast() == false) {
						items = DBHelper.extractListItemFromCursor(itemsCursor);
						FileRow itemRow = new FileRow();
						itemRow.setItem(items.getTitle());
						itemRow.setMeasurementAmount(items.getMeasurementAmount());
						itemRow.setMeasurementUnit(items.getMeasurementUnit());
						itemRow.setNotes(items.getNotes());
						itemRow.setQuantity(items.getQuantity());
						if ( items.getState() == 1 )
							itemRow.setChecked(true);
						else
							itemRow.setChecked(false);
						tableRows.add(itemRow);
						itemsCursor.moveToNext();
					}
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
		db.beginTransaction();
		try {
			MyList ml = getMyList(listId);
			String myListsLinkId = ml.getMyListsLinkId();
			long newCurrentLatestClientDelta = getCurrentLatestClientDelta(myListsLinkId) + 1;
			long currentTime = GeneralUtility.getCurrentTime();
			ContentValues values = new ContentValues();
			values.put("O_TITLE", newListName);
			values.put("O_TITLE_DELTA", newCurrentLatestClientDelta);
			values.put("O_TITLE_LMD", currentTime);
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
		ContentValues values = new ContentValues();
		values.put("ML_CURR_LATEST_CLIENT_DELTA", currentLatestClientDelta);
		db.update("clf_my_lists", values, "ML_ID = '" + myListsLinkId + "'", null);
	}
	
	/**
	 * 
	 * @param myListsLinkId
	 * @param clientDeltasSyncedWithServer
	 */
	public void updateClientDeltaSyncedWithServer(String myListsLinkId, long clientDeltasSyncedWithServer) {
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
		boolean result = false;
		db.beginTransaction();
		try {
			clearCopyMoveTableWithException();
			
			MyList ml = getMyList(listId);
			if ( ml == null ) return result;
			
			ContentValues values = new ContentValues();
			values.put("CM_CP_MV", copyOrMove);
			values.put("CM_TY_NAME", ml.getTitle());
			values.put("CM_TY", 1);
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
		boolean result = false;
		db.beginTransaction();
		try {
			MyList fromMl = getMyList(listIdToDuplicate);
			if ( fromMl == null ) return result;
			String currentListName = fromMl.getTitle();
			String newListName = currentListName + " Copy";
			while ( isListNameExists(newListName) == true ) {
				newListName = newListName + " Copy";
			}
					
			String newMyListsLinkId = createNewEmptyListWithException(newListName);
			MyList toMyList = getMyList(newMyListsLinkId);
			
			// paste in
			result = pasteListIntoList(listIdToDuplicate, toMyList.getId(), 1);
			if ( result == false ) return result;
			
			// move newly created list below listId
			int userSuppliedPosition = fromMl.getOrder();
			int changingOrderNumber = toMyList.getOrder();
			
			// move the copy up until it takes the place of the list that followed the original
			MyList nextMl = getNextMyList(userSuppliedPosition);
			int nextOrderNumber = nextMl.getOrder();
			while ( (changingOrderNumber != nextOrderNumber) && (changingOrderNumber > 0) ) {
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
		boolean result = false;
		db.beginTransaction();
		try {
			Category fromCategory = getCategory(categoryIdToDuplicate);
			if ( fromCategory == null ) return result;
			String myListsLinkId = fromCategory.getMyListsLinkId();
			String currentCategoryName = fromCategory.getTitle();
			String newCategoryName = currentCategoryName + " Copy";
					
			String newCategoryLinkId = addNewCategory(myListsLinkId, newCategoryName);
			Category toCategory = getCategory(newCategoryLinkId);
			
			// paste in
			result = pasteCategoryIntoCategory(categoryIdToDuplicate, toCategory.getId(), 1);
			if ( result == false ) return result;
			
			// move newly created category below the original
			int userSuppliedPosition = fromCategory.getOrder();
			int changingOrderNumber = toCategory.getOrder();
			
			// move the copy up until it takes the place of the category that followed the original
			Category nextCategory = getNextCategory(myListsLinkId, userSuppliedPosition);
			int nextOrderNumber = nextCategory.getOrder();
			while ( (changingOrderNumber != nextOrderNumber) && (changingOrderNumber > 0) ) {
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
}
