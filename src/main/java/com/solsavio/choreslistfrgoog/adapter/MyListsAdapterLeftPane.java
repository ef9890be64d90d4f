/*
 * Fills the left-pane list of list titles from a cursor and highlights the row whose ML_ID equals
 * the list link id passed in. Its highlight color is also used by the category left pane.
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
import com.solsavio.choreslistfrgoog.fragments.CategoryListActivityLeftPaneFragment;

/**
 * Title rows of the lists in the category screen's left pane; the open list is highlighted.
 */
public class MyListsAdapterLeftPane extends CursorAdapter {

	/**
	 * ARGB value: the leading 0x55 alpha makes a partly transparent tint over the row's own
	 * background.
	 */
	static final int HIGHLIGHT_COLOR = 0x5533B5E5;

	private String myListsLinkId;

	public MyListsAdapterLeftPane(CategoryListActivityLeftPaneFragment fragment, Cursor c, boolean autoRequery, String myListsLinkId) {
		super(fragment.getActivity(), c, autoRequery);
		this.myListsLinkId = myListsLinkId;
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		return LayoutInflater.from(context).inflate(R.layout.mylists_leftpane_row, parent, false);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		((TextView) view).setText(cursor.getString(cursor.getColumnIndex("O_TITLE")));
		// Non-matching rows get 0, which is transparent, so a recycled row drops an earlier
		// highlight.
		boolean current = cursor.getString(cursor.getColumnIndex("ML_ID")).equals(myListsLinkId);
		view.setBackgroundColor(current ? HIGHLIGHT_COLOR : 0);
	}

}
