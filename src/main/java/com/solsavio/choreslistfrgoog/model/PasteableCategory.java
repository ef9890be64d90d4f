/*
 * Supplies category-specific menu text, confirmation messages and paste calls, passing the paste
 * itself to DBHelper. It relies on inherited state (context, the id and copyOrMove), which must be
 * set before these methods run. AsynchronousJob first shows the confirmation message, then calls
 * the paste method on a worker thread.
 */
package com.solsavio.choreslistfrgoog.model;

import com.solsavio.choreslistfrgoog.R;
import com.solsavio.choreslistfrgoog.db.DBHelper;
import com.solsavio.choreslistfrgoog.utility.GeneralUtility;

public class PasteableCategory extends PasteableStuff {
	
	

	@Override
	public String getContextMenuForListView() {
		// For example, if the pastecategory string reads Paste Category and the truncated name is
		// Chores, the result is Paste Category "Chores".
		return context.getResources().getText(R.string.pastecategory) + " \"" + getTruncatedName() + "\"";
	}

	@Override
	public boolean pasteIntoList(Long listId) {
		return DBHelper.getDBHelper(context).pasteCategoryIntoList(getId(), listId, getCopyOrMove());
	}

	@Override
	public String getContextMenuForCategoryView() {
		// The category view reuses the list-view text, so both menus read the same.
		return getContextMenuForListView();
	}

	@Override
	public boolean pasteIntoCategory(Long categoryId) {
		return DBHelper.getDBHelper(context).pasteCategoryIntoCategory(getId(), categoryId, getCopyOrMove());
	}

	@Override
	public String getAlertMessageForPasteIntoList(Long listId) {
		MyList myList = null;
		String alertTitle = null;
		String truncatedListName;
		myList  = DBHelper.getDBHelper(context).getMyList(listId);
		// An unknown list id leaves alertTitle null, and that null is returned as the dialog
		// message.
		if (myList != null) {
			truncatedListName = GeneralUtility.getTruncatedStringForAlert(myList.getTitle());
			// Copy
			if (copyOrMove == 1) {
				// copyOrMove 1 picks the copy format and any other value picks move; the format
				// gets the category name first, then the list title.
				alertTitle = String.format(context.getResources().getString(R.string.copyCategoryIntoList),
						getTruncatedNameForAlert(), truncatedListName);
			}
			// Move
			else {
				alertTitle = String.format(context.getResources().getString(R.string.moveCategoryIntoList),
						getTruncatedNameForAlert(), truncatedListName);
			}
		}
		return alertTitle;
	}

	@Override
	public String getAlertMessageForPasteIntoCategory(Long categoryId) {
		Category category = null;
		String alertTitle = null;
		String truncatedCategoryTitle;
		category  = DBHelper.getDBHelper(context).getCategory(categoryId);
		if (category != null) {
			truncatedCategoryTitle = GeneralUtility.getTruncatedStringForAlert(category.getTitle());
			// Copy
			if (copyOrMove == 1) {
				alertTitle = String.format(context.getResources().getString(R.string.copyCategoryIntoCategory),
						getTruncatedNameForAlert(), truncatedCategoryTitle);
			}
			// Move
			else {
				alertTitle = String.format(context.getResources().getString(R.string.moveCategoryIntoCategory),
						getTruncatedNameForAlert(), truncatedCategoryTitle);
			}
		}
		return alertTitle;
	}
}
