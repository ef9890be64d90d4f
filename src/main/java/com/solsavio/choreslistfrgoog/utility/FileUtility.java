/*
 * Handles list files on the device's external storage. It checks whether storage is mounted, scans
 * the export folder for .csv files to build PersonalList objects, and deletes a file or imports
 * one through DBHelper. It also writes rows out as CSV. Deleting and scanning need writable
 * storage, and importing needs only readable storage. saveList writes a fixed header and then one
 * line per row.
 */
package com.solsavio.choreslistfrgoog.utility;

import android.app.Activity;
import android.os.Environment;

import com.solsavio.choreslistfrgoog.db.DBHelper;
import com.solsavio.choreslistfrgoog.model.FileRow;
import com.solsavio.choreslistfrgoog.model.PersonalList;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

public class FileUtility {
    public static boolean isExternalStorageAvailableForWriting() {
    	String state = Environment.getExternalStorageState();
    	// Of the storage states, only MEDIA_MOUNTED gives both read and write access.
    	if(Environment.MEDIA_MOUNTED.equals(state)) {
    	    // We can read and write the media
    	    return true;
    	} else {
    	    // Something else is wrong. It may be one of many other states, but all we need
    	    //  to know is we can neither read nor write
    	    return false;
    	}
    }
    
    public static boolean isExternalStorageAvailableForReading() {
    	String state = Environment.getExternalStorageState();
    	// A card mounted read-only still allows reading, so it counts here.
    	if(Environment.MEDIA_MOUNTED.equals(state) || 
    		Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
    	    // We can read
    	    return true;
    	} else {
    	    return false;
    	}
    }
    
    /**
     * Returns null when storage is not writable. Returns an empty list when the export folder is
     * missing, is not a directory, or holds no .csv files. The folder path comes from
     * DBHelper.getCurrentExportPath.
     */
    public static List<PersonalList> getExternalLists(String typeName, Activity activity) throws Exception {
		List<PersonalList> lists = null;
		if (isExternalStorageAvailableForWriting()) {
			lists = new ArrayList<PersonalList>();
			DBHelper dbh = DBHelper.getDBHelper(activity);
			String dirName = dbh.getCurrentExportPath();
			File dir = new File(dirName);
			if (dir.exists() && dir.isDirectory()) {
				File[] flist = dir.listFiles();
				for (File f : flist) {
					if (f.isFile() && FileUtility.isItSolsavioFile(f.getName())) {
						{
							PersonalList pl = new PersonalList(activity);
							pl.setListNameFromFileName(f.getName());
							
							pl.setListPath(f.getAbsolutePath());
							
							pl.setTypeName(typeName);
							pl.setLastModifiedMilliseconds(f.lastModified());
							lists.add(pl);
						}
					}
				}
			}
		}
		return lists;
	}
    
	public static boolean deleteFile(String filePath) {
		// Stays false when storage is not writable, when the path is missing or is a directory, or
		// when any exception is thrown, since the catch block swallows it.
		boolean successfullyDeleted = false;
		if (FileUtility.isExternalStorageAvailableForWriting()) {
			try {
				File fileToDelete = new File(filePath);
				if (fileToDelete.exists() && fileToDelete.isFile()) {
					successfullyDeleted = fileToDelete.delete();
				}
			} catch (Exception e) {}
		}
		return successfullyDeleted;
	}
    
	public static boolean isItSolsavioFile(String fileName) {
		boolean retval = false;
		// Only the suffix is checked, and the check is case-sensitive, so "list.CSV" is not
		// matched.
		if (fileName.endsWith(".csv")) {
			retval = true;
		}
		return retval;
	}
	
	public static boolean importList(String filePath, String fileName, Activity activity) {
		boolean successfullyImported = false;
		if (FileUtility.isExternalStorageAvailableForReading()) {
			// fileName here is the list name that PersonalList.importList passes, not the name of
			// the file on disk.
			successfullyImported = DBHelper.getDBHelper(activity).populatePersonalList(filePath, fileName);
		}
		return successfullyImported;
	}
	
	public static void saveList(List<FileRow> exportFileRows, String fileAndPath) throws IOException, Exception {
		PrintWriter outFile = null;
		try {
			outFile = new PrintWriter(new FileWriter(fileAndPath));
			// Every line that follows writes the same seven columns in this order.
			String header = "category,item,checked,notes,quantity,value,unit";
			outFile.println(header);
			for (FileRow row : exportFileRows) {
				StringBuilder strb = new StringBuilder();
				// A category row is the trimmed, quoted category followed by one comma. For
				// example, Kitchen becomes "Kitchen",.
				if (row.getCategory() != null) { // write category
					// Values are wrapped in quotes, and a quote inside a value is doubled.
					strb.append("\"" + row.getCategory().trim().replace("\"", "\"\"") + "\"");
					strb.append(",");
				} else if (row.getItem() != null) { // write item line (optional: notes,quantity,value,unit)
					strb.append(",");
					strb.append("\"" + row.getItem().trim().replace("\"", "\"\"") + "\""); // item name
					
					if (row.isChecked()) { // item checked
						strb.append(",");
						strb.append("\"y\"");
					} else {
						strb.append(",");
						strb.append("\"n\"");
					}
					
					if (GeneralUtility.isValid(row.getNotes())) { // item notes
						strb.append(",");
						strb.append("\"" + row.getNotes().trim().replace("\"", "\"\"") + "\"");
					} else {
						// An empty field still gets its comma, which keeps the later columns
						// aligned.
						strb.append(",");
						strb.append("");
					}
					
					if (GeneralUtility.isValid(row.getQuantity())) { // item quantity
						strb.append(",");
						// Quantity and measurement amount are quoted as they are, with no trimming
						// and no quote doubling, unlike the text fields.
						strb.append("\"" + row.getQuantity() + "\"");
					} else {
						strb.append(",");
						strb.append("");
					}
					
					if (GeneralUtility.isValid(row.getMeasurementAmount())) { // item qty amount
						strb.append(",");
						strb.append("\"" + row.getMeasurementAmount() + "\"");
					} else {
						strb.append(",");
						strb.append("");
					}
					
					if (GeneralUtility.isValid(row.getMeasurementUnit())) { // item qty unit
						strb.append(",");
						strb.append("\"" + row.getMeasurementUnit().trim().replace("\"", "\"\"") + "\"");
					} else {
						strb.append(",");
						strb.append("");
					}
				} // row check
				// A row with neither a category nor an item prints an empty line.
				outFile.println(strb.toString());
			} // for all rows
		} catch (Exception e) {
			throw e;
		} finally {
			// The finally block closes the writer on success and on failure, and closing flushes
			// any buffered lines to the file.
			if (outFile != null) {
				outFile.close();
			}
		}
	}
}
