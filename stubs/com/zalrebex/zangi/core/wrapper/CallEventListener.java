/*
 * Stand-in for the native engine's call callback: the engine reports each signalling step of a call (an invite
 * from another user, ringing, answer, hang-up, the server's refusals) by the call's id.
 */
package com.zalrebex.zangi.core.wrapper;

public interface CallEventListener {
    /**
     * event is an InviteEventType name; remote is the other party's number (digits); video tells a video call.
     */
    void onCallEvent(String callId, String event, String remote, boolean video);
}
