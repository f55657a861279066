/*
 * Requests the playlist of a station through the base handler and exposes the outcome as a
 * StationPlaylistResult, which holds only the error code and message.
 */
package android.support.v7;

import android.net.Uri;

public class StationPlaylistParser extends ApiXmlParser
{
	private static final String logTag = StationPlaylistParser.class.getSimpleName();

	public StationPlaylistParser()
	{
		super.setErrorInfo(new StationPlaylistResult());
	}

	public class StationPlaylistResult extends BaseRequestResult
	{
		public StationPlaylistResult()
		{
			super();
		}
	}

	public StationPlaylistResult getErrorCode()
	{
		return (StationPlaylistResult)super.getErrorInfo();
	}

	@Override
	public ApiXmlParser.ErrorInfo getErrorInfo()
	{
		return getErrorCode();
	}

	public BaseRequestResult getErrorMessage()
	{
		return getErrorCode();
	}

	/**
	 * Sends stationId unchanged as the aid parameter, then returns the shared result object that
	 * the parse fills.
	 */
	public StationPlaylistResult requestStationPlaylist(String stationId)
	{
		String requestString = "https://api.podcasts.example/Service/GetStationPlayList.php";

		Uri.Builder builder = ApiXmlParser.buildUri(requestString);

		builder.appendQueryParameter("aid", stationId);

		parseUrl(builder);

		return getErrorCode();
	}
}
