/*
 * Caches the host activity, the runtime class name and the arguments when the dialog is built, and
 * runs the one-shot dismiss listener f after the framework's own dismiss handling.
 */
package android.support.v7;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AppCompatDialogFragment;

import com.pelvarel.utils.StitcherLogger;

/**
 * Base dialog. c, d and e are set in onCreateDialog, so subclasses call super first and must not
 * read them earlier.
 */
public class BaseDialogFragment
  extends AppCompatDialogFragment
{
  private static final String TAG = BaseDialogFragment.class.getSimpleName();
  protected Bundle e;
  protected FragmentActivity c;
  protected String d;
  public DialogInterface.OnDismissListener f = null;
  
  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState)
  {
    Dialog dialog = super.onCreateDialog(savedInstanceState);
    this.c = getActivity();
    // Uses the runtime class, so each subclass gets its own name rather than BaseDialogFragment's.
    this.d = getClass().getName();
    this.e = getArguments();
    return dialog;
  }
  
  @Override
  public void onDismiss(DialogInterface dialog)
  {
    // Failures in the base dismiss or the listener are logged, not rethrown.
    try
    {
      // super runs before f. If super throws, f is skipped for this dismiss, but the finally block
      // still clears it.
      super.onDismiss(dialog);
      if (this.f != null) {
        this.f.onDismiss(dialog);
      }
    }
    catch (Exception exception)
    {
      StitcherLogger.e(TAG, exception);
    }
    finally
    {
      // the listener only fires once
      this.f = null;
    }
  }
}
