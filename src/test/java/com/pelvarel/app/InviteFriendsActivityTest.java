/*
 * Checks the invite screen, reached from an invite link in the app's own scheme or from a
 * registration on the sign-in screen. Contacts replaces the device's contacts with two fixed rows,
 * and start registers it and grants READ_CONTACTS. The invite screen is built from the intent the
 * launcher recorded and settled, so the server's flow has loaded. started and text are
 * package-visible and shared with FavoritesWizardActivityTest.
 */
package com.pelvarel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.v7.UserSessionPrefs;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvarel.api.classes.InviteContact;
import com.pelvarel.utils.StitcherDatabase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The invite link, from the launcher: the invite screen shows the server's invite flow over the device's
 * contacts, and its button invites the checked ones. A registration opens the registration invite.
 */
@RunWith(RobolectricTestRunner.class)
public class InviteFriendsActivityTest
{
    private LauncherRun run;

    /** The device's contacts: one phone number and one email address. */
    public static class Contacts extends ContentProvider
    {
        public boolean onCreate() { return true; }
        /**
         * Ignores the selection and fills rows in the order of the projection. The caller must
         * therefore ask for exactly three columns, name, MIME type and then the value, or addRow
         * throws on the wrong row length.
         */
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
        {
            MatrixCursor cursor = new MatrixCursor(projection);
            // The first contact has a phone number and the second an email address.
            cursor.addRow(new Object[] { "Ann", ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, "555 0101" });
            cursor.addRow(new Object[] { "Bob", ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE, "bob@example.com" });
            return cursor;
        }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
    }

    @Before
    public void start() throws Exception
    {
        run = new LauncherRun();
        // Registers the provider under the contacts authority, so the app's contact queries reach
        // it.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        // Granted up front, so the screen reads contacts without a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
    }

    @After
    public void stop()
    {
        run.stop();
    }

    /** The next screen that this one started of that class. */
    static Intent started(Activity activity, Class<?> screen)
    {
        Intent intent;
        // Each call takes and drops the next recorded start. Starts with no component or of
        // another class are skipped, and the loop returns null when none of that class is left.
        while ((intent = shadowOf(activity).getNextStartedActivity()) != null
                && (intent.getComponent() == null || !screen.getName().equals(intent.getComponent().getClassName())))
            ;
        return intent;
    }

    static String text(Activity activity, int id)
    {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The invite link in the app's own scheme, as the app builds its links, opened in the launcher: the invite screen it starts. */
    private InviteFriendsActivity openInviteLink(int inviteId) throws Exception
    {
        // Takes the scheme from a link the app's database builds, so the link parsed here uses the
        // same scheme as the app's own links.
        String scheme = StitcherDatabase.getInstance().getCarouselUri(0L).getScheme();
        LaunchContainer launcher = run.open(new Intent(Intent.ACTION_VIEW, Uri.parse(scheme + "://invitefriends?inviteid=" + inviteId)));
        run.settle();
        return startedInvite(launcher);
    }

    /** The invite screen that the launcher started, with its flow's load run. */
    private InviteFriendsActivity startedInvite(LaunchContainer launcher) throws Exception
    {
        // Builds the screen from the launcher's recorded start, and settling runs the flow's load
        // from the server.
        InviteFriendsActivity invite = Robolectric.buildActivity(InviteFriendsActivity.class, started(launcher, InviteFriendsActivity.class)).setup().get();
        run.settle();
        return invite;
    }

    @Test
    public void theInviteLinkShowsTheServersFlowOverTheContactsAndInvitesTheCheckedOnes() throws Exception
    {
        InviteFriendsActivity invite = openInviteLink(1);

        assertEquals("Share the shows you like", invite.getTitle().toString());
        assertEquals("Pick friends to invite", text(invite, R.id.invite_message));
        ListView contacts = (ListView) invite.findViewById(R.id.invite_contacts);
        assertEquals(2, contacts.getAdapter().getCount());
        assertEquals("Ann", ((InviteContact) contacts.getAdapter().getItem(0)).name);
        // the flow checks every contact to begin with
        assertEquals("2 selected", text(invite, R.id.invite_contacts_label));
        // Clicking row 1 unchecks the second contact, so the count drops from 2 to 1.
        contacts.performItemClick(null, 1, 1);
        assertEquals("1 selected", text(invite, R.id.invite_contacts_label));

        invite.findViewById(R.id.invite_button).performClick();
        // The invite button asks first, and only the positive button sends.
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Come and listen to the shows I like", shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the posted work that sends the invites and finishes the screen.
        shadowOf(Looper.getMainLooper()).idle();

        // one message, a text to Ann (Bob, unchecked, gets no email)
        List<String> messages = new ArrayList<String>();
        // Drains every start the screen recorded and keeps only SENDTO ones, written as
        // scheme:recipient followed by the sms_body text.
        for (Intent sent; (sent = shadowOf(invite).getNextStartedActivity()) != null; )
            if (Intent.ACTION_SENDTO.equals(sent.getAction()))
                messages.add(sent.getScheme() + ":" + sent.getData().getSchemeSpecificPart() + " " + sent.getStringExtra("sms_body"));
        assertEquals(Arrays.asList("smsto:555 0101 Come and listen to the shows I like"), messages);
        assertEquals("Invites sent", ShadowToast.getTextOfLatestToast());
        assertTrue(invite.isFinishing());
    }

    @Test
    public void aRegistrationOnTheSignInScreenOpensTheRegistrationInvite() throws Exception
    {
        // User id 0 leaves no one signed in, so the launcher shows the sign-in screen.
        UserSessionPrefs.getInstance().setUserId(0);
        LaunchContainer launcher = run.open(new Intent(Intent.ACTION_MAIN));
        run.settle();
        // Registers a new account through the sign-in form's register action, which leads the
        // launcher to start the invite screen.
        run.submitAccount(launcher, R.id.account_register, "new@example.com", "secret1");

        InviteFriendsActivity invite = startedInvite(launcher);
        assertEquals("Share the shows you like", invite.getTitle().toString());
        assertEquals("Pick friends to invite", text(invite, R.id.invite_message));
    }

    @Test
    public void anUnknownInviteFlowShowsTheLoadsError() throws Exception
    {
        // The server knows no invite flow 99, so the screen shows the load's error message in
        // place of the flow's text.
        InviteFriendsActivity invite = openInviteLink(99);
        assertEquals("Invite flow not found", text(invite, R.id.invite_message));
    }
}
