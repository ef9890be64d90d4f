/*
 * An ImportList entry backed by a resource id rather than a file. Importing hands resourceId and
 * listName to DBHelper.populateFactoryList, while delete, getListPath and getLastModifiedDate give
 * fixed false or null results. Counts, type name and the pro flag are set by the caller through
 * setters.
 */
package com.solsavio.choreslistfrgoog.model;

import android.app.Activity;

import com.solsavio.choreslistfrgoog.db.DBHelper;

import java.util.Date;

public class FactoryList implements ImportList {

	private int resourceId;
	private String listName;
	private String typeName;
	private boolean isProList;
	/**
	 * -1 marks a count that has not been set; both counts stay there until setCategoryCount or
	 * setItemCount runs.
	 */
	private int categoryCount = -1;
	private int itemCount = -1;

	/**
	 * Used only as the Context for DBHelper.getDBHelper in importList.
	 */
	private Activity activity;

	public FactoryList(Activity activity){
		this.activity = activity;
	}

	public int getResourceId() {
		return resourceId;
	}

	public void setResourceId(int resourceId) {
		this.resourceId = resourceId;
	}

	@Override
	public void setListName(String listName) {
		this.listName = listName;		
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
	public int compareTo(ImportList anotherImportList) {
		int compareAnswer = 0;
		// Any other ImportList kind makes this one compare greater, so factory lists sort after
		// them; two factory lists are ordered by name.
		if (anotherImportList != null && !(anotherImportList instanceof FactoryList)) {
			compareAnswer = 1;
		}
		else {
			compareAnswer = getListName().compareTo(anotherImportList.getListName());
		}
		return compareAnswer;
	}

	public void setTypeName(String typeName) {
		this.typeName = typeName;
	}

	@Override
	public boolean isFactoryList() {
		return true;
	}	

	@Override
	public Date getLastModifiedDate() {
		return null;
	}

	@Override
	public boolean equals(Object o) {
		// Equality rests only on resourceId, so two entries with different names but the same
		// resource are equal.
		if (o != null && o instanceof FactoryList && ((FactoryList) o).getResourceId() == resourceId)
			return true;
		return false;
	}

	@Override
	public boolean delete() {
		return false;
	}

	@Override
	public boolean importList() {
		return DBHelper.getDBHelper(activity).populateFactoryList(resourceId, listName);
	}

	@Override
	public String getListPath() {
		return null;
	}

	@Override
	public boolean isProList() {
		return isProList;
	}

	public void setProList(boolean isProList) {
		this.isProList = isProList;
	}

	@Override
	public int getCategoryCount() {
		return categoryCount;
	}

	@Override
	public int getItemCount() {
		return itemCount;
	}

	public void setCategoryCount(int categoryCount) {
		this.categoryCount = categoryCount;
	}

	public void setItemCount(int itemCount) {
		this.itemCount = itemCount;
	}
}
