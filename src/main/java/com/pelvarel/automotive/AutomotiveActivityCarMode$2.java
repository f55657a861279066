/*
 * A deferred task that only warns: unlike the timeout task, it leaves the loading flag set, so the
 * load can still finish normally after the warning.
 */
package com.pelvarel.automotive;

import com.pelvarel.app.R;

/**
 * Runs 15 s after loading began while it has not ended: tells the driver that it is still loading.
 */
class AutomotiveActivityCarMode$2 implements Runnable {
    final AutomotiveActivityCarMode activity;

    AutomotiveActivityCarMode$2(AutomotiveActivityCarMode activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        this.activity.showAlert(AlertType.WARNING, this.activity.getString(R.string.car_mode_still_loading_title), this.activity.getString(R.string.car_mode_still_loading_body), (String)null);
    }
}
