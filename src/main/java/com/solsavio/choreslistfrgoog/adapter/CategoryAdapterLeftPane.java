/*
 * Fills the left-pane list of category titles from a cursor. The row whose C_ID equals the
 * category link id given at construction gets the highlight color shared with the lists pane.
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
import com.solsavio.choreslistfrgoog.fragments.ItemListActivityLeftPaneFragment;

/**
 * Title rows of the categories in the item screen's left pane; the open category is highlighted.
 */
public class CategoryAdapterLeftPane extends CursorAdapter {

	private String categoryLinkId;

	public CategoryAdapterLeftPane(ItemListActivityLeftPaneFragment fragment, Cursor c, boolean autoRequery, String categoryLinkId) {
		super(fragment.getActivity(), c, autoRequery);
		this.categoryLinkId = categoryLinkId;
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		return LayoutInflater.from(context).inflate(R.layout.category_leftpane_row, parent, false);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		((TextView) view).setText(cursor.getString(cursor.getColumnIndex("O_TITLE")));
		// C_ID is compared as a string. Other rows get background 0, which is fully transparent,
		// so a recycled view loses an earlier highlight.
		boolean current = cursor.getString(cursor.getColumnIndex("C_ID")).equals(categoryLinkId);
		view.setBackgroundColor(current ? MyListsAdapterLeftPane.HIGHLIGHT_COLOR : 0);
	}

}
