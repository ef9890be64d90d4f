package com.solsavio.choreslistfrgoog.db;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.Loader;

/**
 * Hands an already queried cursor to the LoaderManager; a restart makes a new loader with a
 * fresh query. The cursor is closed when the loader is reset, after the adapter has let go of it.
 */
public class SqliteCursorLoader extends Loader<Cursor> {
	
	private Cursor cursor;
	
	public SqliteCursorLoader(Context context, Cursor cursor) {
		super(context);
		this.cursor = cursor;
	}
	
	@Override
	protected void onStartLoading() {
		// Delivers the same cursor on every start. New data needs a new loader with a new query.
		deliverResult(cursor);
	}
	
	@Override
	protected void onReset() {
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
		// Cleared so that a later start delivers null instead of a closed cursor.
		cursor = null;
	}
}
