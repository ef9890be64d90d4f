package com.solsavio.choreslistfrgoog.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import com.solsavio.choreslistfrgoog.dto.CategoryDto;
import com.solsavio.choreslistfrgoog.dto.ItemDto;
import com.solsavio.choreslistfrgoog.dto.ListDto;
import com.solsavio.choreslistfrgoog.dto.SyncDto;
import com.solsavio.choreslistfrgoog.dto.UserListDto;
import com.solsavio.choreslistfrgoog.model.Category;
import com.solsavio.choreslistfrgoog.model.ItemList;
import com.solsavio.choreslistfrgoog.model.MyList;
import com.solsavio.choreslistfrgoog.model.UserList;
import com.solsavio.choreslistfrgoog.utility.GeneralUtility;
import java.util.ArrayList;
import java.util.List;

public class DBHelper {

	private final DBOpenHelper dbOpenHelper;
	private SQLiteDatabase db;
	
	/**
	 * Edits every listed field as one change: all five fields and I_MAX_DELTA get the same new
	 * delta, so a later sync sends all of them together. Failures are logged and swallowed, so the
	 * caller is never told the edit did not happen.
	 */
	public void editItem(Long id, String itemTitle, String notes, float quantity, float measurementAmount, String measurementUnit) {
		db.beginTransaction();
		try {
			ItemList item = getItem(id);
			String myListsLinkId = item.getMyListsLinkId();
			// The new delta is one more than the list's current latest client delta. For example,
			// a stored value of 41 stamps every field with 42.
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
			values.put("I_MAX_DELTA", newCurrentLatestClientDelta);
			int totalRowsAffected = db.update("clf_list", values, "_id = " + id, null);
			// The list's counter is only advanced when a row really changed, so an unknown id
			// leaves the counter where it was.
			if (totalRowsAffected > 0) {
				updateCurrentLatestClientDeltaWithoutTransaction(myListsLinkId, newCurrentLatestClientDelta);
			}
			// Until this runs, endTransaction rolls back both the item row and the counter update,
			// so the two always change together.
			db.setTransactionSuccessful();
		} catch (Exception e) {
			Log.e("uc_item_update", "Unable to update item with id =" + id, e);
		} finally {
			db.endTransaction();
		}
	}

	
	/**
	 * The caller must already hold a transaction and supply the delta, so the order change and the
	 * list counter are committed or rolled back as one.
	 */
	private int editItemOrderWithoutTransaction(Long id, int newOrder, long delta) {
		long currentTime = GeneralUtility.getCurrentTime();
		ContentValues values = new ContentValues();
		values.put("I_ORDER", newOrder);
		values.put("I_ORDER_DELTA", delta);
		values.put("I_ORDER_LMD", currentTime);
		// I_MAX_DELTA is set to the same delta so sync queries comparing it against the last
		// synced delta pick this row up.
		values.put("I_MAX_DELTA", delta);
		return db.update("clf_list", values, "_id = " + id, null);
	}
	
	/**
	 * Returns the highest C_ORDER for the list, or 0 when the list has no categories or the query
	 * fails. A caller cannot tell an empty list from an error.
	 */
	private int getMaxCategoryOrder(String myListsLinkId) {
		int maxOrder = 0;
		Cursor c = null;
		try {
			c = db.query(false, "clf_category", null, "ML_ID = ?", new String[] { String.valueOf(myListsLinkId) },
					null, null, "C_ORDER DESC ", "1");
			if (c == null || c.getCount() < 1)
				return maxOrder;
			if (c.getCount() > 0) {
				c.moveToFirst();
			}
			maxOrder = c.getInt(c.getColumnIndex("C_ORDER"));
		} catch (Exception ex) {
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
	 * Returns 0 when the list row is missing or the query fails. A delta built from this would
	 * then start again at 1.
	 */
	private long getCurrentLatestClientDelta(String myListsLinkId) {
		long currentLatestClientDelta = 0;
		Cursor c = null;
		try {
			c = db.query(false, "clf_my_lists", null, "ML_ID = ?", new String[] { String.valueOf(myListsLinkId) }, null, null, null, null);
			if (c == null || c.getCount() < 1)
				return currentLatestClientDelta;
			if (c.getCount() > 0) {
				c.moveToFirst();
			}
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
	
	public String getUsername() {
		return dbOpenHelper.getUsername(db);
	}

	public String getCloudPassword() {
		String cloudPassword = null;
		Cursor c = null;
		try {
			c = db.query(false, "clf_settings", null, "SE_KEY = 'p'", null, null, null, null, null);
			// Exactly one matching settings row is required; none or duplicates give null.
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
	 * Builds the outgoing sync JSON. For each list, only fields whose delta is greater than the
	 * client delta already synced with the server are included.
	 */
	public String getSyncableContent() {
		SyncDto syncDto = new SyncDto();
		List<ListDto> myListDtos = new ArrayList<ListDto>();
		syncDto.setMyLists(myListDtos);
		List<MyList> allLists = getAllListsForSync();
		for (MyList myList : allLists) {
			ListDto listDto = new ListDto();
			myListDtos.add(listDto);
			listDto.setListGuid(myList.getMyListsLinkId());
			listDto.setClientsServerDeltaBeforeSync("" + myList.getServerDeltaAlreadySyncedWithClient());			
			long sinceDelta;
			boolean isChangesAvailable = false;
			// A list whose counter has not moved past the synced delta has nothing to send, so
			// isChangesAvailable stays false.
			if (myList.getCurrentLatestClientDelta() > myList.getClientDeltaSyncedWithServer()) {
				sinceDelta = myList.getClientDeltaSyncedWithServer();
				// I_MAX_DELTA-style max delta lets the per-field checks be skipped when no list
				// field has changed.
				if (myList.getMaxDelta() > sinceDelta) {
					if (myList.getTitleDelta() > sinceDelta) {
						isChangesAvailable = true;
						listDto.setTitle(myList.getTitle());
						listDto.setTitleLmd("" + myList.getTitleLmd());
					}
					if (myList.getStatusDelta() > sinceDelta) {
						isChangesAvailable = true;
						listDto.setStatus("" + myList.getStatus());
						listDto.setStatusLmd("" + myList.getStatusLmd());
					}
				}
				
				List<CategoryDto> syncableCategoryDtos = getSyncableCategoryUpdates(sinceDelta, myList.getMyListsLinkId());
				if (syncableCategoryDtos != null && syncableCategoryDtos.size() > 0) {
					isChangesAvailable = true;
					listDto.setCategories(syncableCategoryDtos);
				}
				List<ItemDto> syncableItemDtos = getSyncableItemUpdates(sinceDelta, myList.getMyListsLinkId());
				if (syncableItemDtos != null && syncableItemDtos.size() > 0) {
					isChangesAvailable = true;
					listDto.setItems(syncableItemDtos);
				}
				List<UserListDto> syncableUserListDtos = getSyncableUserListUpdates(sinceDelta, myList.getMyListsLinkId());
				if (syncableUserListDtos != null && syncableUserListDtos.size() > 0) {
					isChangesAvailable = true;
					listDto.setUserLists(syncableUserListDtos);
				}
			}
			// With nothing to send, the synced marker is moved straight to the current delta,
			// because no server confirmation is needed.
			if (!isChangesAvailable) {
				updateClientDeltaSyncedWithServer(myList.getMyListsLinkId(), myList.getCurrentLatestClientDelta());
			}
			//The following should be set, only if there are any changes for "myList", to be synced with server
			else {
				// The sent delta is recorded before the server answers. A change made after this
				// point gets a higher delta and will be picked up by the next sync.
				listDto.setClientsClientDeltaSentToServer("" + myList.getCurrentLatestClientDelta());
				updateClientDeltaSentToServer(myList.getMyListsLinkId(), myList.getCurrentLatestClientDelta());
				
			}
		}
		
		return syncDto.toJson();
	}

	private List<CategoryDto> getSyncableCategoryUpdates(long sinceDelta, String listGuid) {
		List<CategoryDto> categoryDtos = new ArrayList<CategoryDto>();
		List<Category> allDbCategories = getAllCategoriesForSync(sinceDelta, listGuid);
		for (Category dbCategory : allDbCategories) {
			CategoryDto categoryDto = new CategoryDto();
			// The guid is always sent so the server can match the row, even when only some fields
			// changed.
			categoryDto.setCategoryGuid(dbCategory.getListLinkId());
			// Each field travels only with its own last-modified time, and only if its delta is
			// newer than sinceDelta; unchanged fields stay unset in the DTO.
			if (dbCategory.getMyListsLinkIdDelta() > sinceDelta) {
				categoryDto.setListGuidLmd("" + dbCategory.getMyListsLinkIdLmd());
			}
			if (dbCategory.getTitleDelta() > sinceDelta) {
				categoryDto.setTitle(dbCategory.getTitle());
				categoryDto.setTitleLmd("" + dbCategory.getTitleLmd());
			}
			if (dbCategory.getOrderDelta() > sinceDelta) {
				categoryDto.setSortOrder("" + dbCategory.getOrder());
				categoryDto.setSortOrderLmd("" + dbCategory.getOrderLmd());
			}
			if (dbCategory.getStatusDelta() > sinceDelta) {
				categoryDto.setStatus("" + dbCategory.getStatus());
				categoryDto.setStatusLmd("" + dbCategory.getStatusLmd());
			}
			categoryDtos.add(categoryDto);
		}
		return categoryDtos;
	}
	
	private List<ItemDto> getSyncableItemUpdates(long sinceDelta, String listGuid) {
		List<ItemDto> itemDtos = new ArrayList<ItemDto>();
		List<ItemList> allDbItems = getAllItemsForSync(sinceDelta, listGuid);
		for (ItemList dbItem : allDbItems) {
			ItemDto itemDto = new ItemDto();
			itemDto.setItemGuid(dbItem.getItemId());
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
			if (dbItem.getStatusDelta() > sinceDelta) {
				itemDto.setStatus("" + dbItem.getStatus());
				itemDto.setStatusLmd("" + dbItem.getStatusLmd());
			}
			
			itemDtos.add(itemDto);
		}
		return itemDtos;
	}
	
	private List<UserListDto> getSyncableUserListUpdates(long sinceDelta, String listGuid) {
		List<UserListDto> userListDtos = new ArrayList<UserListDto>();
		List<UserList> allUserLists = getAllUserListsForSync(sinceDelta, listGuid);
		for (UserList dbUserList : allUserLists) {
			UserListDto userListDto = new UserListDto();
			// The email id is the key of a user-list entry, so it is always sent.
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
	 * Applies the server's answer and returns a combined status. 55 is treated as the status
	 * meaning no problem; any other global status skips all list updates.
	 */
	public int applyCloudSyncChanges(String jsonContent) {
		SyncDto syncDto = new SyncDto();
		syncDto.fromJson(jsonContent);
		int syncGlobalStatus = Integer.parseInt(syncDto.getSyncStatus());
		if (syncGlobalStatus == 55) {
			List<ListDto> myListDtos = syncDto.getMyLists();
			if (myListDtos != null) {
				int currentSyncStatus;
				for (ListDto myListDto : myListDtos) {
					currentSyncStatus = Integer.parseInt(myListDto.getSyncStatus());
					// A non-55 status on one list is merged into the overall result, but that
					// list's updates are still applied.
					if (currentSyncStatus != 55) {
						syncGlobalStatus = getConsolidatedSyncStatus(syncGlobalStatus, currentSyncStatus);
					}
					// A failure on one list does not stop the rest; it is folded into the result
					// as 57.
					try {
						updateServerSyncUpdates(myListDto);
					} catch (Exception ex) {
						//Combine the failure for this list with the overall status to be returned
						syncGlobalStatus = getConsolidatedSyncStatus(syncGlobalStatus, 57);
					}
				}
			}
		}
		return syncGlobalStatus;
	}
}
