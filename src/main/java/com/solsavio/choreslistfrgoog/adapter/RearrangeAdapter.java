package com.solsavio.choreslistfrgoog.adapter;

import android.content.Context;
import android.database.Cursor;

import com.mobeta.android.dslv.SimpleDragSortCursorAdapter;

import java.util.HashMap;
import java.util.Map;

/**
 * Cursor adapter for the drag-sort lists of the rearrange screens.
 */
public class RearrangeAdapter extends SimpleDragSortCursorAdapter {

	public RearrangeAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
		super(context, layout, c, from, to, flags);
	}

	/**
	 * Maps each row id to its new order (1 for the top row), for every row once any row has moved.
	 * The map is empty when nothing moved.
	 */
	public Map<Integer, Integer> getRearrangedOrder() {
		Map<Integer, Integer> order = new HashMap<Integer, Integer>();
		boolean moved = false;
		for (int i = 0; i < getCount(); i++) {
			// A row shown at position i that comes from a different cursor position means the rows
			// were dragged.
			moved |= getCursorPosition(i) != i;
			// For example, with ids 7, 3, 5 and 5 dragged to the top, the map is {5:1, 7:2, 3:3}.
			order.put((int) getItemId(i), i + 1);
		}
		if (!moved) {
			order.clear();
		}
		return order;
	}

}
