/*
 * Represents one CSV file in the export folder as an importable list. FileUtility.getExternalLists
 * fills each instance through its setters: the name from the file name, the absolute path, the
 * type name and the file's modified time. Import and delete both work through FileUtility on the
 * stored path. The counts report -1, and the list is neither a factory list nor a pro list.
 */
package com.solsavio.choreslistfrgoog.model;

import android.app.Activity;

import com.solsavio.choreslistfrgoog.utility.FileUtility;

import java.util.Date;

public class PersonalList implements ImportList {
	private String listPath;
	private String listName;
	private String typeName;
	private long lastModifiedMilliseconds;
	private Activity activity;
	public PersonalList(Activity act) {
		super();
		this.activity = act;
	}
	@Override
	public String getListName() {
		return listName;
	}
	@Override
	public String getTypeName() {
		return typeName;
	}
	@Override
	public int compareTo(ImportList another) {
		// Another PersonalList is ordered by list name. Any other kind of ImportList gets -1,
		// which places this list before it.
		if (another == null || another instanceof PersonalList)
			return getListName().compareTo(another.getListName());
		else
			return -1;
	}
	@Override
	public String getListPath() {
		return listPath;
	}
	public void setListPath(String listPath) {
		this.listPath = listPath;
	}
	@Override
	public void setListName(String listName) {
		this.listName = listName;
	}
	public void setTypeName(String typeName) {
		this.typeName = typeName;
	}
	public void setListNameFromFileName(String fileName) {
		// The name is cut at the first ".csv" and hyphens become spaces, so "Weekly-Chores.csv"
		// becomes "Weekly Chores". If the name has no ".csv", indexOf gives -1 and substring
		// throws StringIndexOutOfBoundsException.
		setListName(fileName.substring(0, fileName.indexOf(".csv"))
				.replaceAll("-", " "));
	}
	@Override
	public boolean isFactoryList() {
		return false;
	}
	public long getLastModifiedMilliseconds() {
		return lastModifiedMilliseconds;
	}
	public void setLastModifiedMilliseconds(long lastModifiedMilliseconds) {
		this.lastModifiedMilliseconds = lastModifiedMilliseconds;
	}
	@Override
	public Date getLastModifiedDate() {
		// File.lastModified returns 0 when the time is unknown, so a value of zero or less gives a
		// null date instead of the epoch.
		if (lastModifiedMilliseconds > 0) {
			return new Date(lastModifiedMilliseconds);
		} else {
			return null;
		}
	}
	@Override
	public boolean equals(Object o) {
		// Two lists are equal only when their file paths are equal; name and type play no part.
		return o != null && o instanceof PersonalList && ((PersonalList) o).getListPath().equals(this.listPath);
	}
	@Override
	public boolean delete() {
		return FileUtility.deleteFile(listPath);
	}
	@Override
	public boolean importList() {
		return FileUtility.importList(listPath, listName, activity);
	}
	@Override
	public boolean isProList() {
		return false;
	}
	@Override
	public int getCategoryCount() {
		// -1 is returned here because this class does not count the file's categories or items.
		return -1;
	}
	@Override
	public int getItemCount() {
		return -1;
	}
}
