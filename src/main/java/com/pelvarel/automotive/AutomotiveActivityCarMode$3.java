/*
 * A deferred task that ends a load that never finished. It clears the loading flag before showing
 * the error alert, in the same order the receiver uses for loader errors.
 */
package com.pelvarel.automotive;

import com.pelvarel.app.R;

/**
 * Runs 90 s after loading began while it has not ended: gives the load up and shows the timeout
 * alert.
 */
class AutomotiveActivityCarMode$3 implements Runnable {
    final AutomotiveActivityCarMode activity;

    AutomotiveActivityCarMode$3(AutomotiveActivityCarMode activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        this.activity.setLoading(false);
        this.activity.showAlert(AlertType.ERROR, this.activity.getString(R.string.car_mode_load_timeout_title), this.activity.getString(R.string.car_mode_load_timeout_body), (String)null);
    }
}
