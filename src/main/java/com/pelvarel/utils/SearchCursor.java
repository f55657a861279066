/*
 * Builds SearchQuery values from the current cursor row, reading both columns, or only one of them
 * when the caller already holds the other value.
 */
package com.pelvarel.utils;

import android.database.Cursor;

import com.pelvarel.api.classes.SearchQuery;

/**
 * Rows of search. A lookup by phrase selects the id, a lookup by id selects the phrase; the
 * caller passes the other.
 */
public class SearchCursor extends ItemCursor<SearchQuery>
{
	public SearchCursor(StitcherDatabase database, Cursor cursor)
	{
		super(database, cursor);
	}

	@Override
	public SearchQuery getItem()
	{
		return new SearchQuery(longOf("_id"), textOf("phrase"));
	}

	/**
	 * Reads only _id, so a query that selects just that column is enough here.
	 */
	public SearchQuery read(String phrase)
	{
		return new SearchQuery(longOf("_id"), phrase);
	}

	public SearchQuery readSearch(long id)
	{
		return new SearchQuery(id, textOf("phrase"));
	}
}
