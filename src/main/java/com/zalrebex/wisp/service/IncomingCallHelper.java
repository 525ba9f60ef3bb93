/*
 * Takes the incoming call's session id from MainZangiActivity's shared arguments bundle and starts
 * CallingFragmentActivity with it as an extra under the same key.
 */
package com.zalrebex.wisp.service;

import android.content.Context;
import android.content.Intent;

import com.zalrebex.wisp.MainZangiActivity;
import com.zalrebex.wisp.screens.CallingFragmentActivity;
import com.zalrebex.zangi.core.util.Logger;

/**
 * Brings up the call screen for an incoming call, the one whose session id NativeService put into
 * MainZangiActivity's arguments.
 */
public class IncomingCallHelper {
    private static final String TAG = IncomingCallHelper.class.getCanonicalName();
    /**
     * One key serves both for reading the shared bundle and for the extra put on the intent.
     */
    private static final String EXTRA_SESSION_ID = "com.zalrebex.wisp.AV_SESSION_ID";

    private final Context context;

    public IncomingCallHelper(Context context) {
        this.context = context;
    }

    public void start() {
        // This is null when nothing stored a session id, and it is passed on unchanged.
        String sessionId = MainZangiActivity.getArguments().getString(EXTRA_SESSION_ID);
        Logger.i(TAG, "incoming call " + sessionId);
        Intent intent = new Intent(context, CallingFragmentActivity.class);
        intent.putExtra(EXTRA_SESSION_ID, sessionId);
        // NEW_TASK lets a context that is not an activity start the screen, and SINGLE_TOP sends
        // the intent to a call screen already on top through onNewIntent instead of stacking
        // another one.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(intent);
    }
}
