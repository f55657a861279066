/*
 * Reads a row into a PostUsage. The static fill does the column work, so QueueCursor can reuse it
 * on a subclass.
 */
package com.pelvarel.utils;

import android.database.Cursor;

import com.pelvarel.api.classes.PostUsage;

/**
 * Rows of post_usage; QueueCursor reads preload_feeds, which has these columns too.
 */
public class PostUsageCursor extends ItemCursor<PostUsage>
{
	public PostUsageCursor(StitcherDatabase database, Cursor cursor)
	{
		super(database, cursor);
	}

	@Override
	public PostUsage getItem()
	{
		return fill(this, new PostUsage());
	}

	/**
	 * Generic over the PostUsage subtype, so the caller gets its own type back, such as a
	 * QueueItem ready for its extra columns.
	 */
	static <T extends PostUsage> T fill(ItemCursor<?> cursor, T usage)
	{
		usage.id = cursor.longOf("_id");
		usage.timestamp = cursor.longOf("timestamp");
		usage.attempts = cursor.intOf("attempts");
		usage.url = cursor.textOf("url");
		usage.data = cursor.textOf("data");
		return usage;
	}
}
