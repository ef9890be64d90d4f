/*
 * Binds each category cursor row to a recycled row view. newView inflates the layout once and
 * caches its views in a ViewHolder. bindView refreshes that holder with the category read from the
 * cursor and queries the database for its item counts. The popup button shares the holder with its
 * row, so the fragment's popupMenuListener can read the category of the tapped row.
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
import com.solsavio.choreslistfrgoog.fragments.CategoryListActivityRightPaneFragment;
import com.solsavio.choreslistfrgoog.model.Category;
import com.solsavio.choreslistfrgoog.utility.GeneralUtility;

/**
 * Rows of the category list: title, unchecked/total count and a popup menu button. The row and the
 * button carry the row's ViewHolder as their tag.
 */
public class CategoryAdapterNew extends CursorAdapter {

	private CategoryListActivityRightPaneFragment fragment;

	public static class ViewHolder {
		public Category category;
		TextView title;
		TextView status;
	}

	public CategoryAdapterNew(CategoryListActivityRightPaneFragment fragment, Cursor c, boolean autoRequery) {
		super(fragment.getActivity(), c, autoRequery);
		this.fragment = fragment;
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View row = LayoutInflater.from(context).inflate(R.layout.category_row, parent, false);
		ViewHolder holder = new ViewHolder();
		holder.title = (TextView) row.findViewById(R.id.categoryrowtitle);
		holder.status = (TextView) row.findViewById(R.id.categoryrowstatus);
		View popup = row.findViewById(R.id.categorylist_button_popup);
		// The holder is shared, not copied. When bindView later puts a new category into it, the
		// popup button sees that category too.
		popup.setTag(holder);
		popup.setOnClickListener(fragment.popupMenuListener);
		row.setTag(holder);
		return row;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		ViewHolder holder = (ViewHolder) view.getTag();
		Category category = DBHelper.extractCategoryFromCursor(cursor);
		holder.category = category;
		holder.title.setText(category.getTitle());

		DBHelper dbHelper = DBHelper.getDBHelper(context);
		// Makes two database count queries per bound row. For example, 3 unchecked of 10 shows
		// "3/10", and the pair is also passed on for styling.
		int total = dbHelper.getNumberOfItems(category.getCategoryLinkId());
		int unchecked = dbHelper.getNumberOfUnCheckedItems(category.getCategoryLinkId());
		holder.status.setText(unchecked + "/" + total);
		GeneralUtility.applyPercentageStyle(unchecked, total, fragment.getActivity(), holder.status);
	}

}
