package com.pelvarel.automotive;

/**
 * The car screen's tabs. Their names tag the tab fragments and are kept in the car settings under
 * "currentTab".
 */
public enum CarModeTab {
    /** Now playing. */
    a,
    /** The front page of news items. */
    b,
    /** None chosen yet. */
    c
}
