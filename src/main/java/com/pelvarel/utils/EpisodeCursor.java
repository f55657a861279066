/*
 * Maps one row onto a new Episode through ItemCursor's readers. Columns that a query lacks read as
 * 0, false or null, so one class serves the plain table and its joins.
 */
package com.pelvarel.utils;

import android.database.Cursor;

import com.pelvarel.api.classes.Episode;

/**
 * Rows of episodes, fp_episodes and playlist, alone or joined with their map tables.
 */
public class EpisodeCursor extends ItemCursor<Episode>
{
	public EpisodeCursor(StitcherDatabase database, Cursor cursor)
	{
		super(database, cursor);
	}

	@Override
	public Episode getItem()
	{
		Episode episode = new Episode();
		// The id comes from episode_id, not _id, so a query that leaves that column out gives an
		// episode with id 0.
		episode.setId(longOf("episode_id"));
		episode.setNewsItemId(longOf("news_item_id"));
		episode.setFeedId(longOf("feed_id"));
		episode.setSeasonId(longOf("season_id"));
		episode.setEpisodeNumber(intOf("episode_number"));
		episode.setTitle(textOf("name"));
		episode.setDescription(textOf("description"));
		episode.setDuration(intOf("duration"));
		episode.setBitrate(intOf("bitrate"));
		episode.setOffset(intOf("offset"));
		// Start, end and parent are set only when present, so otherwise Episode keeps its own
		// defaults instead of getting 0.
		if (has("episode_start"))
			episode.setStartTime(intOf("episode_start"));
		if (has("episode_end"))
			episode.setEndTime(intOf("episode_end"));
		episode.setRetry(intOf("retry"));
		episode.setPublished(textOf("date_string"));
		episode.setHeard(intOf("heard"));
		episode.setAuthRequired(flagOf("auth_required"));
		episode.setAuthMethod(textOf("auth_method"));
		episode.setBanner(textOf("banner"));
		episode.setRating(intOf("episode_rating"));
		episode.setUnlisted(flagOf("unlisted"));
		episode.setOriginalUrl(textOf("source_url"));
		episode.setUrl(textOf("url"));
		episode.setFile(textOf("file"));
		episode.setPlaylistFile(textOf("playlist_file"));
		episode.setImageFile(textOf("image_file"));
		episode.setThumbnailUrl(textOf("thumbnail"));
		episode.setImageUrl(textOf("image_url"));
		episode.setInfoUrl(textOf("info_url"));
		if (has("episode_parent"))
			episode.setParentId(longOf("episode_parent"));
		// playlist rows and the front page join carry some of their feed's values
		episode.setFeedIdReal(longOf("feed_id_real"));
		episode.setFeedName(textOf("feed_name"));
		episode.setFavorite(flagOf("favorite"));
		episode.setSkippable(flagOf("skippable"));
		// Whether type_id is present decides if type, type name and reason are read at all.
		if (has("type_id"))
		{
			Episode.EpisodeType[] types = Episode.EpisodeType.values();
			// An id past the enum's end is clamped to its last constant; for example, type_id 9
			// with four constants gives types[3].
			episode.setType(types[Math.min(intOf("type_id"), types.length - 1)]);
			episode.setTypeName(textOf("type"));
			episode.setReason(textOf("reason"));
		}
		return episode;
	}
}
