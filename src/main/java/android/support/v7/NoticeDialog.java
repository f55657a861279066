/*
 * Builds a themed alert whose title and message come from string ids fixed at construction, with a
 * single neutral button that has no listener.
 */
package android.support.v7;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.ContextThemeWrapper;

/**
 * A link can't open while the device is offline: shown instead of opening it. Also the base of the
 * other one-button notices (NotDownloadedDialog, WelcomeDialog), which differ only in their title and message.
 */
public class NoticeDialog
  extends BaseDialogFragment
{
  private final int a;
  private final int b;
  
  public NoticeDialog()
  {
    this(R.string.signup_offline_title, R.string.signup_offline_message);
  }
  
  /**
   * Protected so that subclasses choose the texts, while the no-argument constructor supplies the
   * default pair.
   */
  protected NoticeDialog(int titleId, int messageId)
  {
    this.a = titleId;
    this.b = messageId;
  }
  
  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState)
  {
    super.onCreateDialog(savedInstanceState);
    AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this.c, 2131493167));
    builder.setIcon(2130837950);
    builder.setTitle(this.a);
    builder.setMessage(this.b);
    // A null listener still lets the button close the dialog.
    builder.setNeutralButton(2131296822, null);
    return builder.create();
  }
}
