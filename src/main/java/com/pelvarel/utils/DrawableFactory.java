package com.pelvarel.utils;

import android.graphics.drawable.Drawable;

import com.pelvarel.app.StitcherApp;

/**
 * The status icon of a list row: playing, queued or downloading, or the play state (unheard,
 * partly heard, heard). Each play-state icon comes bright (playable) or dim (not playable now).
 */
public final class DrawableFactory
{
	private DrawableFactory()
	{
	}

	/** Episode rows: a new episode is unheard, any other one heard. */
	public static Drawable getStatusDrawable(boolean isNew, boolean queued, boolean playing, boolean disabled,
			boolean live, boolean downloaded, boolean downloading)
	{
		boolean dim = disabled && !downloaded;
		if (playing)
		{
			return get(live ? 2130838333 : dim ? 2130838326 : 2130838325);
		}
		if (queued || downloading)
		{
			return get(2130838076);
		}
		return get(isNew || live ? (dim ? 2130838332 : 2130838331) : (dim ? 2130838328 : 2130838327));
	}

	/** Show rows: mediaType 1 is a live stream; playState 1 partly heard, 2 heard. */
	public static Drawable createStatusIcon(int mediaType, int playState, boolean playing, boolean disabled,
			boolean premium, boolean availableOffline, int downloadState)
	{
		boolean dim = disabled && !availableOffline;
		if (playing)
		{
			return get(mediaType == 1 ? 2130838333 : dim ? 2130838326 : 2130838325);
		}
		if (downloadState != 0)
		{
			return get(2130838076);
		}
		switch (mediaType == 1 ? 0 : playState)
		{
			case 1:
				return get(dim ? 2130838330 : 2130838329);
			case 2:
				return get(dim ? 2130838328 : 2130838327);
			default:
				return get(dim ? 2130838332 : 2130838331);
		}
	}

	private static Drawable get(int id)
	{
		return StitcherApp.getAppContext().getResources().getDrawable(id);
	}
}
