/*
 * Declares two no-argument void callbacks for app foreground and background transitions.
 */
package com.pelvarel.app;

public interface ForegroundListener
{
    void onAppForeground();
    void onAppBackground();
}
