/*
 * A deferred task that hides whatever alert the activity is showing when it runs; it keeps no
 * state.
 */
package com.pelvarel.automotive;

/**
 * Dismisses an alert when its timeout ends.
 */
class AutomotiveActivityCarMode$5 implements Runnable {
    final AutomotiveActivityCarMode activity;

    AutomotiveActivityCarMode$5(AutomotiveActivityCarMode activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        this.activity.hideAlert();
    }
}
