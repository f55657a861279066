/*
 * Builds a Genre from the current row's _id, name and color columns; missing ones give 0 or null.
 */
package com.pelvarel.utils;

import android.database.Cursor;

import com.pelvarel.api.classes.Genre;

public class GenreCursor extends ItemCursor<Genre>
{
	public GenreCursor(StitcherDatabase database, Cursor cursor)
	{
		super(database, cursor);
	}

	@Override
	public Genre getItem()
	{
		return new Genre(longOf("_id"), textOf("name"), textOf("color"));
	}
}
