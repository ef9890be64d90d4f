package com.solsavio.choreslistfrgoog.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.solsavio.choreslistfrgoog.R;
import com.solsavio.choreslistfrgoog.utility.GeneralUtility;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class DBHelper {

    /**
     * Opens and upgrades the app database. Only the exact version pairs 2→5, 3→5 and 4→5 are
     * handled in onUpgrade.
     */
    private static class DBOpenHelper extends SQLiteOpenHelper {
        private Context context;

        /**
         * Loads a raw resource into the database as a list with the given title. Any read or
         * insert error is logged and swallowed, so a failure here never aborts the upgrade
         * transaction that calls it.
         */
        public void prepopulateDb(SQLiteDatabase db, int filename, String listTitle) {
            BufferedReader  br = null;
            InputStream    is = null;
            try {
                is = this.context.getResources().openRawResource(filename);
                // Closing this reader also closes the stream beneath it. The explicit close of the
                // stream below is then a second close, and its exception is ignored.
                br = new BufferedReader(new InputStreamReader(is), 1016688);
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
         * Adds the per-field delta and last-modified columns for sync, creates clf_user_list,
         * links existing lists to a placeholder user, then builds indexes and seeds settings. This
         * needs ML_ORDER from performVersion4Changes, because the query below reads and sorts by
         * it. Each ALTER fails if its column already exists, so this must run only once per
         * database.
         */
        public void performVersion5Changes(SQLiteDatabase db) throws android.database.SQLException {

            Cursor myListsCursor = null;

            try {
                // One timestamp is taken and used for every LMD default and every inserted row, so
                // all migrated records share the same modification time.
                long currentTime = GeneralUtility.getCurrentTime();
                int currentDelta = 1;
                String user_email = "TEMP";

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
                // The DEFAULT is baked into the schema when this runs. Existing rows, and rows
                // inserted later without this column, get the migration time rather than their own
                // time.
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

                // Each user-list field has its own value, delta and LMD columns, matching the
                // per-field sync columns added above.
                db.execSQL("CREATE TABLE clf_user_list (_id INTEGER PRIMARY KEY autoincrement, UL_EMAIL_ID TEXT NOT NULL, ML_ID TEXT NOT NULL, " +
                        "UL_MAX_DELTA INTEGER, UL_ORDER INTEGER, UL_ORDER_DELTA INTEGER, " +
                        "UL_ORDER_LMD INTEGER, UL_O_STATUS INTEGER, UL_O_STATUS_DELTA INTEGER," +
                        " UL_O_STATUS_LMD INTEGER, UL_APP_ID INTEGER, UL_APP_ID_DELTA INTEGER, " +
                        "UL_APP_ID_LMD INTEGER, UL_STATUS INTEGER, UL_STATUS_DELTA INTEGER, " +
                        "UL_STATUS_LMD INTEGER);");


                //Link all existing active lists to one default user
                myListsCursor = db.query(false, "clf_my_lists", null, "O_STATUS = 1 and " +
                        "ML_PERMIT = 1", null, null, null, "ML_ORDER ASC ", null);

                // The O_STATUS and ML_PERMIT columns were added just above with DEFAULT 1, so
                // every existing list matches the filter. Each list gets one clf_user_list row
                // that keeps its ML_ORDER as UL_ORDER. When there are no lists, no rows are
                // inserted.
                if (myListsCursor != null && myListsCursor.getCount() > 0) {
                    boolean success = myListsCursor.moveToFirst();


                    while (success) {
                        String myListsRegLinkId = myListsCursor.getString(myListsCursor.getColumnIndex("ML_ID"));
                        int finalTitleOrder = myListsCursor.getInt(myListsCursor.getColumnIndex("ML_ORDER"));

                        ContentValues userListValues = new ContentValues();
                        userListValues.put("UL_EMAIL_ID", user_email);
                        userListValues.put("ML_ID", myListsRegLinkId);
                        userListValues.put("UL_MAX_DELTA", currentDelta);
                        userListValues.put("UL_ORDER", finalTitleOrder);
                        userListValues.put("UL_ORDER_DELTA", currentDelta);
                        userListValues.put("UL_ORDER_LMD", currentTime);
                        userListValues.put("UL_O_STATUS", 1);
                        userListValues.put("UL_O_STATUS_DELTA", currentDelta);
                        userListValues.put("UL_O_STATUS_LMD", currentTime);
                        userListValues.put("UL_STATUS", 1);
                        userListValues.put("UL_STATUS_DELTA", currentDelta);
                        userListValues.put("UL_STATUS_LMD", currentTime);
                        // The app id is stored as given. Each field starts at delta 1 with the
                        // migration time.
                        userListValues.put("UL_APP_ID", 41);
                        userListValues.put("UL_APP_ID_DELTA", currentDelta);
                        userListValues.put("UL_APP_ID_LMD", currentTime);
                        db.insert("clf_user_list", null, userListValues);

                        success = myListsCursor.moveToNext();
                    }//while (success) {
                }//if (myListsCursor != null && myListsCursor.getCount() > 0) {

                // Indexes are created only after the columns they cover exist. Reordering them
                // before the ALTERs would fail.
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

                prepopulateSettingsTableWithUserNamePassword(db);
                prepopulateSettingsTableWithTimeCheckValues(db);
                prepopulateSettingsTableWithCloudServerUrls(db);

                // Errors inside prepopulateDb are swallowed, so a missing or unreadable help
                // resource leaves the schema changes in place.
                prepopulateDb(db, R.raw.help, "Help For Updated Version");

            } catch (android.database.SQLException ex) {
                // The exception is rethrown unchanged, so the caller's transaction is not marked
                // successful and is rolled back.
                throw ex;
            } finally {
                if (myListsCursor != null && !myListsCursor.isClosed()) {
                    myListsCursor.close();
                }
            }

        }

        /**
         * Folds modified titles into O_TITLE, adds ML_ORDER numbered alphabetically, and adds
         * notes, quantity and measurement columns plus their settings. This must run before
         * performVersion5Changes.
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
                        // M_TITLE is set to an empty string, not null. A later "IS NOT NULL" query
                        // would still match these rows and copy the empty string into O_TITLE.
                        updateValues.put("M_TITLE", "");
                        // The update runs while the cursor over the same table is open. Only
                        // O_TITLE and M_TITLE change, not the rows the query selected.
                        db.update("clf_list", updateValues, "_id = " + itemId, null);

                        success = listCursor.moveToNext();
                    }//while (success) {
                    // The cursor is closed early. The finally block checks isClosed, so it is not
                    // closed twice.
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

                // These indexes cover O_TITLE after the modified titles have been merged into it.
                db.execSQL("CREATE INDEX LIST_ITEM_TITLE_IX ON clf_list (O_TITLE ASC);");
                db.execSQL("CREATE INDEX CATEGORY_TITLE_IX ON clf_category (O_TITLE ASC);");

                db.execSQL("ALTER TABLE clf_my_lists ADD ML_ORDER INTEGER;");
                db.execSQL("CREATE INDEX MY_LISTS_ORDER_IX ON clf_my_lists (ML_ORDER ASC);");

                // Every list is ordered by title and numbered from 1 upwards. For example, lists
                // titled "B", "A", "C" get ML_ORDER 2, 1, 3.
                myListsCursor = db.query(false, "clf_my_lists", null, null,
                        null, null, null, "O_TITLE ASC ", null);

                if (myListsCursor != null && myListsCursor.getCount() > 0) {
                    // Moving to -1 lets the while loop begin with moveToNext at the first row.
                    myListsCursor.moveToPosition(-1);
                    int finalTitleOrder = 1;
                    // Orders are gathered first and written after the cursor is closed, so no
                    // update runs while the cursor is open. HashMap order doesn't matter, since
                    // each _id carries its own number.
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
                        db.update("clf_my_lists", updateMyListsValues, "_id = " + myListLocalId, null);
                    }

                }//if (myListsCursor != null && myListsCursor.getCount() > 0) {

                prepopulateSettingsTableWithSortTypes(db);

                db.execSQL("ALTER TABLE clf_list ADD I_NOTES TEXT;");
                // The quantity and amount columns use this DEFAULT as stored, so existing and new
                // rows without a value get it.
                db.execSQL("ALTER TABLE clf_list ADD I_QTY REAL DEFAULT -1999999.0;");
                db.execSQL("ALTER TABLE clf_list ADD I_MSR_A REAL DEFAULT -1999999.0;");
                db.execSQL("ALTER TABLE clf_list ADD I_MSR_U TEXT;");
                db.execSQL("CREATE INDEX LIST_ITEM_NOTES_IX ON clf_list (I_NOTES ASC);");

                prepopulateSettingsTableWithDefaultMeasurementUnit(db);
                prepopulateSettingsTableWithCheckedBehavior(db);
                prepopulateSettingsTableWithBetaFlag(db);
            } catch (android.database.SQLException ex) {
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
         * Each supported path runs inside one transaction. An SQLException is logged and rethrown,
         * which rolls back every change in that path. Any other pair of versions falls through and
         * leaves the database unchanged.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

            // Version 2 has no my-lists structure. It is built here first, because
            // performVersion4Changes adds ML_ORDER to clf_my_lists and would fail without that
            // table.
            if (oldVersion == 2 && newVersion == 5) {
                Cursor catCursor = null;

                db.beginTransaction();

                try {

                    db.execSQL("CREATE TABLE clf_copmov (_id INTEGER PRIMARY KEY autoincrement, CM_TY INTEGER, CM_TY_ID INTEGER, " +
                            "CM_TY_NAME TEXT, CM_CP_MV INTEGER);");

                    db.execSQL("CREATE TABLE clf_settings (_id INTEGER PRIMARY KEY autoincrement, SE_KEY TEXT NOT NULL, " +
                            "SE_VALUE TEXT NOT NULL);");

                    db.execSQL("CREATE TABLE clf_my_lists (_id INTEGER PRIMARY KEY autoincrement, O_TITLE TEXT NOT NULL, ML_ID TEXT NOT NULL);");

                    // A NOT NULL column added with ALTER needs a DEFAULT, or SQLite rejects it on
                    // a table that has rows. The placeholder value is replaced by the real link
                    // further down.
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
                    String categoryTitle = "Chores List";
                    if (catCursor != null && catCursor.getCount() > 0) {
                        catCursor.moveToFirst();
                        categoryTitle = catCursor.getString(catCursor.getColumnIndex("O_TITLE"));
                        db.delete("clf_category", "C_ID = 0.0", null);
                    }//if (catCursor != null && catCursor.getCount() > 0) {

                    // The link is the current milliseconds, a dot, and a whole number from 0 to
                    // 99. For example, 1234 ms with a random value of 0.57 gives "1234.57".
                    String mylistsLink = System.currentTimeMillis() + "." + ((int) (Math.random() * 100));
                    ContentValues myListsValues = new ContentValues();
                    myListsValues.put("ML_ID", mylistsLink);
                    myListsValues.put("O_TITLE", categoryTitle);
                    db.insert("clf_my_lists", null, myListsValues);

                    ContentValues listItemValues = new ContentValues();
                    listItemValues.put("ML_ID", mylistsLink);
                    // A null where clause updates every row, so all existing items and categories
                    // join the single new list.
                    db.update("clf_list", listItemValues, null, null);

                    ContentValues categoryValues = new ContentValues();
                    categoryValues.put("ML_ID", mylistsLink);
                    db.update("clf_category", categoryValues, null, null);

                    // These rows are removed only after the link update, so they are dropped
                    // whatever ML_ID they held.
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
                    // endTransaction commits only if setTransactionSuccessful was reached.
                    // Otherwise everything since beginTransaction is rolled back.
                    db.endTransaction();
                }//finally {

                return;
            }//if (oldVersion == 2 && newVersion == 5)


            // Version 3 already has the my-lists tables, so only the version 4 and 5 steps are
            // needed.
            if (oldVersion == 3 && newVersion == 5) {

                db.beginTransaction();

                try {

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
                    db.endTransaction();
                }//finally {

                return;
            }//if (oldVersion == 3 && newVersion == 5)

            // Only the version 5 columns, tables and data are added here.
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
