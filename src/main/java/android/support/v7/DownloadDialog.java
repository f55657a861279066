/*
 * Shows a confirmation dialog with a positive and a negative button, and onCreateDialog uses the
 * forceDownload argument to pick which of two listeners handles the positive button. Both
 * listeners read stationId and listId from e when the button is clicked, not when the dialog is
 * built, and both set DeviceStatusMonitor to downloading online before acting. downloadListener
 * sends a DOWNLOAD_EPISODES intent to DownloadService, while b only asks LoaderServiceHelper to
 * load the list.
 */
package android.support.v7;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextThemeWrapper;

import com.pelvarel.app.StitcherApp;
import com.pelvarel.services.DownloadService;
import com.pelvarel.services.LoaderServiceHelper;

/**
 * Download confirmation. The positive action depends on the "forceDownload" argument; negative
 * only closes.
 */
public class DownloadDialog
  extends BaseDialogFragment
{
  public DialogInterface.OnClickListener downloadListener = new DialogInterface.OnClickListener()
  {
    @Override
    public void onClick(DialogInterface dialog, int which)
    {
      // e is filled by BaseDialogFragment.onCreateDialog. getLong gives 0 for a missing key.
      long stationId = DownloadDialog.this.e.getLong("stationId");
      long listId = DownloadDialog.this.e.getLong("listId");
      // Set before the service is started, in the same order as in b.
      DeviceStatusMonitor.getInstance().setDownloadingOnline(true);
      Intent intent = new Intent(StitcherApp.getAppContext(), DownloadService.class);
      // The service recognises this request by its action string. Both ids travel as long extras,
      // so an absent argument arrives as 0.
      intent.setAction("DOWNLOAD_EPISODES");
      intent.putExtra("stationId", stationId);
      intent.putExtra("listId", listId);
      StitcherApp.startServiceSafely(intent);
    }
  };
  public DialogInterface.OnClickListener b = new DialogInterface.OnClickListener()
  {
    @Override
    public void onClick(DialogInterface dialog, int which)
    {
      // On this path the station id is read but unused. Only the list is loaded.
      DownloadDialog.this.e.getLong("stationId");
      long listId = DownloadDialog.this.e.getLong("listId");
      DeviceStatusMonitor.getInstance().setDownloadingOnline(true);
      LoaderServiceHelper.loadList(listId);
    }
  };
  
  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState)
  {
    // Called for its effect on e, which the next line reads. The dialog it returns is discarded
    // and replaced by the one built here.
    super.onCreateDialog(savedInstanceState);
    boolean forceDownload = this.e.getBoolean("forceDownload");
    AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this.c, 2131493167));
    builder.setIcon(2130838069);
    builder.setTitle(2131296593);
    builder.setMessage(2131296591);
    DialogInterface.OnClickListener listener;
    // A true forceDownload sends the positive button to b, which only loads the list. False, or a
    // missing flag (getBoolean gives false), sends it to downloadListener, which starts
    // DownloadService.
    if (forceDownload) {
      listener = this.b;
    } else {
      listener = this.downloadListener;
    }
    builder.setPositiveButton(2131296592, listener);
    // A null listener still lets AlertDialog close the dialog when this button is clicked.
    builder.setNegativeButton(2131296590, null);
    return builder.create();
  }
}
