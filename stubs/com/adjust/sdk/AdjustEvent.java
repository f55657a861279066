/*
 * Stand-in for the attribution SDK's event, which no registry serves.
 */
package com.adjust.sdk;

public class AdjustEvent
{
    private final String eventToken;

    public AdjustEvent(String eventToken)
    {
        this.eventToken = eventToken;
    }
}
