/*
 * Builds a themed two-button alert in onCreateDialog, wiring the public listener fields a and b to
 * the positive and negative buttons.
 */
package android.support.v7;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ContextThemeWrapper;

/**
 * Two-button confirmation. The caller supplies the positive action through a; when it is null,
 * that button just closes.
 */
public class LoadErrorDialog
  extends BaseDialogFragment
{
  public DialogInterface.OnClickListener b = new DialogInterface.OnClickListener()
  {
    @Override
    public void onClick(DialogInterface dialog, int which)
    {
      dialog.dismiss();
    }
  };
  public DialogInterface.OnClickListener a = null;
  
  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState)
  {
    super.onCreateDialog(savedInstanceState);
    AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this.c, 2131493167));
    builder.setIcon(2130838069);
    builder.setTitle(2131296599);
    builder.setMessage(this.c.getString(2131296598));
    // The listener is read only while the dialog is built, so a must be assigned before creation;
    // later assignments never reach the button.
    builder.setPositiveButton(2131297059, this.a);
    builder.setNegativeButton(2131296803, this.b);
    return builder.create();
  }
}
