/*
 * Turns each row's data column back into a JSONObject.
 */
package com.pelvarel.utils;

import android.database.Cursor;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Rows of carousels: the stored carousel JSON (ids only).
 */
public class CarouselCursor extends ItemCursor<JSONObject>
{
	private static final String TAG = CarouselCursor.class.getSimpleName();

	public CarouselCursor(StitcherDatabase database, Cursor cursor)
	{
		super(database, cursor);
	}

	@Override
	public JSONObject getItem()
	{
		// A missing or NULL data column makes textOf return null, which the constructor rejects.
		// That case and malformed JSON are both logged and give null, so callers must skip null
		// items.
		try
		{
			return new JSONObject(textOf("data"));
		}
		catch (JSONException | NullPointerException e)
		{
			StitcherLogger.e(TAG, e);
			return null;
		}
	}
}
