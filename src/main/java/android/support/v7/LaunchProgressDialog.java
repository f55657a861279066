/*
 * Builds an indeterminate progress dialog whose message includes the data string of h when h has
 * data, and falls back to a plain message otherwise. Its negative button calls the base class's
 * b().
 */
package android.support.v7;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ContextThemeWrapper;

/**
 * "Opening..." while the host works on a launch: it names the link being opened, if any. Cancel
 * leaves it (the host stops waiting); its button goes back.
 */
public class LaunchProgressDialog
  extends BackNavigationDialog
{
  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState)
  {
    super.onCreateDialog(savedInstanceState);
    ProgressDialog dialog = new ProgressDialog(new ContextThemeWrapper(this.c, 2131493167));
    dialog.setIndeterminate(true);
    // Both checks are needed, because with no h or no data there is nothing to name, so the
    // shorter string is used.
    if (this.h != null && this.h.getData() != null) {
      dialog.setMessage(getString(R.string.launch_opening_link, this.h.getDataString()));
    } else {
      dialog.setMessage(getString(R.string.launch_opening));
    }
    dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.launch_back), new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick(DialogInterface clicked, int which)
      {
        LaunchProgressDialog.this.b();
      }
    });
    return dialog;
  }
}
