/*
 * A static weak reference links the host's menu to this activity: setupMenu stores the cast item
 * each time a menu is prepared, and onCreate reads it back. If the item is gone or hidden, the
 * activity closes at once without marking the overlay as seen. Otherwise it shows the layout and,
 * after the first layout pass, moves the ring over the button; the dismiss button returns
 * RESULT_OK.
 */
package com.pelvarel.cast;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.UserSessionPrefs;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.pelvarel.api.classes.ApiConstants;
import com.pelvarel.app.R;
import com.pelvarel.utils.StitcherLogger;

import java.lang.ref.WeakReference;

/**
 * The one-time introduction of the cast button: a dimmed screen with a ring around the cast button of
 * the activity below, a line on what it does and a button to close it. StitcherActivity starts it
 * (through OverlayLauncher, request 6) while SEEN_OVERLAY_CAST_BUTTON is unset; the flag is set as
 * soon as the overlay shows, so it shows once however it is closed.
 */
public class CastOverlayActivity extends Activity implements View.OnClickListener {
    private static final String TAG = CastOverlayActivity.class.getSimpleName();

    /** The cast item of the menu last prepared by a StitcherActivity. */
    private static WeakReference<MenuItem> castMenuItem = new WeakReference<MenuItem>(null);

    /**
     * Called when a StitcherActivity prepares its menu (inflated from menuRes): keeps the menu's cast
     * item for the overlay to point at.
     */
    public static void setupMenu(int menuRes, Menu menu) {
        // A null menu, or a menu without the cast item, stores an empty reference, so the next
        // onCreate closes at once.
        MenuItem item = menu == null ? null : menu.findItem(R.id.action_cast_device_selector);
        if (ApiConstants.debugLogging) StitcherLogger.d(TAG, "setupMenu(): menuRes = " + menuRes + " : cast item = " + item);
        // A weak reference lets a finished activity's menu be collected, so the item may be gone
        // by the time the overlay starts.
        castMenuItem = new WeakReference<MenuItem>(item);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read once; this final local keeps the item strongly reachable until the posted
        // positioning below runs.
        final MenuItem item = castMenuItem.get();
        // Without a visible cast button there is nothing to introduce; a later try shows it.
        if (item == null || !item.isVisible()) {
            finish();
            return;
        }
        UserSessionPrefs.getInstance().setSeenOverlay("SEEN_OVERLAY_CAST_BUTTON", true);

        setContentView(R.layout.overlay_cast);
        // Only the dismiss button sets RESULT_OK; any other way out leaves the default cancelled
        // result.
        findViewById(R.id.cast_overlay_dismiss).setOnClickListener(this);

        final View root = findViewById(R.id.cast_overlay_root);
        // Posted so the positioning runs after the layout pass, when the ring's size and the
        // views' screen positions are known.
        root.post(new Runnable() {
            @Override
            public void run() {
                View button = item.getActionView();
                // An item without an action view leaves the ring where the layout put it.
                if (button == null)
                    return;
                int[] buttonAt = new int[2];
                int[] rootAt = new int[2];
                button.getLocationOnScreen(buttonAt);
                root.getLocationOnScreen(rootAt);
                View ring = findViewById(R.id.cast_overlay_ring);
                // Centres the ring on the button in the root's coordinates. For example, a button
                // at screen x 980 that is 96 wide, a root at x 0 and a ring 160 wide give 980 +
                // (96 - 160) / 2 = 948.
                ring.setX(buttonAt[0] - rootAt[0] + (button.getWidth() - ring.getWidth()) / 2f);
                ring.setY(buttonAt[1] - rootAt[1] + (button.getHeight() - ring.getHeight()) / 2f);
            }
        });
    }

    @Override
    public void onClick(View v) {
        setResult(RESULT_OK);
        finish();
    }
}
