/*
 * onCreate asks for the flow with INVITE_ID, which is -1 when the launching intent has none. The
 * receiver, registered until onDestroy, fills the screen from INVITE_FLOW's extras, which stay in
 * flow as the source of every later text. Contacts are read only once READ_CONTACTS is granted,
 * either at once or in onRequestPermissionsResult; a refusal leaves adapter null, so the button
 * does nothing. The adapter's checked array, indexed like contacts, is the selection shared by row
 * clicks, the count label and invite.
 */
package com.pelvarel.app;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.InviteContactAdapter;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.pelvarel.api.classes.InviteContact;
import com.pelvarel.receivers.StitcherBroadcastReceiver;
import com.pelvarel.services.LoaderService;
import com.pelvarel.utils.ImageCache;
import com.pelvarel.utils.TextFormatter;

import java.util.ArrayList;

/**
 * Invites friends, as the invite flow of extra INVITE_ID says (LoaderService GET_INVITE_FLOW, INVITE_FLOW):
 * its title, image and text over the device's contacts (InviteContactAdapter), checked as its INVITE_SELECT_ALL_DEFAULT
 * says, with their count (INVITE_CONTACTS_LABEL). Its button (INVITE_NEXT_MESSAGE) asks with the flow's
 * message (INVITE_MESSAGE_TITLE, INVITE_MESSAGE_BODY, INVITE_CANCEL_MESSAGE, INVITE_OK_MESSAGE), sends
 * that message to the checked contacts (a text to phone numbers, an email to addresses) and shows the
 * flow's INVITE_CONFIRMATION_MESSAGE. A failed load shows its error instead of the flow's text.
 */
public class InviteFriendsActivity extends BaseActivity {

    /**
     * Matched in onRequestPermissionsResult; other request codes go to the superclass.
     */
    private static final int CONTACTS_PERMISSION_REQUEST = 43;

    /**
     * Null until the flow arrives. showContacts, showCount and the dialog read it, and they all
     * run only after showFlow has set it.
     */
    private Bundle flow;
    private InviteContactAdapter adapter;
    /**
     * One entry per phone number or email rather than per person: a person with two numbers and
     * one email gives three rows.
     */
    private final ArrayList<InviteContact> contacts = new ArrayList<InviteContact>();

    private final StitcherBroadcastReceiver receiver = new StitcherBroadcastReceiver("InviteFlowReceiver") {
        @Override
        protected void onReceive(Intent intent) {
            // The screen acts only on a successful load or on an error tagged GET_INVITE_FLOW.
            if ("INVITE_FLOW".equals(intent.getAction())) {
                showFlow(intent.getExtras());
            } else if ("GET_INVITE_FLOW".equals(intent.getStringExtra("com.pelvarel.app.extra.NETWORK_ERROR_INTENT"))) {
                // the load's error, where the flow's text would be
                ((TextView) findViewById(R.id.invite_message)).setText(intent.getStringExtra("com.pelvarel.app.EXTRA_ERROR_MESSAGE"));
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invite_friends);
        ((ListView) findViewById(R.id.invite_contacts)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Flips the flag in the adapter's own array, then redraws the rows and the count
                // from it.
                adapter.checked[position] = !adapter.checked[position];
                adapter.notifyDataSetChanged();
                showCount();
            }
        });
        findViewById(R.id.invite_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmInvite();
            }
        });
        receiver.registerLocalReceiver();
        StitcherApp.startServiceSafely(new Intent(this, LoaderService.class).setAction("GET_INVITE_FLOW")
                .putExtra("INVITE_ID", getIntent().getIntExtra("INVITE_ID", -1)));
    }

    @Override
    protected void onDestroy() {
        receiver.unregisterLocalReceiver();
        super.onDestroy();
    }

    private void showFlow(Bundle extras) {
        flow = extras;
        setTitle(flow.getString("ACTION_BAR_TITLE"));
        ((NetworkImageView) findViewById(R.id.invite_image)).setImageUrl(flow.getString("INVITE_IMAGE"),
                new ImageLoader(ImageCache.getRequestQueue(), ImageCache.getImageCache()));
        ((TextView) findViewById(R.id.invite_message)).setText(flow.getString("INVITE_MESSAGE"));
        ((Button) findViewById(R.id.invite_button)).setText(flow.getString("INVITE_NEXT_MESSAGE"));
        // If the permission is already held, contacts show at once; otherwise the system asks and
        // onRequestPermissionsResult continues.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            showContacts();
        } else {
            ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.READ_CONTACTS }, CONTACTS_PERMISSION_REQUEST);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != CONTACTS_PERMISSION_REQUEST) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        } else if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            showContacts();
        }
    }

    /** The contacts' phone numbers and email addresses, one row each, by name. */
    private void showContacts() {
        // Only phone and email data rows are read, sorted by display name, so one person's rows
        // sit together.
        Cursor cursor = getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                new String[] { ContactsContract.Data.DISPLAY_NAME, ContactsContract.Data.MIMETYPE, ContactsContract.Data.DATA1 },
                ContactsContract.Data.MIMETYPE + " IN (?, ?)",
                new String[] { ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE },
                ContactsContract.Data.DISPLAY_NAME + " ASC");
        contacts.clear();
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    InviteContact contact = new InviteContact();
                    contact.name = cursor.getString(0);
                    // 2 marks a phone row and 1 an email row, and invite chooses SMS or email by
                    // this value.
                    contact.type = ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE.equals(cursor.getString(1)) ? 2 : 1;
                    if (contact.type == 2) {
                        contact.phoneNumber = cursor.getString(2);
                    } else {
                        contact.email = cursor.getString(2);
                    }
                    contacts.add(contact);
                }
            } finally {
                // Closed in finally so a failed read doesn't leave the cursor open.
                cursor.close();
            }
        }
        // The flag comes from the flow and is 0 when the key is missing, which is Bundle.getInt's
        // default.
        adapter = new InviteContactAdapter(this, contacts, flow.getInt("INVITE_SELECT_ALL_DEFAULT"));
        ((ListView) findViewById(R.id.invite_contacts)).setAdapter(adapter);
        showCount();
    }

    private void showCount() {
        // The label is a format string that takes the count; a missing label becomes an empty
        // format and shows nothing.
        int count = 0;
        // Counts the true flags: [true, false, true] gives 2.
        for (boolean checked : adapter.checked) {
            count += checked ? 1 : 0;
        }
        ((TextView) findViewById(R.id.invite_contacts_label)).setText(String.format(TextFormatter.emptyIfNull(flow.getString("INVITE_CONTACTS_LABEL")), count));
    }

    private void confirmInvite() {
        // Before the contacts load, or after the permission was refused, a tap does nothing.
        if (adapter == null) {
            return;
        }
        // The dialog shows the same body that will be sent.
        new AlertDialog.Builder(this)
                .setTitle(flow.getString("INVITE_MESSAGE_TITLE"))
                .setMessage(flow.getString("INVITE_MESSAGE_BODY"))
                .setNegativeButton(flow.getString("INVITE_CANCEL_MESSAGE"), null)
                .setPositiveButton(flow.getString("INVITE_OK_MESSAGE"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        invite();
                    }
                })
                .show();
    }

    private void invite() {
        // Phone numbers are joined with ";" and emails with ",", so two checked numbers become one
        // smsto recipient string "n1;n2".
        StringBuilder phones = new StringBuilder();
        StringBuilder emails = new StringBuilder();
        for (int i = 0; i < contacts.size(); i++) {
            InviteContact contact = contacts.get(i);
            if (adapter.checked[i] && contact.type == 2) {
                phones.append(phones.length() > 0 ? ";" : "").append(contact.phoneNumber);
            } else if (adapter.checked[i]) {
                emails.append(emails.length() > 0 ? "," : "").append(contact.email);
            }
        }
        String body = flow.getString("INVITE_MESSAGE_BODY");
        // Each kind opens its sending app only if at least one contact of that kind was checked;
        // with both kinds checked, two activities start one after the other.
        if (phones.length() > 0) {
            startActivity(new Intent(Intent.ACTION_SENDTO, Uri.fromParts("smsto", phones.toString(), null)).putExtra("sms_body", body));
        }
        if (emails.length() > 0) {
            startActivity(new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", emails.toString(), null))
                    .putExtra(Intent.EXTRA_SUBJECT, flow.getString("INVITE_MESSAGE_TITLE")).putExtra(Intent.EXTRA_TEXT, body));
        }
        // The confirmation and finish happen even when nothing was checked and nothing was sent.
        Toast.makeText(this, flow.getString("INVITE_CONFIRMATION_MESSAGE"), Toast.LENGTH_LONG).show();
        finish();
    }
}
