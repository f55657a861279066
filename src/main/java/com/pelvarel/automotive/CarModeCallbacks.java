package com.pelvarel.automotive;

/**
 * Marks the activity that can host the car-mode fragments.
 */
public interface CarModeCallbacks {
}
