/*
 * Each action goes through the StitcherDatabase singleton first, then starts a service through
 * startServiceSafely. Listen-later changes start PostService with the action name and an episodeId
 * extra. A queued download starts DownloadService with DOWNLOAD_EPISODES. Download state is found
 * by scanning every queue entry, and the in-memory Episode's status is updated by hand.
 */
package com.pelvarel.utils;

import android.content.Intent;

import com.pelvarel.api.classes.Episode;
import com.pelvarel.api.classes.QueueItem;
import com.pelvarel.app.StitcherApp;
import com.pelvarel.services.DownloadService;
import com.pelvarel.services.PostService;

/**
 * What the episode pages do to one episode: keep it in listen later (stored here, posted to the
 * server by PostService) and queue its audio for download (a row of the download queue that
 * DownloadService works through).
 */
public final class EpisodeActions
{
	private EpisodeActions()
	{
	}

	public static boolean isInListenLater(Episode episode)
	{
		return StitcherDatabase.getInstance().isInListenLater(episode);
	}

	public static void addToListenLater(Episode episode)
	{
		// The post is sent only when addListenLaterMapping returns true; a null episode does
		// nothing.
		if (episode != null && StitcherDatabase.getInstance().addListenLaterMapping(episode))
		{
			post("ADD_LISTEN_LATER", episode);
		}
	}

	public static void removeFromListenLater(Episode episode)
	{
		if (episode != null)
		{
			// deleteStation removes the listen-later row of the id it is given.
			StitcherDatabase.getInstance().deleteStation(episode.getId());
			post("REMOVE_LISTEN_LATER", episode);
		}
	}

	/** A full download (not a ping) of the episode waits in the queue. */
	public static boolean isDownloadQueued(Episode episode)
	{
		return episode != null && findQueued(episode) != null;
	}

	public static void queueDownload(Episode episode)
	{
		// Repeat calls are ignored, so this path inserts at most one full-download row per
		// episode.
		if (episode == null || isDownloadQueued(episode))
		{
			return;
		}
		StitcherDatabase.getInstance().insertDownloadRecord(episode.getUrl(), 0, episode.getId(), false);
		// Status 1 is the value the status icons show as waiting to download.
		episode.setDownloadStatus(1);
		StitcherApp.startServiceSafely(new Intent(StitcherApp.getAppContext(), DownloadService.class).setAction("DOWNLOAD_EPISODES"));
	}

	public static void cancelDownload(Episode episode)
	{
		// Keeps going while findQueued still finds an entry, so it ends only once updateQueueEntry
		// has taken each one out of getQueueEntries' rows.
		for (QueueItem item; episode != null && (item = findQueued(episode)) != null; )
		{
			StitcherDatabase.getInstance().updateQueueEntry(item.id);
		}
		if (episode != null && episode.isQueued())
		{
			episode.setDownloadStatus(0);
		}
	}

	private static QueueItem findQueued(Episode episode)
	{
		for (QueueItem item : StitcherDatabase.getInstance().getQueueEntries())
		{
			// A ping of 0 separates full downloads from ping rows; the first match, in
			// getQueueEntries' order, is returned.
			if (item.ping == 0 && item.episodeId == episode.getId())
			{
				return item;
			}
		}
		return null;
	}

	private static void post(String action, Episode episode)
	{
		StitcherApp.startServiceSafely(new Intent(StitcherApp.getAppContext(), PostService.class).setAction(action)
				.putExtra("episodeId", episode.getId()));
	}
}
