/*
 * Adapts a copied or cut list for pasting. It offers a paste option and confirmation text only
 * when the target is a list, and returns null or false for every category-target call. The id,
 * name, flag and context come from PasteableStuff's setters, which must run first, because the
 * menu, paste and alert methods all read the context.
 */
package com.solsavio.choreslistfrgoog.model;

import com.solsavio.choreslistfrgoog.R;
import com.solsavio.choreslistfrgoog.db.DBHelper;
import com.solsavio.choreslistfrgoog.utility.GeneralUtility;

public class PasteableList extends PasteableStuff {
	public PasteableList() {}
	@Override
	public String getContextMenuForListView() {
		return context.getResources().getText(R.string.pastelist) + " \"" + getTruncatedName() + "\"";
	}
	@Override
	public boolean pasteIntoList(Long listId) {
		// DBHelper performs the copy or move, using the stored flag, and its boolean result is
		// passed back unchanged.
		return DBHelper.getDBHelper(context).pasteListIntoList(getId(), listId, getCopyOrMove());
	}
	@Override
	public String getContextMenuForCategoryView() {
		return null;
	}
	@Override
	public boolean pasteIntoCategory(Long categoryId) {
		return false;
	}
	@Override
	public String getAlertMessageForPasteIntoList(Long listId) {
		String msg = null;
		DBHelper dbh = DBHelper.getDBHelper(context);
		MyList list = dbh.getMyList(listId);
		// When the id matches no list, msg stays null, so the caller gets no confirmation text.
		if (list != null) {
			String listTitle = GeneralUtility.getTruncatedStringForAlert(list.getTitle());
			// 1 means copy, anything else means move
			if (copyOrMove == 1)
				msg = String.format(context.getResources().getString(R.string.copyListIntoList), getTruncatedNameForAlert(), listTitle);
			else
				msg = String.format(context.getResources().getString(R.string.moveListIntoList), getTruncatedNameForAlert(), listTitle);
		}
		return msg;
	}
	@Override
	public String getAlertMessageForPasteIntoCategory(Long categoryId) {
		return null;
	}
}
