/*
 * Builds a StationGroup from the current row by setting id, name, thumbnail, color and position
 * one field at a time.
 */
package com.pelvarel.utils;

import android.database.Cursor;

import com.pelvarel.api.classes.StationGroup;

public class StationGroupCursor extends ItemCursor<StationGroup>
{
	public StationGroupCursor(StitcherDatabase database, Cursor cursor)
	{
		super(database, cursor);
	}

	@Override
	public StationGroup getItem()
	{
		StationGroup group = new StationGroup();
		group.setId(longOf("_id"));
		// The name column is stored through setDescription.
		group.setDescription(textOf("name"));
		group.setSmallThumbnailUrl(textOf("thumbnail"));
		group.setColor(textOf("color"));
		group.setPosition(intOf("position"));
		return group;
	}
}
