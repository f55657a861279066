/*
 * A deferred task whose only work is hiding the activity's menu; it keeps no state except the
 * activity.
 */
package com.pelvarel.automotive;

/**
 * Closes the menu 15 s after it was opened.
 */
class AutomotiveActivityCarMode$4 implements Runnable {
    final AutomotiveActivityCarMode activity;

    AutomotiveActivityCarMode$4(AutomotiveActivityCarMode activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        this.activity.hideMenu();
    }
}
