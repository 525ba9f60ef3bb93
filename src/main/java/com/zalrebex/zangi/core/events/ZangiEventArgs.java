package com.zalrebex.zangi.core.events;

import android.os.Parcelable;

/**
 * An engine event handed to the app in a broadcast, as a Parcelable extra under EXTRA_EVENT_ARGS.
 */
public abstract class ZangiEventArgs implements Parcelable {
    public static final String EXTRA_EVENT_ARGS = "com.zalrebex.wisp.EVENT_ARGS";

    @Override
    public int describeContents() {
        return 0;
    }
}
