/*
 * Starts from PostUsageCursor.fill for the shared columns, then adds episode_id, size and ping;
 * EpisodeActions reads ping 0 as a full download.
 */
package com.pelvarel.utils;

import android.database.Cursor;

import com.pelvarel.api.classes.QueueItem;

/**
 * Rows of preload_feeds: queued episode preloads.
 */
public class QueueCursor extends ItemCursor<QueueItem>
{
	public QueueCursor(StitcherDatabase database, Cursor cursor)
	{
		super(database, cursor);
	}

	@Override
	public QueueItem getItem()
	{
		QueueItem item = PostUsageCursor.fill(this, new QueueItem());
		item.episodeId = longOf("episode_id");
		item.size = intOf("size");
		item.ping = intOf("ping");
		return item;
	}
}
