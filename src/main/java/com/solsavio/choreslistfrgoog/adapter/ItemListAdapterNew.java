/*
 * Binds item cursor rows to recycled row views and caches the check box and text views in a
 * ViewHolder built by newView. bindView reads an ItemList from the cursor and stores it in the
 * holder for the fragment's listeners. It then sets every part of the row on each call, so nothing
 * from a row's previous item carries over.
 */
package com.solsavio.choreslistfrgoog.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Paint;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.solsavio.choreslistfrgoog.R;
import com.solsavio.choreslistfrgoog.db.DBHelper;
import com.solsavio.choreslistfrgoog.fragments.ItemListActivityRightPaneFragment;
import com.solsavio.choreslistfrgoog.model.ItemList;
import com.solsavio.choreslistfrgoog.utility.GeneralUtility;

/**
 * Rows of the item list: a check box, the title (struck through when checked), quantity, amount
 * and unit, notes, and a popup menu button. The row and the button carry the row's ViewHolder as
 * their tag; the check box sits directly in the row, where completeBoxListener finds the tag.
 */
public class ItemListAdapterNew extends CursorAdapter {

	private ItemListActivityRightPaneFragment fragment;

	public static class ViewHolder {
		public ItemList listItem;
		CheckBox check;
		TextView title;
		TextView details;
		TextView notes;
	}

	public ItemListAdapterNew(ItemListActivityRightPaneFragment fragment, Cursor c, boolean autoRequery) {
		super(fragment.getActivity(), c, autoRequery);
		this.fragment = fragment;
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View row = LayoutInflater.from(context).inflate(R.layout.item_list_row, parent, false);
		ViewHolder holder = new ViewHolder();
		holder.check = (CheckBox) row.findViewById(R.id.itemlistrowcheck);
		holder.check.setOnClickListener(fragment.completeBoxListener);
		holder.title = (TextView) row.findViewById(R.id.itemlistrowtitle);
		holder.details = (TextView) row.findViewById(R.id.itemlistrowdetails);
		holder.notes = (TextView) row.findViewById(R.id.itemlistrownotes);
		View popup = row.findViewById(R.id.itemlist_button_popup);
		popup.setTag(holder);
		popup.setOnClickListener(fragment.popupMenuListener);
		row.setTag(holder);
		return row;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		ViewHolder holder = (ViewHolder) view.getTag();
		ItemList listItem = DBHelper.extractListItemFromCursor(cursor);
		holder.listItem = listItem;

		// State 1 counts as checked; any other value shows the box empty.
		boolean checked = listItem.getState() == 1;
		holder.check.setChecked(checked);
		holder.title.setText(listItem.getTitle());
		// Both branches are needed because views are recycled. The strike-through flag is OR-ed in
		// or masked out, and the TextView's other paint flags stay untouched.
		if (checked) {
			holder.title.setPaintFlags(holder.title.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
		}
		else {
			holder.title.setPaintFlags(holder.title.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
		}

		// Same wording as the shared plain-text list: "<qty> qty    <amount> <unit>".
		StringBuilder details = new StringBuilder();
		// With quantity 2, amount 500 and unit g, this builds "2 <label>    500 g". The unit
		// appears only after an amount. trim removes the trailing gap when there is only a
		// quantity.
		if (GeneralUtility.isValid(listItem.getQuantity())) {
			details.append(listItem.getQuantity()).append(" ").append(context.getResources().getText(R.string.qtyinitemscreen)).append("    ");
		}
		if (GeneralUtility.isValid(listItem.getMeasurementAmount())) {
			details.append(listItem.getMeasurementAmount());
			if (GeneralUtility.isValid(listItem.getMeasurementUnit())) {
				details.append(" ").append(listItem.getMeasurementUnit());
			}
		}
		setOptionalText(holder.details, details.toString().trim());
		setOptionalText(holder.notes, listItem.getNotes());
	}

	/**
	 * Text that GeneralUtility.isValid rejects hides the view (GONE), so it takes no room in the
	 * row. The text is still set, so a recycled view never keeps an old value.
	 */
	private static void setOptionalText(TextView textView, String text) {
		textView.setText(text);
		textView.setVisibility(GeneralUtility.isValid(text) ? View.VISIBLE : View.GONE);
	}

}
