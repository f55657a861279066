/*
 * Reuses NoticeDialog's one-button alert, passing only its own title and message string ids.
 */
package android.support.v7;

/**
 * Offline, and the item chosen is not on the device: it can't play until the device is online.
 */
public class NotDownloadedDialog
  extends NoticeDialog
{
  public NotDownloadedDialog()
  {
    super(R.string.not_downloaded_title, R.string.not_downloaded_message);
  }
}
