/*
 * Holds the ids that one carousel entry points at and collects them by level for cleanup. Each
 * helper walks the list once and gathers the ids into a LinkedHashSet, so duplicates collapse and
 * first-seen order is kept.
 */
package com.pelvarel.utils;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * One item a stored carousel refers to: (group, station id, station lid, feed, episode), 0 where a
 * level does not apply. Cleanup keeps whatever these rows name.
 */
public class CarouselItem
{
	public final long groupId;
	public final long stationId;
	public final long stationLid;
	public final long feedId;
	public final long episodeId;

	public CarouselItem(long groupId, long stationId, long stationLid, long feedId, long episodeId)
	{
		this.groupId = groupId;
		this.stationId = stationId;
		this.stationLid = stationLid;
		this.feedId = feedId;
		this.episodeId = episodeId;
	}

	/**
	 * Unlike the other helpers, this one keeps 0: a matching item with stationLid 0 puts 0 in the
	 * result. For example, lids 3, 0, 3 give [3, 0].
	 */
	public static Iterable<Long> getListIds(List<CarouselItem> items, long stationId)
	{
		Set<Long> ids = new LinkedHashSet<Long>();
		for (CarouselItem item : items)
		{
			if (item.stationId == stationId)
			{
				ids.add(item.stationLid);
			}
		}
		return ids;
	}

	public static Iterable<Long> getFeedIds(List<CarouselItem> items)
	{
		Set<Long> ids = new LinkedHashSet<Long>();
		for (CarouselItem item : items)
		{
			if (item.feedId != 0)
			{
				ids.add(item.feedId);
			}
		}
		return ids;
	}

	public static Iterable<Long> getEpisodeIds(List<CarouselItem> items)
	{
		Set<Long> ids = new LinkedHashSet<Long>();
		for (CarouselItem item : items)
		{
			if (item.episodeId != 0)
			{
				ids.add(item.episodeId);
			}
		}
		return ids;
	}
}
