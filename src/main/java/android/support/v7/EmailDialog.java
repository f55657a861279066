/*
 * Builds an AlertDialog with one email field, prefilled from the fragment arguments, and checks
 * the entry before sending it. onCreateDialog inflates the view and keeps the field in b and the
 * dialog in alertDialog. onStart then sets its own click handling on the positive button, so it
 * relies on onCreateDialog having run first. A valid address goes to
 * LoaderServiceHelper.submitEmail and closes the dialog. An invalid one sets an error on the
 * field, and the text watcher clears it on the next edit.
 */
package android.support.v7;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v7.app.AppCompatDialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.pelvarel.services.LoaderServiceHelper;
import com.pelvarel.utils.EmailValidator;

/**
 * Asks for an email address and submits it. Create it through a(email) so the prefill is kept in
 * the arguments and survives recreation.
 */
public class EmailDialog
  extends AppCompatDialogFragment
{
  private AlertDialog alertDialog = null;
  private EditText b = null;
  
  /**
   * A null email is stored as it is and later leaves the field empty, just as when there are no
   * arguments.
   */
  public static EmailDialog a(String email)
  {
    Bundle arguments = new Bundle();
    arguments.putString("com.pelvarel.app.EMAIL", email);
    EmailDialog fragment = new EmailDialog();
    fragment.setArguments(arguments);
    return fragment;
  }
  
  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState)
  {
    super.onCreateDialog(savedInstanceState);
    // Inflated without a parent. The dialog hosts the view through setView below.
    View view = LayoutInflater.from(getContext()).inflate(2130903126, null);
    this.b = (EditText) view.findViewById(2131820962);
    EditText emailField = this.b;
    String email;
    // Without arguments the field starts empty.
    if (getArguments() == null) {
      email = null;
    } else {
      email = getArguments().getString("com.pelvarel.app.EMAIL");
    }
    emailField.setText(email);
    this.b.addTextChangedListener(new TextWatcher()
    {
      public void afterTextChanged(Editable editable) {}
      
      public void beforeTextChanged(CharSequence text, int start, int count, int after) {}
      
      public void onTextChanged(CharSequence text, int start, int before, int count)
      {
        // Any edit clears the previous validation error.
        EmailDialog.this.b.setError(null);
      }
    });
    AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getContext(), 2131493167));
    builder.setTitle(2131296753);
    builder.setView(view);
    // No listener here. The real handler is attached in onStart, after the button exists, because
    // AlertDialog's own handler would close the dialog on every click.
    builder.setPositiveButton(2131296984, null);
    // The negative button keeps AlertDialog's default behavior and only dismisses.
    builder.setNegativeButton(17039360, null);
    AlertDialog dialog = builder.create();
    // Kept so that onStart can reach the positive button once the dialog is showing.
    this.alertDialog = dialog;
    return dialog;
  }
  
  @Override
  public void onStart()
  {
    // super.onStart shows the dialog. Only after that does getButton(-1) have a positive button to
    // return.
    super.onStart();
    // the positive button validates before the dialog may close
    this.alertDialog.getButton(-1).setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View view)
      {
        // Read as typed, without trimming, so surrounding spaces reach the validator.
        String email = EmailDialog.this.b.getText().toString();
        if (EmailValidator.isValid(email))
        {
          // The only path that submits and the only one that closes the dialog from this button.
          LoaderServiceHelper.submitEmail(email);
          EmailDialog.this.dismiss();
          return;
        }
        // An invalid address keeps the dialog open and shows the error on the field.
        EmailDialog.this.b.setError(EmailDialog.this.getContext().getString(2131296699));
      }
    });
  }
}
