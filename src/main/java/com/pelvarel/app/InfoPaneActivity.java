/*
 * Declares the one call, hideInfoFragment, that each subclass must implement to remove its info
 * pane.
 */
package com.pelvarel.app;

/**
 * A screen that shows ShowInfoFragment in a pane beside its own content (a large-screen layout)
 * rather than as a page of its own; when the fragment has nothing to show it asks the screen to
 * hide the pane.
 */
public abstract class InfoPaneActivity extends BaseActivity {

    public abstract void hideInfoFragment();
}
