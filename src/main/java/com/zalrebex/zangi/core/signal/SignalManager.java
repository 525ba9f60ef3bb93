package com.zalrebex.zangi.core.signal;

/**
 * The calls of the app. No call engine is in the app yet, so there are none.
 */
public class SignalManager {

    public static boolean isInCall() {
        return false;
    }
}
