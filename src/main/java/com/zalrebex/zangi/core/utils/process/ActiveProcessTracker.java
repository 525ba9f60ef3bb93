package com.zalrebex.zangi.core.utils.process;

import com.zalrebex.zangi.core.signal.SignalManager;
import com.zalrebex.zangi.core.util.Logger;

/**
 * Tells whether a process that holds the camera and microphone is running: a call in progress.
 * Recording or picking a video waits until it is over.
 */
public class ActiveProcessTracker {
    private static final String TAG = ActiveProcessTracker.class.getSimpleName();

    private static ActiveProcessTracker instance;

    private ActiveProcessTracker() {
    }

    public static synchronized ActiveProcessTracker getInstance() {
        if (instance == null) {
            instance = new ActiveProcessTracker();
        }
        return instance;
    }

    /** True while a call is active. */
    public boolean isBusy() {
        boolean busy = SignalManager.isInCall();
        if (busy) {
            Logger.d(TAG, "busy: a call is active");
        }
        return busy;
    }
}
