package com.solsavio.choreslistfrgoog.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.util.Log;
import com.solsavio.choreslistfrgoog.utility.CsvReader;
import com.solsavio.choreslistfrgoog.utility.GeneralUtility;
import java.io.IOException;
import java.io.Reader;
import java.util.Date;

public class DBHelper {

	private static class DBOpenHelper extends SQLiteOpenHelper {

		/**
		 * Each key goes into its own row of clf_settings; the login, forgot-password,
		 * create-account, change-password and sync URLs use https, while the time URL under "tsu"
		 * uses http.
		 */
		public void prepopulateSettingsTableWithCloudServerUrls(SQLiteDatabase db) {
            ContentValues serverUrlValues = new ContentValues();
            serverUrlValues.put("SE_KEY", "slu");
            serverUrlValues.put("SE_VALUE", "https://sync.example/SyncServer/account/login");
            // The value returned by insert is ignored, so a failed insert (-1) does not stop the
            // later inserts.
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

		public void prepopulateSettingsTableWithCheckedBehavior(SQLiteDatabase db) {

			// insert default checked behavior
			ContentValues checkedBehaviorValues = new ContentValues();
			checkedBehaviorValues.put("SE_KEY",
					"i_cb");
			// The number 3 is stored as an integer, while the measurement-unit default "13" is
			// stored as text; code that reads SE_VALUE has to handle both types.
			checkedBehaviorValues.put("SE_VALUE",
					3);
			db.insert("clf_settings", null, checkedBehaviorValues);
		}

		public void prepopulateSettingsTableWithBetaFlag(SQLiteDatabase db) {

			// insert the beta flag
			ContentValues lastValues = new ContentValues();
			lastValues.put("SE_KEY", "beta");
			lastValues.put("SE_VALUE", "1416027600000");
			db.insert("clf_settings", null, lastValues);

		}

		// method to prepopulate user name and password with "TEMP" and "TEMPPASS"
		public void prepopulateSettingsTableWithUserNamePassword(SQLiteDatabase db) {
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
			ContentValues myListsSortValues = new ContentValues();
			myListsSortValues.put("SE_KEY", "myl_s");
			// All three sort settings use the same default value 2.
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
			ContentValues measurementUnitValues = new ContentValues();
			measurementUnitValues.put("SE_KEY",
					"l_mu");
			measurementUnitValues.put("SE_VALUE", "13");
			db.insert("clf_settings", null, measurementUnitValues);
		}

		/**
		 * The path always ends with "/", so callers can append a file name directly.
		 */
		public static String getDefaultExternalStorageDirectory() {
			String defaultDir = Environment.getExternalStorageDirectory().getAbsolutePath();
			defaultDir = defaultDir + "/" + "solsavio" + "/";

			return defaultDir;
		}

		// insert the default export location for backups
		public void prepopulateSettingsTableWithExportLocation(SQLiteDatabase db) {
			ContentValues lastValues = new ContentValues();
			// The default export location is fixed when the table is filled and is not recomputed
			// if external storage later moves.
			String dir = getDefaultExternalStorageDirectory();
			lastValues.put("SE_KEY", "ex_p");
			lastValues.put("SE_VALUE", dir);
			db.insert("clf_settings", null, lastValues);

		}

		// insert the default last backup time to a week from current time
		public void prepopulateSettingsTableWithLastBackupTime(SQLiteDatabase db) {
			ContentValues lastValues = new ContentValues();
			Date now = new Date();
			// 604800000 ms is 7 days (7 × 24 × 3600 × 1000), so the stored value lies one week
			// after the moment the settings table is filled, not in the past.
			long nextweek = now.getTime() + 604800000L;
			lastValues.put("SE_KEY", "l_b");
			lastValues.put("SE_VALUE", nextweek);
			db.insert("clf_settings", null, lastValues);

		}

		// insert default time check values
		public void prepopulateSettingsTableWithTimeCheckValues(SQLiteDatabase db) {

			ContentValues lastValues = new ContentValues();
			lastValues.put("SE_KEY", "l_ts");
			// -1 is stored here while every other time value in this class is a positive epoch
			// millisecond count.
			lastValues.put("SE_VALUE", -1);
			db.insert("clf_settings", null, lastValues);

			ContentValues lastValues1 = new ContentValues();
			lastValues1.put("SE_KEY", "ts_i");
			// 172800000 ms is 2 days (2 × 24 × 3600 × 1000).
			lastValues1.put("SE_VALUE", 172800000L);
			db.insert("clf_settings", null, lastValues1);

		}

        // prepopulate the settings table with its default values
        public void prepopulateSettingsTable(SQLiteDatabase db) {
            // All inserts share one try, so an exception in any step skips every later step; the
            // rows already inserted stay, and the error is only logged, never rethrown to the
            // caller.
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
                Log.e("uc_oncreate", "Error while creating settings table", e);
            }
        }

        public String addNewListWithoutTransaction(String listName, SQLiteDatabase db) {
            // The new list goes after the highest existing ML_ORDER; with no lists, or on a query
            // failure, the maximum is 0 and the new list gets order 1.
            int order = getMaxMyListsOrder(db) + 1;
            String myListsLinkId = GeneralUtility.getUUID();
            long mtime = GeneralUtility.getCurrentTime();

            // ML table entry for new list
            ContentValues myListValues = new ContentValues();
            myListValues.put("ML_ID", myListsLinkId);
            // A new list starts with client delta 1 and with sent, synced and server deltas at 0.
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
            // If the "u" setting is missing or duplicated, getUsername returns null and
            // UL_EMAIL_ID is stored as null.
            userListValues.put("UL_EMAIL_ID", getUsername(db));
            userListValues.put("ML_ID", myListsLinkId);
            userListValues.put("UL_MAX_DELTA", 1);
            // The same order value is written to ML_ORDER and UL_ORDER, so the two rows start in
            // step.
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
            db.insert("clf_user_list", null, userListValues);
            return myListsLinkId;

        }

        /**
         * Reads only the first row of clf_my_lists sorted by ML_ORDER descending, which is the
         * maximum; an empty table or any exception yields 0.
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
                // The cursor is closed in every path, including the early return and the exception
                // path.
                if (c != null && !c.isClosed())
                    c.close();
            }
        }

        private String getUsername(SQLiteDatabase db) {
            Cursor c = null;
            try {
                c = db.query(false, "clf_settings", null,
                        "SE_KEY" + " = '" +
                        "u" + "'", null, null, null, null, null);
                // More than one "u" row is treated the same as none, and null is returned instead
                // of picking one of them.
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
         * Returns true only when every CSV row has been read and inserted; returns false on a
         * blank row or any exception, possibly after some rows were already written.
         */
        public boolean insertListFromReader(Reader input, String listName, SQLiteDatabase db) {
            CsvReader reader = null;
            try {
                reader = new CsvReader(input);
                // The list row is created before the first CSV line is read, so an empty or
                // failing input still leaves a new, empty list behind.
                String myListsLinkId = addNewListWithoutTransaction(listName, db);
                // addNewListWithoutTransaction always returns a UUID here, so this check only
                // matters if that method changes.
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
                    categoryName = null;
                    itemName = null;
                    checked = null;
                    quantity = null;
                    notes = null;
                    measurementUnit = null;
                    measurementAmount = null;

                    // A non-empty first cell makes the row a category and ignores the other cells;
                    // only when the first cell is empty is the second cell read as an item name.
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
                        // The new list and any categories or items inserted before this row are
                        // not removed, because no transaction is opened here.
                        return false;
                    }


                    if (categoryName != null) {
                        // Item order restarts at 1 under each category, so I_ORDER is unique only
                        // within one category, while categoryOrder keeps counting across the whole
                        // file.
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
                        // An item that comes before any category row is inserted with a null C_ID,
                        // because categoryLinkId is still null then.
                        listItemValues.put("C_ID", categoryLinkId);
                        listItemValues.put("C_ID_DELTA", 1);
                        listItemValues.put("C_ID_LMD", mtime);
                        listItemValues.put("ML_ID", myListsLinkId);
                        listItemValues.put("ML_ID_DELTA", 1);
                        listItemValues.put("ML_ID_LMD", mtime);
                        listItemValues.put("I_ID", itemLinkId);
                        // Only the exact lowercase value "y" marks an item as checked; "Y", "yes"
                        // or any other text leaves STATE at 0.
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
                        ++order;

                        listItemValues.put("O_TITLE", title);
                        listItemValues.put("O_TITLE_DELTA", 1);
                        listItemValues.put("O_TITLE_LMD", mtime);
                        listItemValues.put("CREATED_BY", "_solsavio");
                        if (GeneralUtility.isValid(notes)) {
                            listItemValues.put("I_NOTES", notes);
                            listItemValues.put("I_NOTES_DELTA", 1);
                            listItemValues.put("I_NOTES_LMD", mtime);
                        } else {
                            // A DELTA and LMD of 0 set an absent field apart from a given one,
                            // which gets DELTA 1 and the row's mtime.
                            listItemValues.put("I_NOTES_DELTA", 0);
                            listItemValues.put("I_NOTES_LMD", 0);
                        }
                        // The quantity is converted and stored even when the cell was empty; only
                        // the DELTA and LMD columns tell whether a value was given.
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
                        // Unlike notes and quantity, this test checks the converted float rather
                        // than the original text.
                        if (GeneralUtility.isValid(amt)) {
                            listItemValues.put("I_MSR_A", amt);
                            listItemValues.put("I_MSR_A_DELTA", 1);
                            listItemValues.put("I_MSR_A_LMD", mtime);

                            // A unit is stored only together with a valid amount; a unit given
                            // without an amount is dropped.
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
                        return false;
                    }
                }

            } catch (Exception e) {
                Log.e("uc_fileio", "Error while reading the input file", e);
                return false;
            } finally {
                if (reader != null) {
                    // An IOException from close is ignored, so it cannot override the boolean
                    // already being returned.
                    try {
                        reader.close();
                    } catch (IOException e3) {
                        // ignore
                    }
                }
            }
            return true;
        }
    }
}
