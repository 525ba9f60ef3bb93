/*
 * Stand-in for EventTracker, the event-logging face of the outside event and crash-reporting SDK, which
 * cannot be had here: its reporting service is outside this machine. It logs each event through the
 * app's Logger; nothing is sent anywhere.
 */
package com.tracking.events;

import com.zalrebex.zangi.core.util.Logger;

public class EventTracker {

    private static final String TAG = EventTracker.class.getCanonicalName();

    /** Logs the event at the given level. */
    public static void log(String event, EventLevel level) {
        Logger.info(TAG, "Event \"" + event + "\" (" + level + ")");
    }
}
