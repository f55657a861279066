/*
 * Maps the current row of a seasons query to a FeedFilter, passing id, season number, name,
 * description and published text in the constructor's order.
 */
package com.pelvarel.utils;

import android.database.Cursor;

import com.pelvarel.api.classes.FeedFilter;

public class SeasonCursor extends ItemCursor<FeedFilter>
{
	public SeasonCursor(StitcherDatabase database, Cursor cursor)
	{
		super(database, cursor);
	}

	@Override
	public FeedFilter getItem()
	{
		return new FeedFilter(longOf("_id"), intOf("season_number"), textOf("name"), textOf("description"), textOf("published"));
	}
}
