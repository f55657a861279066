/*
 * Builds a CheckableItem from station_id and station_lid and lets StationCursor.fill set the
 * shared station fields. It then adds the columns that only lists have.
 */
package com.pelvarel.utils;

import android.database.Cursor;

import com.pelvarel.api.classes.CheckableItem;

/**
 * Rows of favorite_stations: the user's lists.
 */
public class FavoriteStationCursor extends ItemCursor<CheckableItem>
{
	public FavoriteStationCursor(StitcherDatabase database, Cursor cursor)
	{
		super(database, cursor);
	}

	@Override
	public CheckableItem getItem()
	{
		CheckableItem station = StationCursor.fill(this, new CheckableItem(longOf("station_id"), longOf("station_lid")));
		station.setUnheardCount(intOf("unheard"));
		station.setEditable(flagOf("editable"));
		// The column is spelled deleteable in the table.
		station.setDeletable(flagOf("deleteable"));
		return station;
	}
}
