package com.solsavio.choreslistfrgoog.model;

import android.content.Context;

/**
 * Copied category or item waiting to be pasted. Set the context, ID, name and copy/move flag
 * before building messages or pasting.
 */
public interface IPasteable {

	/**
	 * Copy or move flag
	 * @param copyOrMove 1 for copy, otherwise move
	 */
	public void setCopyOrMove(int copyOrMove);
	/**
	 * Sets the ID for the stuff
	 * @param id the Long ID for the stuff
	 */
	public void setId(Long id);
	/**
	 * Sets the name for the stuff
	 * @param name the name of the stuff
	 */
	public void setName(String name);
	/**
	 * Returns the text for pasting the stuff into a list, such as "Paste Category xxx"
	 * @return the semi-formatted copied stuff text for pasting a category into a list
	 */
	public String getContextMenuForListView();
	/**
	 * Main method responsible for pasting everything into a list
	 * @param listId the list ID to paste into
	 * @return boolean of successful copy
	 */
	public boolean pasteIntoList(Long listId);
	/**
	 * Returns the text for pasting the stuff into a category, such as "Paste Category xxx"
	 * @return the semi-formatted copied stuff text for pasting a category into a category
	 */
	public String getContextMenuForCategoryView();
	/**
	 * Main method responsible for pasting everything into a specific destination category
	 * @param categoryId - the id of the destination category
	 * @return boolean of successful copy
	 */
	public boolean pasteIntoCategory(Long categoryId);
	/**
	 * Returns the confirmation message for pasting the stuff into a list
	 * @param listId - the ID of the list to paste into
	 * @return the formatted message for pasting the stuff into the list
	 */
	public String getAlertMessageForPasteIntoList(Long listId);
	/**
	 * Returns the confirmation message for pasting the stuff into a specific category
	 * @param categoryId - the ID of the category to paste the stuff into
	 * @return the formatted message for pasting the stuff into the category
	 */
	public String getAlertMessageForPasteIntoCategory(Long categoryId);
	
	/**
	 * Needed before any message or paste call, because those use it for resources and the
	 * database.
	 */
	public void setContext(Context context);
}
