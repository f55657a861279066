/*
 * Builds a themed alert with a neutral button that runs the public listener a and a positive
 * button that runs b, which by default opens the OfflineSettings activity. Each creation also
 * bumps a counter in UserSessionPrefs.
 */
package android.support.v7;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextThemeWrapper;

import com.pelvarel.app.OfflineSettings;

/**
 * Offline prompt. If a is null, the neutral button only closes the dialog.
 */
public class RefreshNoticeDialog
  extends BaseDialogFragment
{
  public DialogInterface.OnClickListener a = null;
  /**
   * b may be replaced before the dialog is created, and the default starts OfflineSettings through
   * an explicit Intent.
   */
  public DialogInterface.OnClickListener b = new DialogInterface.OnClickListener()
  {
    @Override
    public void onClick(DialogInterface dialog, int which)
    {
      RefreshNoticeDialog.this.c.startActivity(new Intent(RefreshNoticeDialog.this.c, OfflineSettings.class));
    }
  };
  
  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState)
  {
    super.onCreateDialog(savedInstanceState);
    // Runs on every creation, including recreation after a configuration change.
    UserSessionPrefs.getInstance().incrementRefreshNoticeCount();
    AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this.c, 2131493167));
    builder.setIcon(2130837950);
    builder.setTitle(2131296895);
    builder.setMessage(2131296894);
    // Both listeners are read here, so assignments after creation do not reach the buttons.
    builder.setNeutralButton(2131296822, this.a);
    builder.setPositiveButton(2131296926, this.b);
    return builder.create();
  }
}
