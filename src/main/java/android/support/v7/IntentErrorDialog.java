/*
 * Shows an error message in a custom alert view, using a when it holds text, and keeps at most one
 * started instance through the static b. onStart registers the first instance and dismisses any
 * that start while another is registered, and onStop releases the slot. The view's button calls
 * b() from the base class.
 */
package android.support.v7;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class IntentErrorDialog
  extends BackNavigationDialog
{
  // the instance currently started; a second one dismisses itself
  private static IntentErrorDialog b = null;
  public String a = null;
  
  /**
   * Returns the registered instance, which may not be this one.
   */
  public IntentErrorDialog a()
  {
    return b;
  }
  
  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState)
  {
    super.onCreateDialog(savedInstanceState);
    AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this.c, 2131493167));
    View view = this.c.getLayoutInflater().inflate(2130903128, null);
    // With a null or empty a, the layout's own text stays.
    if (!TextUtils.isEmpty(this.a)) {
      ((TextView) view.findViewById(2131820965)).setText(this.a);
    }
    builder.setView(view);
    Button button = (Button)view.findViewById(2131820966);
    // The button is optional in the layout; without it, no click handler is attached.
    if (button != null) {
      button.setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(View clicked)
        {
          IntentErrorDialog.this.b();
        }
      });
    }
    return builder.create();
  }
  
  @Override
  public void onStart()
  {
    super.onStart();
    // A started instance stays registered until its own onStop, so a second dialog started in that
    // time dismisses itself at once.
    if (b != null)
    {
      dismiss();
      return;
    }
    b = this;
  }
  
  @Override
  public void onStop()
  {
    super.onStop();
    // Only the registered instance frees the slot. A duplicate that dismissed itself leaves the
    // other one registered.
    if (b == this) {
      b = null;
    }
  }
}
