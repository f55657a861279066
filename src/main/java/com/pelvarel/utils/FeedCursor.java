/*
 * Reads each row's columns one by one into a new Feed. Every read goes through ItemCursor, so a
 * column a query leaves out gives 0, false or null, and the same class serves plain and joined
 * queries.
 */
package com.pelvarel.utils;

import android.database.Cursor;

import com.pelvarel.api.classes.Feed;

/**
 * Rows of feeds, alone or joined with a map table. The genre is looked up by genre_id.
 */
public class FeedCursor extends ItemCursor<Feed>
{
	public FeedCursor(StitcherDatabase database, Cursor cursor)
	{
		super(database, cursor);
	}

	@Override
	public Feed getItem()
	{
		Feed feed = new Feed();
		// _id becomes the feed id and feed_id_real becomes the real id, so a join selecting both
		// keeps them apart.
		feed.setId(longOf("_id"));
		feed.setProviderId(longOf("provider_id"));
		feed.setRealId(longOf("feed_id_real"));
		feed.setFromEpisodeList(flagOf("from_episode_station"));
		feed.setNumRecent(intOf("num_recent"));
		feed.setPremiumFeedId(longOf("premium_id"));
		// Each row calls database.getGenre for its genre; a missing genre_id makes that lookup use
		// 0.
		feed.setGenre(database.getGenre(longOf("genre_id")));
		feed.setName(textOf("name"));
		feed.setSummary(textOf("summary"));
		feed.setDescription(textOf("description"));
		feed.setThumbnailUrl(textOf("thumbnail"));
		feed.setSmallThumbnailUrl(textOf("small_thumbnail"));
		feed.setLargeThumbnailUrl(textOf("large_thumbnail"));
		feed.setDonationEmail(textOf("donation_email"));
		feed.setDonationUrl(textOf("donation_url"));
		// The stream URL comes from the camel-case liveUrl column, unlike the snake-case names
		// around it.
		feed.setStreamUrl(textOf("liveUrl"));
		feed.setBitrate(intOf("bitrate"));
		feed.setCached(flagOf("cached"));
		feed.setFavorite(flagOf("favorite"));
		feed.setDisplayAds(flagOf("display_ads"));
		feed.setDisplayAdTypes(textOf("display_ad_types"));
		feed.setSkippable(flagOf("skippable"));
		feed.setAuthRequired(flagOf("auth_required"));
		feed.setAuthMethod(textOf("auth_method"));
		feed.setBanner(textOf("banner"));
		feed.setPublished(textOf("published"));
		feed.setDateString(textOf("date_string"));
		feed.setRetry(intOf("retry"));
		feed.setNoReport(flagOf("no_report"));
		feed.setHeard(intOf("heard"));
		feed.setDuration(intOf("duration"));
		feed.setTotalDuration(intOf("total_duration"));
		feed.setMostRecentEpisodeTitle(textOf("most_recent_episode_title"));
		return feed;
	}
}
