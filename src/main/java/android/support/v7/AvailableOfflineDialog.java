/*
 * Builds an alert dialog with a neutral button and a positive button. Its message has a plain
 * part, a bold part and a last line chosen by the Wi-Fi-only setting. The listener g handles both
 * buttons and the dismiss listener f, and runs whichever caller action, a or b, matches. Callers
 * may replace a or b before the dialog is shown. The default b opens the offline settings screen.
 */
package android.support.v7;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.ContextThemeWrapper;

import com.pelvarel.app.OfflineSettings;

/**
 * Offline-availability notice. Both buttons go through g, so each caller listener runs at most
 * once per show.
 */
public class AvailableOfflineDialog
  extends BaseDialogFragment
{
  /**
   * The one listener shared by both buttons and the dismiss path. Because it clears a and b before
   * calling either, a button press followed by the dismiss it triggers runs at most one action.
   */
  private final DialogInterface.OnClickListener g = new DialogInterface.OnClickListener()
  {
    private void a(DialogInterface dialog, int which, DialogInterface.OnClickListener listener)
    {
      // Both listeners are cleared before either is called. A later dismiss then routes back here
      // as neutral and finds nothing left to run.
      AvailableOfflineDialog.this.b = null;
      AvailableOfflineDialog.this.a = null;
      if (listener != null) {
        listener.onClick(dialog, which);
      }
      dialog.dismiss();
    }
    
    @Override
    public void onClick(DialogInterface dialog, int which)
    {
      switch (which)
      {
      // -3 is the neutral button, -1 the positive one.
      case -3: 
        a(dialog, which, AvailableOfflineDialog.this.a);
        return;
      case -1: 
        a(dialog, which, AvailableOfflineDialog.this.b);
        return;
      default: 
        return;
      }
    }
  };
  /**
   * Neutral action. It is null by default, so the neutral button, Back and dismissal only close
   * the dialog unless a caller sets it.
   */
  public DialogInterface.OnClickListener a = null;
  /**
   * The default positive action opens the offline settings screen.
   */
  public DialogInterface.OnClickListener b = new DialogInterface.OnClickListener()
  {
    @Override
    public void onClick(DialogInterface dialog, int which)
    {
      AvailableOfflineDialog.this.c.startActivity(new Intent(AvailableOfflineDialog.this.c, OfflineSettings.class));
    }
  };
  
  private SpannableStringBuilder a()
  {
    // The message has three parts: the first string plain, the second string bold (StyleSpan style
    // 1), then a newline and one of two strings picked by isWifiOnly().
    SpannableStringBuilder message = new SpannableStringBuilder(this.c.getString(2131296574));
    int start = message.length();
    message.append(this.c.getString(2131296575));
    // Only the second string is styled. The span runs from the end of the first string to the end
    // of the message.
    message.setSpan(new StyleSpan(1), start, message.length(), 0);
    FragmentActivity activity = this.c;
    int resId;
    // The preference is read each time the dialog is built, so a changed setting shows the next
    // time the dialog is shown.
    if (UserSessionPrefs.getInstance().isWifiOnly()) {
      resId = 2131296934;
    } else {
      resId = 2131296933;
    }
    message.append('\n').append(activity.getString(resId));
    return message;
  }
  
  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState)
  {
    // super sets c, which a(), the theme wrapper and the default b all read. It must therefore run
    // before anything below touches c.
    super.onCreateDialog(savedInstanceState);
    // Marked as seen when the dialog is built, whether or not a button is pressed.
    UserSessionPrefs.getInstance().setSeenOverlay("SEEN_AVAILABLE_OFFLINE", true);
    AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this.c, 2131493167));
    builder.setTitle(2131296576);
    builder.setMessage(a());
    builder.setNeutralButton(2131296822, this.g);
    builder.setPositiveButton(2131296864, this.g);
    // dismissing the dialog counts as pressing the neutral button
    this.f = new DialogInterface.OnDismissListener()
    {
      @Override
      public void onDismiss(DialogInterface dialog)
      {
        AvailableOfflineDialog.this.g.onClick(dialog, -3);
      }
    };
    // f is run by BaseDialogFragment.onDismiss, which clears it afterwards, so the
    // dismiss-as-neutral path fires once per dialog.
    AlertDialog dialog = builder.create();
    // Outside touches do not cancel. Back still dismisses, and the dismiss listener treats that as
    // neutral.
    dialog.setCanceledOnTouchOutside(false);
    return dialog;
  }
}
