/*
 * Turns the current row into a Station: getItem sets the two ids from station_id and station_lid,
 * then fill copies the shared flag and text columns by name.
 */
package com.pelvarel.utils;

import android.database.Cursor;

import com.pelvarel.api.classes.Station;

/**
 * Rows of stations (also joined with station_group_map).
 */
public class StationCursor extends ItemCursor<Station>
{
	public StationCursor(StitcherDatabase database, Cursor cursor)
	{
		super(database, cursor);
	}

	@Override
	public Station getItem()
	{
		return fill(this, new Station(longOf("station_id"), longOf("station_lid")));
	}

	/**
	 * The columns stations and favorite_stations share.
	 */
	static <T extends Station> T fill(ItemCursor<?> cursor, T station)
	{
		// Reads through the given cursor rather than this one, so any ItemCursor whose row has
		// these columns can fill any Station subtype; the same object comes back for chaining.
		station.setEpisodeList(cursor.flagOf("episodeStation"));
		station.setExplicit(cursor.flagOf("explicit"));
		station.setSponsored(cursor.flagOf("sponsored"));
		station.setName(cursor.textOf("name"));
		station.setDescription(cursor.textOf("description"));
		station.setKeywords(cursor.textOf("keywords"));
		station.setSynonyms(cursor.textOf("synonyms"));
		station.setBanner(cursor.textOf("banner"));
		station.setSmallThumbnailUrl(cursor.textOf("thumbnail"));
		return station;
	}
}
