package com.solsavio.choreslistfrgoog.model;

import java.util.Date;

/**
 * Import source. The natural order comes from compareTo, and equality must follow equals.
 */
public interface ImportList extends Comparable<ImportList>{
	public String getTypeName();
	public boolean isFactoryList();
	public void setListName(String listName);
	public String getListName();
	public Date getLastModifiedDate();
	/**
	 * Equals method comparing ImportLists. Makes sure correct type and compares everything but the name
	 * */
	public boolean equals(Object o);
	/**
	 * Deletes list if applicable, returns whether or not it worked
	 * @return boolean for deletion success
	 * */
	public boolean delete();
	/**
	 * Imports list into database, returns whether or not it worked
	 * @return boolean for import success
	 * */
	public boolean importList();
	/**
	 * Returns the listPath, null if it's a factory list
	 * @return listPath
	 * */
	public String getListPath();
	/**
	 * Returns boolean flag for whether or not it's just a Pro List
	 * @return isProList
	 * */
	public boolean isProList();
	/**
	 * Returns the string form of the list
	 * */
	public String toString();
	/**
	 * Returns the category count
	 * @return categoryCount
	 * */
	public int getCategoryCount();
	/**
	 * Returns the item count
	 * @return itemCount
	 * */
	public int getItemCount();
}
