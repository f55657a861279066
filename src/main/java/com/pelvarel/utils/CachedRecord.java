/*
 * cachedAt stays 0 until init() stamps the current time; init() returns this, so it chains onto
 * the constructor.
 */
package com.pelvarel.utils;

/**
 * A station's entry in StitcherDatabase's record cache: the station id and when it was cached.
 */
public class CachedRecord
{
	public final int stationId;
	public long cachedAt;

	public CachedRecord(int stationId)
	{
		this.stationId = stationId;
	}

	public CachedRecord init()
	{
		cachedAt = System.currentTimeMillis();
		return this;
	}
}
