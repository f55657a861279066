/*
 * Builds a themed two-button alert and sends every way of closing it through the single listener
 * g. g picks a callback by button code, nulls both public callback fields, runs the picked
 * callback and then dismisses. The listener stored in f hands a dismissal to g as the negative
 * code. A plain dismiss therefore runs b, while a dismiss that follows a button press finds both
 * fields already null. Callers set a and b before the dialog is shown, and each runs at most once.
 */
package android.support.v7;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ContextThemeWrapper;

/**
 * Two-button prompt. Both buttons go through g, which clears a and b before running one, so at
 * most one runs per show.
 */
public class StopSavingDialog
  extends BaseDialogFragment
{
  private final DialogInterface.OnClickListener g = new DialogInterface.OnClickListener()
  {
    // Both fields are nulled before the callback runs, so any later call into g during the same
    // show has nothing left to invoke. That includes the replay that dismissal triggers.
    private void a(DialogInterface dialog, int which, DialogInterface.OnClickListener listener)
    {
      StopSavingDialog.this.b = null;
      StopSavingDialog.this.a = null;
      if (listener != null) {
        listener.onClick(dialog, which);
      }
      // Dismissal comes after the callback, so the callback still sees the dialog open.
      dialog.dismiss();
    }
    
    @Override
    public void onClick(DialogInterface dialog, int which)
    {
      switch (which)
      {
      // -2 is the negative button and runs b. -1 is the positive button and runs a.
      case -2: 
        a(dialog, which, StopSavingDialog.this.b);
        return;
      case -1: 
        a(dialog, which, StopSavingDialog.this.a);
        return;
      default: 
        return;
      }
    }
  };
  public DialogInterface.OnClickListener b = null;
  public DialogInterface.OnClickListener a = null;
  
  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState)
  {
    super.onCreateDialog(savedInstanceState);
    AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this.c, 2131493167));
    builder.setIcon(2130838069);
    builder.setTitle(2131296604);
    builder.setMessage(2131296603);
    // Both buttons share g, and only the which code tells them apart.
    builder.setPositiveButton(2131296822, this.g);
    builder.setNegativeButton(2131296584, this.g);
    // dismissing the dialog counts as pressing the negative button
    this.f = new DialogInterface.OnDismissListener()
    {
      @Override
      public void onDismiss(DialogInterface dialog)
      {
        // After a button press both fields are already null, so this replay runs nothing.
        StopSavingDialog.this.g.onClick(dialog, -2);
      }
    };
    AlertDialog dialog = builder.create();
    // Outside touches are ignored. Back dismisses, which runs b unless a button already ran.
    dialog.setCanceledOnTouchOutside(false);
    return dialog;
  }
}
