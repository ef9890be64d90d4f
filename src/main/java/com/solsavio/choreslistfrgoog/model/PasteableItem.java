/*
 * Adapts a copied or cut item for pasting. It offers a paste option and confirmation text only
 * when the target is a category, and returns null or false for every list-target call. The id,
 * name, copy-or-move flag and context come from the setters in PasteableStuff, and those setters
 * must run before any method here reads the context.
 */
package com.solsavio.choreslistfrgoog.model;

import com.solsavio.choreslistfrgoog.R;
import com.solsavio.choreslistfrgoog.db.DBHelper;
import com.solsavio.choreslistfrgoog.utility.GeneralUtility;

public class PasteableItem  extends PasteableStuff {
	public PasteableItem() {}
	@Override
	public String getContextMenuForListView() {
		return null;
	}
	@Override
	public boolean pasteIntoList(Long listId) {
		return false;
	}
	@Override
	public String getContextMenuForCategoryView() {
		// getText returns a CharSequence, which the string concatenation turns into text, with the
		// short name wrapped in quotes.
		return context.getResources().getText(R.string.pasteitem) + " \"" + getTruncatedName() + "\"";
	}
	@Override
	public boolean pasteIntoCategory(Long categoryId) {
		// DBHelper does the copy or move, using the stored flag, and the result is whatever that
		// call reports.
		return DBHelper.getDBHelper(context).pasteItemIntoCategory(getId(), categoryId, getCopyOrMove());
	}
	@Override
	public String getAlertMessageForPasteIntoList(Long listId) {
		return null;
	}
	@Override
	public String getAlertMessageForPasteIntoCategory(Long categoryId) {
		String msg = null;
		DBHelper dbh = DBHelper.getDBHelper(context);
		Category cat = dbh.getCategory(categoryId);
		// When the id matches no category, msg stays null and no confirmation text is built.
		if (cat != null) {
			String catTitle = GeneralUtility.getTruncatedStringForAlert(cat.getTitle());
			// 1 means copy, anything else means move
			if (copyOrMove == 1)
				msg = String.format(context.getResources().getString(R.string.copyItemIntoCategory), getTruncatedNameForAlert(), catTitle);
			else
				msg = String.format(context.getResources().getString(R.string.moveItemIntoCategory), getTruncatedNameForAlert(), catTitle);
		}
		return msg;
	}
}
