package com.zalrebex.wisp.screens.phone;

/**
 * What the screens know about the call in progress.
 */
public class CallState {

    public static boolean inCallChatMode;

    public static boolean callInProgress;

    /**
     * Whether the call in progress has video.
     */
    public static boolean isVideoCall;
}
