/*
 * Levels used below: INFO for the offline notice, WARNING for a slow load, ERROR for a failure or
 * timeout.
 */
package com.pelvarel.automotive;

/**
 * The kind of a car-mode alert; it picks the colour of the alert's title.
 */
public enum AlertType {
    INFO,
    WARNING,
    ERROR
}
