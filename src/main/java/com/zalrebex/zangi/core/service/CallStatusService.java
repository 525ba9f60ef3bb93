package com.zalrebex.zangi.core.service;

public interface CallStatusService extends BaseService {
    void startCall();
    void setMuted(boolean muted);
    void endCall();
    void setSpeaker(boolean enabled);
    boolean isRinging();
    boolean isConnected();
    boolean isVideoCall();
    /**
     * Duration and start time are both longs; this interface sets no time unit.
     */
    long getCallDuration();
    long getStartTime();
    void resetCallStatus();
}
