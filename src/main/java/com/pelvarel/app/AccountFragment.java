/*
 * Builds the account screen and turns its buttons into LoaderServiceHelper requests, whose
 * outcomes come back as local broadcasts to accountReceiver while the fragment is resumed.
 * showAccount reads the session's user id to decide which button set is visible, and it refills
 * the fields. signOut and a confirmed account deletion both clear the session and then run
 * showAccount again. Registering with a promo code takes two steps: onClick only asks for the
 * check, and the receiver's PROMO_CODE_CHECKED branch then sends the registration. Every click and
 * every redraw first clears the message line, so a shown message always belongs to the latest
 * action.
 */
package com.pelvarel.app;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.EmailDialog;
import android.support.v7.UserSessionPrefs;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.pelvarel.receivers.StitcherBroadcastReceiver;
import com.pelvarel.services.LoaderServiceHelper;

import java.util.Arrays;

/**
 * The account section (5), which the launcher also opens when there is no user. Signed out: sign in,
 * register (an entered promo code is checked first and must be valid) or reset a forgotten password (EmailDialog).
 * Signed in: the account's email and a new password to save, sign out, delete the account. It shows the
 * loader's answers and errors; a sign-in or registration opens the front page.
 */
public class AccountFragment extends Fragment implements View.OnClickListener
{
    /**
     * Request code for DeleteAccountActivity. onActivityResult matches it so that other results
     * delivered to this fragment are ignored.
     */
    private static final int DELETE_ACCOUNT = 1;
    /** The loads whose errors this screen shows. */
    private static final String[] ACCOUNT_ACTIONS = { "AUTHENTICATE_USER", "REGISTER_USER", "RESET_PASSWORD", "CHECK_PROMO_CODE", "UPDATE_EMAIL_AND_PASSWORD" };
    /**
     * These views are shown only when no user id is stored, and showAccount toggles the two arrays
     * in opposite directions. The promo code field is among them, so a signed-in user never sees
     * it.
     */
    private static final int[] SIGNED_OUT_VIEWS = { R.id.account_promo_code, R.id.account_sign_in, R.id.account_register, R.id.account_forgot_password };
    private static final int[] SIGNED_IN_VIEWS = { R.id.account_save, R.id.account_sign_out, R.id.account_delete };

    private View view = null;

    /**
     * The receiver is registered only between onResume and onPause, so answers that arrive while
     * the screen is paused are not applied to its view.
     */
    private final StitcherBroadcastReceiver accountReceiver = new StitcherBroadcastReceiver("AccountReceiver")
    {
        @Override
        protected void onReceive(Intent intent)
        {
            String action = intent.getAction();
            // A successful sign-in or registration leaves this screen: the menu is rebuilt for the
            // new session and section 0 opens.
            if ("USER_AUTHENTICATED".equals(action) || "USER_REGISTERED".equals(action))
            {
                ((LaunchContainer) getActivity()).refreshMenu();
                ((LaunchContainer) getActivity()).showSection(0);
            }
            else if ("PROMO_CODE_CHECKED".equals(action))
            {
                // Email and password are read when the answer arrives, so edits made while the
                // check ran are what gets sent. A missing "valid" extra counts as invalid.
                if (intent.getBooleanExtra("valid", false))
                    LoaderServiceHelper.registerUser(text(R.id.account_email), text(R.id.account_password));
                else
                    showMessage(getString(R.string.account_promo_code_invalid));
            }
            else if ("PASSWORD_RESET_SENT".equals(action))
            {
                showMessage(getString(R.string.account_reset_sent));
            }
            else if ("EMAIL_AND_PASSWORD_UPDATED".equals(action))
            {
                showMessage(getString(R.string.account_saved));
            }
            else if (Arrays.asList(ACCOUNT_ACTIONS).contains(intent.getStringExtra("com.pelvarel.app.extra.NETWORK_ERROR_INTENT")))
            {
                showMessage(intent.getStringExtra("com.pelvarel.app.EXTRA_ERROR_MESSAGE"));
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        view = inflater.inflate(R.layout.fragment_account, container, false);
        // The listener is set on all six buttons whatever the state, so visibility alone decides
        // which ones can be tapped.
        for (int id : new int[] { R.id.account_sign_in, R.id.account_register, R.id.account_forgot_password, R.id.account_save, R.id.account_sign_out, R.id.account_delete })
            view.findViewById(id).setOnClickListener(this);
        // This runs before the view is returned, so the first frame already shows the right form.
        showAccount();
        return view;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        accountReceiver.registerLocalReceiver();
    }

    @Override
    public void onPause()
    {
        accountReceiver.unregisterLocalReceiver();
        super.onPause();
    }

    /** The signed-in or signed-out form, with the account's email. */
    private void showAccount()
    {
        // A stored user id of 0 means signed out.
        boolean signedIn = UserSessionPrefs.getInstance().getUserId() != 0;
        for (int id : SIGNED_OUT_VIEWS)
            view.findViewById(id).setVisibility(signedIn ? View.GONE : View.VISIBLE);
        for (int id : SIGNED_IN_VIEWS)
            view.findViewById(id).setVisibility(signedIn ? View.VISIBLE : View.GONE);
        ((EditText) view.findViewById(R.id.account_email)).setText(UserSessionPrefs.getInstance().getUserEmail());
        ((EditText) view.findViewById(R.id.account_password)).setText(null);
        ((EditText) view.findViewById(R.id.account_password)).setHint(signedIn ? R.string.account_new_password : R.string.account_password);
        // Drops any message left from the previous state.
        showMessage(null);
    }

    private void showMessage(String message)
    {
        ((TextView) view.findViewById(R.id.account_message)).setText(message);
    }

    private String text(int id)
    {
        // Returns the raw, untrimmed text; an empty field gives "" rather than null.
        return ((EditText) view.findViewById(id)).getText().toString();
    }

    private void signOut()
    {
        // The session is cleared first because the menu refresh and showAccount both read it.
        UserSessionPrefs.getInstance().logout();
        ((LaunchContainer) getActivity()).refreshMenu();
        showAccount();
    }

    @Override
    public void onClick(View button)
    {
        // Clearing the message before each action keeps an earlier error from standing beside a
        // new request.
        showMessage(null);
        int id = button.getId();
        if (id == R.id.account_sign_in)
            LoaderServiceHelper.authenticateUser(text(R.id.account_email), text(R.id.account_password));
        else if (id == R.id.account_register && text(R.id.account_promo_code).isEmpty())
            LoaderServiceHelper.registerUser(text(R.id.account_email), text(R.id.account_password));
        else if (id == R.id.account_register)
            LoaderServiceHelper.checkPromoCode(text(R.id.account_promo_code));
        else if (id == R.id.account_forgot_password)
            EmailDialog.a(text(R.id.account_email)).show(getFragmentManager(), EmailDialog.class.getName());
        else if (id == R.id.account_save && text(R.id.account_password).isEmpty())
            showMessage(getString(R.string.account_new_password_empty));
        else if (id == R.id.account_save)
            LoaderServiceHelper.updateEmailAndPassword(text(R.id.account_email), text(R.id.account_password));
        else if (id == R.id.account_sign_out)
            signOut();
        else if (id == R.id.account_delete)
            startActivityForResult(new Intent(getActivity(), DeleteAccountActivity.class), DELETE_ACCOUNT);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Any other result, including RESULT_CANCELED, leaves the session unchanged.
        super.onActivityResult(requestCode, resultCode, data);
        // -6: the server's form deleted the account
        if (requestCode == DELETE_ACCOUNT && resultCode == -6)
            signOut();
    }
}
