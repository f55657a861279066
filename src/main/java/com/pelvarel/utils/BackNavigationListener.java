/*
 * A callback contract with no state of its own; each implementer decides what stepping back or
 * resetting means.
 */
package com.pelvarel.utils;

/**
 * A host that its dialogs and content screens hand navigation back to: onBackNavigation() when one
 * is done and the host goes back a step, onBackNavigationReset() when one is left without that.
 */
public interface BackNavigationListener
{
    void onBackNavigation();

    void onBackNavigationReset();
}
