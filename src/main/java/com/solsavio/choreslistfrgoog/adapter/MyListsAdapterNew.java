/*
 * Binds list cursor rows to recycled row views through a ViewHolder that newView builds once. The
 * row, the share button and the popup button all hold that same holder. bindView puts the current
 * MyList into the holder and asks the database for its item totals and whether it is shared. The
 * fragment's shareListener and popupMenuListener therefore act on the row's current list.
 */
package com.solsavio.choreslistfrgoog.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solsavio.choreslistfrgoog.R;
import com.solsavio.choreslistfrgoog.db.DBHelper;
import com.solsavio.choreslistfrgoog.fragments.MyListsActivityRightPaneFragment;
import com.solsavio.choreslistfrgoog.model.MyList;
import com.solsavio.choreslistfrgoog.utility.GeneralUtility;

/**
 * Rows of the lists screen: title, unchecked/total count, a share button for shared lists and a
 * popup menu button. The row and both buttons carry the row's ViewHolder as their tag.
 */
public class MyListsAdapterNew extends CursorAdapter {

	private MyListsActivityRightPaneFragment fragment;

	public static class ViewHolder {
		public MyList myList;
		TextView title;
		TextView status;
		View share;
	}

	public MyListsAdapterNew(MyListsActivityRightPaneFragment fragment, Cursor c, boolean autoRequery) {
		super(fragment.getActivity(), c, autoRequery);
		this.fragment = fragment;
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View row = LayoutInflater.from(context).inflate(R.layout.mylists_row, parent, false);
		ViewHolder holder = new ViewHolder();
		holder.title = (TextView) row.findViewById(R.id.mylistsrowtitle);
		holder.status = (TextView) row.findViewById(R.id.mylistsrowstatus);
		holder.share = row.findViewById(R.id.mylistsrowshare);
		holder.share.setTag(holder);
		holder.share.setOnClickListener(fragment.shareListener);
		View popup = row.findViewById(R.id.mylists_button_popup);
		popup.setTag(holder);
		popup.setOnClickListener(fragment.popupMenuListener);
		row.setTag(holder);
		return row;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		ViewHolder holder = (ViewHolder) view.getTag();
		MyList myList = DBHelper.extractMyListFromCursor(cursor);
		holder.myList = myList;
		holder.title.setText(myList.getTitle());

		DBHelper dbHelper = DBHelper.getDBHelper(context);
		// Makes three database queries per bound row: the total and unchecked items of the whole
		// list (shown as, for example, "2/7") and the shared flag below.
		int total = dbHelper.getTotalNumberOfItemsInList(myList.getMyListsLinkId());
		int unchecked = dbHelper.getTotalNumberOfUnCheckedItemsInList(myList.getMyListsLinkId());
		holder.status.setText(unchecked + "/" + total);
		GeneralUtility.applyPercentageStyle(unchecked, total, fragment.getActivity(), holder.status);

		// Visibility is reset on each bind because a recycled row may have shown the button for a
		// shared list before.
		holder.share.setVisibility(dbHelper.isListShared(myList.getMyListsLinkId()) ? View.VISIBLE : View.GONE);
	}

}
