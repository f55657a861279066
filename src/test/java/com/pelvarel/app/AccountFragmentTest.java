/*
 * Drives the account section of LaunchContainer end to end through LauncherRun, which opens the
 * launcher and settles the loads it starts. The test types into fields, clicks buttons and reads
 * back the message view, UserSessionPrefs and the shown fragments. A signed-in start is made by
 * writing the user id and email straight into UserSessionPrefs before the launcher opens. Sign-in
 * is always checked against a later real sign-in, so a change counts only if the server accepts
 * the new credentials. The delete flow is followed in two ways: by feeding the form's result code
 * back to the launcher, and by running DeleteAccountActivity and its JavaScript bridge as
 * DeleteAccountActivityTest does.
 */
package com.pelvarel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v7.EmailDialog;
import android.support.v7.UserSessionPrefs;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/**
 * The account section from the launcher against the API server stand-in: sign in, register, reset a
 * password, change email and password, sign out, delete the account.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountFragmentTest
{
    /**
     * Created fresh before each test and stopped after it, so no launcher or server state carries
     * from one test to the next.
     */
    private LauncherRun run;
    private LaunchContainer launcher;

    @Before
    public void start() throws Exception
    {
        run = new LauncherRun();
    }

    @After
    public void stop()
    {
        run.stop();
    }

    /** The launcher, signed out (its sign-in screen) or signed in with the account section opened from the drawer. */
    private void open(boolean signedIn) throws Exception
    {
        // signed in as the data's account, as a sign-in stores it
        UserSessionPrefs.getInstance().setUserId(signedIn ? 1 : 0);
        // With signedIn false, the email is cleared to null together with user id 0, so the
        // launcher opens on its sign-in screen.
        UserSessionPrefs.getInstance().setUserEmail(signedIn ? "listener@example.com" : null);
        launcher = run.open(new Intent(Intent.ACTION_MAIN));
        // Settles the loads the launcher starts on opening, so later finds and clicks see the
        // finished layout.
        run.settle();
        if (signedIn)
            openAccountSection();
    }

    /** The drawer's Account item. */
    private void openAccountSection() throws Exception
    {
        ((NavigationView) launcher.findViewById(R.id.launch_navigation)).getMenu().performIdentifierAction(R.id.section_account, 0);
        // Settling after the menu action lets the account fragment load and fill its fields; the
        // tests then read account_email straight away.
        run.settle();
    }

    private void type(int id, String text)
    {
        ((TextView) launcher.findViewById(id)).setText(text);
    }

    private String text(int id)
    {
        return ((TextView) launcher.findViewById(id)).getText().toString();
    }

    /** Clicks the button and runs the loads that it starts until their results are shown. */
    private void click(int id) throws Exception
    {
        launcher.findViewById(id).performClick();
        run.settle();
    }

    /**
     * Enters the email and password on the sign-in screen and submits them through LauncherRun,
     * which also waits for the result.
     */
    private void signIn(String email, String password) throws Exception
    {
        run.submitAccount(launcher, R.id.account_sign_in, email, password);
    }

    private boolean signInShown()
    {
        // The view is checked for null first, because once signed in the sign-in button may not be
        // in the layout at all.
        return launcher.findViewById(R.id.account_sign_in) != null && launcher.findViewById(R.id.account_sign_in).isShown();
    }

    @Test
    public void theRightPasswordShowsTheFrontPageAndAWrongOneTheServersError() throws Exception
    {
        open(false);
        signIn("listener@example.com", "wrong");
        // The message shown is the server's own text; the tests use it to tell a rejected password
        // from other failures.
        assertEquals("User not found", text(R.id.account_message));

        signIn("listener@example.com", "listen123");
        assertEquals(1, UserSessionPrefs.getInstance().getUserId());
        // A sign-in that succeeds lands on the front page, which shows seven rows from the
        // server's data.
        assertEquals(7, LauncherRun.rows(launcher).size());
    }

    @Test
    public void registerWithAPromoCodeThenSignIn() throws Exception
    {
        open(false);
        type(R.id.account_promo_code, "WELCOME10");
        type(R.id.account_email, "new@example.com");
        type(R.id.account_password, "secret1");
        click(R.id.account_register);
        // Registering signs the user in, so a non-zero id here together with the front-page
        // fragment shows that both steps happened.
        int userId = UserSessionPrefs.getInstance().getUserId();
        assertNotEquals(0, userId);
        assertTrue(launcher.getSupportFragmentManager().findFragmentByTag(FrontPageFragment.TAG) != null);

        openAccountSection();
        click(R.id.account_sign_out);
        signIn("new@example.com", "secret1");
        // Signing in again with the same credentials gives back the same id, which proves the
        // account was stored under the registered email and password.
        assertEquals(userId, UserSessionPrefs.getInstance().getUserId());
    }

    @Test
    public void aResetForAnUnknownEmailShowsTheServersAnswer() throws Exception
    {
        open(false);
        type(R.id.account_email, "nobody@example.com");
        click(R.id.account_forgot_password);
        // The forgot-password click opens an EmailDialog, looked up by its class name as the
        // fragment tag, and the typed email is expected to be filled in already.
        AlertDialog dialog = (AlertDialog) ((EmailDialog) launcher.getSupportFragmentManager().findFragmentByTag(EmailDialog.class.getName())).getDialog();
        assertEquals("nobody@example.com", ((TextView) dialog.findViewById(R.id.email_input)).getText().toString());
        // The dialog's positive button sends the reset; settling runs the request so the server's
        // answer appears in the account message.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        run.settle();
        assertEquals("Email not found", text(R.id.account_message));
    }

    @Test
    public void aChangedEmailAndPasswordSignInAfterwards() throws Exception
    {
        open(true);
        assertEquals("listener@example.com", text(R.id.account_email));
        type(R.id.account_email, "me@example.com");
        type(R.id.account_password, "newpass1");
        click(R.id.account_save);
        // The saved message is read from resources so the test does not depend on the string's
        // wording.
        assertEquals(launcher.getString(R.string.account_saved), text(R.id.account_message));

        click(R.id.account_sign_out);
        signIn("me@example.com", "newpass1");
        assertEquals(1, UserSessionPrefs.getInstance().getUserId());
    }

    @Test
    public void saveWithTheNewPasswordLeftEmptySendsNothingAndSaysSo() throws Exception
    {
        open(true);
        type(R.id.account_email, "me@example.com");
        click(R.id.account_save);
        // With the password field left empty, the save stops on the client with its own message.
        assertEquals(launcher.getString(R.string.account_new_password_empty), text(R.id.account_message));

        click(R.id.account_sign_out);
        // The old password still works afterwards, which proves that no change, not even the typed
        // email, reached the server.
        signIn("listener@example.com", "listen123");
        assertEquals(1, UserSessionPrefs.getInstance().getUserId());
    }

    @Test
    public void signOutReturnsToTheSignInScreen() throws Exception
    {
        open(true);
        click(R.id.account_sign_out);
        assertEquals(0, UserSessionPrefs.getInstance().getUserId());
        assertTrue(signInShown());
        // the help-desk SDK's thread, that ran the sign-out's clearBreadCrumbs, lives on
        Thread sdk = null;
        // Scans every live thread and keeps the last one with this name. The assertion then needs
        // that thread to still be alive after waiting up to one second for it to end.
        for (Thread thread : Thread.getAllStackTraces().keySet())
            sdk = "com.helpshift.api.runner".equals(thread.getName()) ? thread : sdk;
        sdk.join(1000);
        assertTrue(sdk.isAlive());
    }

    @Test
    public void deleteAccountEndsSignedOut() throws Exception
    {
        open(true);
        launcher.findViewById(R.id.account_delete).performClick();
        // Deleting does not call the server directly; it starts DeleteAccountActivity, and the
        // launcher acts on the result that activity returns.
        Intent form = shadowOf(launcher).getNextStartedActivity();
        assertEquals(DeleteAccountActivity.class.getName(), form.getComponent().getClassName());
        // -6 is the result code DeleteAccountActivity sets when its form succeeds, as
        // DeleteAccountActivityTest shows; handing it back here must sign the user out.
        shadowOf(launcher).receiveResult(form, -6, null);
        run.settle();
        assertEquals(0, UserSessionPrefs.getInstance().getUserId());
        assertTrue(signInShown());
    }

    @Test
    public void aWrongPasswordOnTheDeleteFormThenBackStaysSignedIn() throws Exception
    {
        open(true);
        launcher.findViewById(R.id.account_delete).performClick();
        Intent form = shadowOf(launcher).getNextStartedActivity();
        // The started intent is used to build the real delete screen, so it gets the same extras
        // the launcher sent.
        DeleteAccountActivity delete = Robolectric.buildActivity(DeleteAccountActivity.class, form).setup().get();
        ShadowWebView web = shadowOf((WebView) delete.findViewById(R.id.delete_account_webview));
        DeleteAccountJsBridge bridge = (DeleteAccountJsBridge) web.getJavascriptInterface("DeleteAccountBridge");
        bridge.processFormSubmitted();
        // Reports the submit first, then passes the server's answer to the wrong password, as the
        // page script would do; the screen must stay open.
        bridge.processAllHTML(DeleteAccountActivityTest.fetch(web.getLastLoadedUrl(), "email=listener%40example.com&password=nope"));
        delete.onBackPressed();
        // Whatever result code the screen set when going back is sent to the launcher, which must
        // keep the user signed in and off the sign-in screen.
        shadowOf(launcher).receiveResult(form, shadowOf(delete).getResultCode(), null);
        run.settle();
        assertEquals(1, UserSessionPrefs.getInstance().getUserId());
        assertFalse(signInShown());
    }
}
