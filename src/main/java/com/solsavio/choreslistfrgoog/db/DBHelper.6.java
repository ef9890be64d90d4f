package com.solsavio.choreslistfrgoog.db;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import com.solsavio.choreslistfrgoog.dto.CategoryDto;
import com.solsavio.choreslistfrgoog.dto.ItemDto;
import com.solsavio.choreslistfrgoog.dto.ListDto;
import com.solsavio.choreslistfrgoog.dto.UserListDto;
import com.solsavio.choreslistfrgoog.model.Category;
import com.solsavio.choreslistfrgoog.model.ItemList;
import com.solsavio.choreslistfrgoog.model.MyList;
import com.solsavio.choreslistfrgoog.model.UserList;
import com.solsavio.choreslistfrgoog.utility.GeneralUtility;
import java.util.List;

/*
 * This class is used to perform general sqlite operations within the application.
 *
 */
public class DBHelper 
{

    private SQLiteDatabase db;

	// ------------------------------------------
	// Server Sync Steps
	// ------------------------------------------

	/*
     * This method can be called after a server has sent a list with updates
	 */
	private void updateServerSyncUpdates(ListDto serverListDto) throws Exception
	{
        // A null DTO returns before the transaction starts, so nothing is opened and nothing is
        // written.
        if (serverListDto == null)
            return;

        // These values are shared across all sections. clientDeltaSyncedWithServer is settled in
        // the list section and then stamped on every category, item and user list change, so the
        // list section must run first.
        long dispClientCurr = 0;
        long clientDeltaSyncedWithServer = 0;
        long serverDeltaAfterSync = 0;
        long serverTableLmd = 0;
        long clientTableLmd = 0;

		boolean shouldIUpdateMaxDelta = false;


        // Every write below, to the list, categories, items and user lists, happens inside this
        // one transaction. Any exception, including a NumberFormatException from one badly formed
        // number anywhere in the payload, skips setTransactionSuccessful, and endTransaction then
        // rolls back the whole sync rather than leaving it half applied.
        db.beginTransaction();
        try {
            String myListsLinkId = serverListDto.getListGuid();
            MyList dbMyList = getMyList(myListsLinkId);

            ContentValues myListOldValues;
            ContentValues myListNewValues;

            // *********************************************************************************
            // ML_ID
            // *********************************************************************************
            if (dbMyList != null) {
                // This is the stored value of the existing list. It stays the delta used below
                // when the server sends no valid client delta.
                dispClientCurr = dbMyList.getClientDeltaSyncedWithServer();

                myListOldValues = new ContentValues();

                // -----------------------------------------
                // Set ML_CLIENT_DELTA_SYNC_SERVER
                // -----------------------------------------
                clientDeltaSyncedWithServer = dispClientCurr;

                if (GeneralUtility.isValid(serverListDto.getClientDeltaSyncedWithServer()))
                {
                    // A value the server sends replaces the stored delta for this pass. It is
                    // written back only when it differs, so an unchanged value adds nothing to the
                    // update.
                    clientDeltaSyncedWithServer = Long.parseLong(serverListDto.getClientDeltaSyncedWithServer());
                    
                    if (dbMyList.getClientDeltaSyncedWithServer() != clientDeltaSyncedWithServer) 
                        myListOldValues.put("ML_CLIENT_DELTA_SYNC_SERVER", clientDeltaSyncedWithServer);
                }

                // -----------------------------------------
                // Set serverDeltaAfterSync
                // -----------------------------------------
                if (GeneralUtility.isValid(serverListDto.getServerDeltaAfterSync())) {
                    serverDeltaAfterSync = Long.parseLong(serverListDto.getServerDeltaAfterSync());

                    // The server delta is compared with the value already synced with the client
                    // and written only when it differs.
                    if (dbMyList.getServerDeltaAlreadySyncedWithClient() != serverDeltaAfterSync)
                        myListOldValues.put("ML_SERVER_DELTA", serverDeltaAfterSync);
                }

                if (GeneralUtility.isValid(serverListDto.getTitleLmd())) 
                {
                    serverTableLmd = Long.parseLong(serverListDto.getTitleLmd());
                    clientTableLmd = dbMyList.getTitleLmd();

                    // Each field is merged on its own by last-modified time, and the newer side
                    // wins. The comparison is strict, so equal times keep the client value. For
                    // example, a client title LMD of 100 against a server LMD of 120 takes the
                    // server title, records 120 as the new LMD and stamps the current delta.
                    if (clientTableLmd < serverTableLmd) {
                        // The max delta is raised only when at least one field was actually taken
                        // from the server.
                        shouldIUpdateMaxDelta = true;

                        myListOldValues.put("O_TITLE", serverListDto.getTitle());
                        myListOldValues.put("O_TITLE_DELTA", clientDeltaSyncedWithServer);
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


                        // Status arrives as text and is parsed here. Text that is not a number
                        // throws and rolls back the whole sync.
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

                // When nothing differed, no UPDATE is issued at all.
                if (myListOldValues.size() > 0) 
                {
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
                
                // Each field is stored only when the server sent a valid LMD for it. Otherwise the
                // column is left unset in the insert.
                if (GeneralUtility.isValid(serverListDto.getServerDeltaAfterSync()))
                	myListNewValues.put("ML_SERVER_DELTA", Long.parseLong(serverListDto.getServerDeltaAfterSync()));
                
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
                
                // New lists start with order 1 and permission 1. The user list section below may
                // overwrite both for the account on this device.
                myListNewValues.put("ML_ORDER", 1);
                myListNewValues.put("ML_PERMIT", 1);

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

                // Each category is looked up by its id. A match is merged field by field, and a
                // miss is inserted.
                for (int i = 0; i < categoryDtos.size(); i++) 
                {
                    categoryDto = categoryDtos.get(i);
                    strCategoryId = categoryDto.getCategoryGuid();
                    Category category = getCategory(strCategoryId);

                    if (category != null) {
                        categoryOldValues = new ContentValues();

                        if (GeneralUtility.isValid(categoryDto.getListGuidLmd())) 
                        {
                            serverTableLmd = Long.parseLong(categoryDto.getListGuidLmd());
                            clientTableLmd = category.getMyListsLinkIdLmd();

                            if (clientTableLmd < serverTableLmd) {
                            	// The list link is set to the list being synced, not to a value
                            	// taken from the category DTO.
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
                        
                        if (GeneralUtility.isValid(categoryDto.getStatusLmd())) {
                            serverTableLmd = Long.parseLong(categoryDto.getStatusLmd());
                            clientTableLmd = category.getStatusLmd();

                            if (clientTableLmd < serverTableLmd) {

                            	categoryOldValues.put("O_STATUS", Integer.parseInt(categoryDto.getStatus()));
                                categoryOldValues.put("O_STATUS_DELTA", clientDeltaSyncedWithServer);
                                categoryOldValues.put("O_STATUS_LMD", serverTableLmd);

                            }
                        }
                        
                        if (GeneralUtility.isValid(categoryDto.getSortOrderLmd())) {
                            serverTableLmd = Long.parseLong(categoryDto.getSortOrderLmd());
                            clientTableLmd = category.getOrderLmd();

                            if (clientTableLmd < serverTableLmd) {

                            	categoryOldValues.put("C_ORDER", Integer.parseInt(categoryDto.getSortOrder()));
                                categoryOldValues.put("C_ORDER_DELTA", clientDeltaSyncedWithServer);
                                categoryOldValues.put("C_ORDER_LMD", serverTableLmd);
                            }
                        }

                        // C_MAX_DELTA is added only when some field changed, and only upward. It
                        // is checked before the max is added, so a row with no newer fields is not
                        // touched.
                        if (categoryOldValues.size() > 0 && category.getMaxDelta() < clientDeltaSyncedWithServer) {
                        	categoryOldValues.put("C_MAX_DELTA", clientDeltaSyncedWithServer);
                        }

                        if (categoryOldValues.size() > 0) 
                        {
                            db.update("clf_category", categoryOldValues, "C_ID = ?", new String[] { String.valueOf(strCategoryId) });
                        }
                    } 
                    else 
                    {
                        // Set the new values
                    	categoryNewValues = new ContentValues();
                    	// The insert carries only the id plus the fields whose LMD the server
                    	// sent.
                    	categoryNewValues.put("C_ID", strCategoryId);

                        // -----------------------------------------
                        // Set ML_ID
                        // -----------------------------------------
                        if (GeneralUtility.isValid(categoryDto.getListGuidLmd())) 
                        {
                        	categoryNewValues.put("ML_ID", myListsLinkId);
                            categoryNewValues.put("ML_ID_DELTA", clientDeltaSyncedWithServer);
                            categoryNewValues.put("ML_ID_LMD", Long.parseLong(categoryDto.getListGuidLmd()));
                        }

                        // A new category always records the current delta as its max delta, even
                        // when no other field is set.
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
                            categoryNewValues.put("C_ORDER_LMD", categoryDto.getSortOrderLmd());
                        }

                        // Rows created from server data are marked with the created-by value
                        // "_guest".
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

                // Items follow the same merge rules as categories. Each field with a newer server
                // LMD overwrites the local value and is stamped with the current delta.
                for (int i = 0; i < itemDtos.size(); i++) 
                {
                    itemDto = itemDtos.get(i);
                    strItemId = itemDto.getItemGuid();
                    ItemList item = getItem(strItemId);

                    if (item != null) 
                    {
                        itemOldValues = new ContentValues();

                        // -----------------------------------------
                        // Set Category
                        // -----------------------------------------
                        if (GeneralUtility.isValid(itemDto.getCategoryGuidLmd())) 
                        {
                            serverTableLmd = Long.parseLong(itemDto.getCategoryGuidLmd());
                            clientTableLmd = item.getCategoryLinkIdLmd();

                            if (clientTableLmd < serverTableLmd) 
                            {

                            	// The category id is copied from the DTO here, while the list link
                            	// below always uses the list being synced.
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
                            	itemOldValues.put("STATE", Integer.parseInt(itemDto.getState()));
                                itemOldValues.put("STATE_DELTA", clientDeltaSyncedWithServer);
                                itemOldValues.put("STATE_LMD", serverTableLmd);
                                
                            }
                        }
                        
                        
                        if (GeneralUtility.isValid(itemDto.getQuantityLmd())) {
                            serverTableLmd = Long.parseLong(itemDto.getQuantityLmd());
                            clientTableLmd = item.getQuantityLmd();

                            if (clientTableLmd < serverTableLmd) {
                            	// Quantity and measurement amount are parsed as floats. Every
                            	// other numeric field is parsed as an int or a long.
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
                            	itemOldValues.put("I_STATUS", Integer.parseInt(itemDto.getStatus()));
                                itemOldValues.put("I_STATUS_DELTA", clientDeltaSyncedWithServer);
                                itemOldValues.put("I_STATUS_LMD", serverTableLmd);
                                
                            }
                        }
                        
                        

                        // I_MAX_DELTA is raised only when at least one item field changed, and
                        // never lowered.
                        if (itemOldValues.size() > 0 && item.getMaxDelta() < clientDeltaSyncedWithServer) {
                        	itemOldValues.put("I_MAX_DELTA", clientDeltaSyncedWithServer);
                        }

                        if (itemOldValues.size() > 0) 
                        {
                            db.update("clf_list", itemOldValues, "I_ID = ?", new String[] { String.valueOf(strItemId) });
                        }
                    } 
                    else 
                    {
                        itemNewValues = new ContentValues();
                        // New items take the id from the DTO and the current delta as their max
                        // delta.
                        itemNewValues.put("I_ID", itemDto.getItemGuid());

                        // -----------------------------------------
                        // Set Category
                        // -----------------------------------------
                        if (GeneralUtility.isValid(itemDto.getCategoryGuidLmd())) 
                        {
                            itemNewValues.put("C_ID", itemDto.getCategoryGuid());
                            itemNewValues.put("C_ID_DELTA", clientDeltaSyncedWithServer);
                            itemNewValues.put("C_ID_LMD", Long.parseLong(itemDto.getCategoryGuidLmd()));
                        }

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

                        // Items created during sync get the same created-by value as categories.
                        itemNewValues.put("CREATED_BY", "_guest");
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
                    // Lookup of a user list entry uses both the email id and the list id.
                    UserList userList = getUserList(userEmailId, myListsLinkId);

                    // The account name of this device decides whether a user list entry belongs to
                    // the local user. When it does, changes to that entry are mirrored onto the
                    // list row.
                    String dbAccountEmailId = getUsername();
                    // When the server sends no valid status, the permission defaults to 1. With
                    // the default, the purge branch is never taken.
                    int myListPermission = 1;
                    
                    if (GeneralUtility.isValid(userListDto.getStatus()))
                    {
                    	myListPermission = Integer.parseInt(userListDto.getStatus());
                    }

                    // Status 2 on the entry for this device's own account removes the whole list
                    // locally, and the rest of this entry is skipped. The purge runs without its
                    // own transaction because it is already inside the one opened above, so a
                    // later failure rolls it back too.
                    if (myListPermission == 2 && userEmailId.equals(dbAccountEmailId)) 
                    {
                        // -----------------------------------------
                        // Purge the entire list
                        // -----------------------------------------
                        purgeMyListsWithoutTransaction(myListsLinkId);

                    } 
                    else if (userList != null) 
                    {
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
                            	// Order is merged by LMD like every other field.
                            	userListOldValues.put("UL_ORDER",Integer.parseInt(userListDto.getSortOrder()));
                                userListOldValues.put("UL_ORDER_DELTA", clientDeltaSyncedWithServer);
                                userListOldValues.put("UL_ORDER_LMD", serverTableLmd);

                                // For the local account, the order is also copied to ML_ORDER on
                                // the list row, so the list's own sort follows the server.
                                if (userEmailId.equals(dbAccountEmailId)) 
                                {
                                	myListsOrderValues = new ContentValues();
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
                            	// myListPermission is reassigned from the newer status, so the
                            	// ML_PERMIT written below reflects the merged value, not only the
                            	// default.
                            	myListPermission = Integer.parseInt(userListDto.getStatus());
                            	userListOldValues.put("UL_STATUS",myListPermission);
                                userListOldValues.put("UL_STATUS_DELTA", clientDeltaSyncedWithServer);
                                userListOldValues.put("UL_STATUS_LMD", serverTableLmd);

                                if (userEmailId.equals(dbAccountEmailId)) 
                                {
                                	myListsOrderValues = new ContentValues();

                                    // Only the values 1 and 2 are mapped to ML_PERMIT.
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
                        
                        // UL_MAX_DELTA is raised only when a field changed and the stored max is
                        // lower.
                        if (userListOldValues.size() > 0 && userList.getMaxDelta() < clientDeltaSyncedWithServer) 
                        {
                        	userListOldValues.put("UL_MAX_DELTA", clientDeltaSyncedWithServer);
                        }

                        if (userListOldValues.size() > 0) 
                        {
                            // User list rows are keyed by the list id and the email id together.
                            db.update("clf_user_list", userListOldValues, "ML_ID = ? and " + "UL_EMAIL_ID" + " = ?", new String[] { String.valueOf(myListsLinkId), String.valueOf(userEmailId) });
                        }
                    } 
                    else 
                    {
                        userListNewValues = new ContentValues();
                        userListNewValues.put("UL_EMAIL_ID", userEmailId);
                        userListNewValues.put("ML_ID", myListsLinkId);
                        // A new user list entry always records the current delta as its max delta.
                        userListNewValues.put("UL_MAX_DELTA", clientDeltaSyncedWithServer);
                        
                        if (GeneralUtility.isValid(userListDto.getSortOrderLmd())) 
                        {
                        	userListNewValues.put("UL_ORDER",Integer.parseInt(userListDto.getSortOrder()));
                        	userListNewValues.put("UL_ORDER_DELTA", clientDeltaSyncedWithServer);
                        	userListNewValues.put("UL_ORDER_LMD", Long.parseLong(userListDto.getSortOrderLmd()));

                            // The same mirroring of order onto the list row applies when the entry
                            // is new.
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

                            // For a new entry owned by the local account, the permission is
                            // mirrored onto ML_PERMIT on the list row as well.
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
                        
                        db.insert("clf_user_list", null, userListNewValues);
                    }
                }
            }

            // The transaction is marked successful only after every section has completed without
            // an exception.
            db.setTransactionSuccessful();

        } catch (Exception e) {
            Log.e("uc_syncupdate", "Exception while trying to update client tables after sync ", e);
            // The exception is logged and rethrown, so the caller sees the failure while the
            // finally block still ends the transaction.
            throw e;
        } finally {
            // endTransaction always runs. Without the success mark above, it discards every write
            // made in this pass.
            db.endTransaction();
        }
    }

}
