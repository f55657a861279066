/*
 * Wraps a Cursor and gives subclasses typed column readers. Every reader goes through has(), so
 * none of them throws on a column the query did not select.
 */
package com.pelvarel.utils;

import android.database.Cursor;
import android.database.CursorWrapper;

/**
 * A query result whose current row StitcherDatabase reads as one model object. Columns a query
 * did not select, or that hold NULL, leave the object's own value.
 */
public abstract class ItemCursor<T> extends CursorWrapper
{
	protected final StitcherDatabase database;

	public ItemCursor(StitcherDatabase database, Cursor cursor)
	{
		super(cursor);
		this.database = database;
	}

	public abstract T getItem();

	protected boolean has(String column)
	{
		int index = getColumnIndex(column);
		// getColumnIndex returns -1 for a column the query lacks. That case and SQL NULL both
		// count as absent, so the readers fall back to 0, false or null.
		return index >= 0 && !isNull(index);
	}

	protected long longOf(String column)
	{
		return has(column) ? getLong(getColumnIndex(column)) : 0L;
	}

	protected int intOf(String column)
	{
		return has(column) ? getInt(getColumnIndex(column)) : 0;
	}

	protected boolean flagOf(String column)
	{
		return intOf(column) != 0;
	}

	protected String textOf(String column)
	{
		return has(column) ? getString(getColumnIndex(column)) : null;
	}
}
