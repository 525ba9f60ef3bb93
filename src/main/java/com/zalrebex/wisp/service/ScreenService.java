package com.zalrebex.wisp.service;

import android.content.Context;

/**
 * Opens the app's screens: activities, and fragment screens inside their host activity.
 */
public class ScreenService {

    private final Context context;

    public ScreenService(Context context) {
        this.context = context;
    }
}
