/*
 * Subclasses call a(Intent) before showing to attach an intent, and call b() when their action
 * completes. Cancellation is reported by onCancel without any subclass code.
 */
package android.support.v7;

import android.content.DialogInterface;
import android.content.Intent;

import com.pelvarel.utils.BackNavigationListener;

/**
 * Base of the dialogs that hand navigation back to their host: g hears onBackNavigation() when the
 * dialog's action runs (b()) and onBackNavigationReset() when the dialog is cancelled. h is the
 * intent that the dialog is about, if any.
 */
public abstract class BackNavigationDialog
  extends BaseDialogFragment
{
  public BackNavigationListener g = null;
  protected Intent h = null;
  
  public void a(Intent intent)
  {
    this.h = intent;
  }
  
  protected void b()
  {
    // Dismissal comes first and allows state loss, so b() does not throw when the host has already
    // saved its state. The listener is told afterwards.
    dismissAllowingStateLoss();
    if (this.g != null) {
      this.g.onBackNavigation();
    }
  }
  
  @Override
  public void onCancel(DialogInterface dialog)
  {
    super.onCancel(dialog);
    if (this.g != null) {
      this.g.onBackNavigationReset();
    }
  }
}
