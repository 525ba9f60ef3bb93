package com.zalrebex.zangi.core.signal;

import android.content.Intent;

import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.events.InviteEventType;
import com.zalrebex.zangi.core.events.ZangiEventArgs;
import com.zalrebex.zangi.core.events.ZangiInviteEventArgs;
import com.zalrebex.zangi.core.media.MediaType;
import com.zalrebex.zangi.core.util.Logger;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * A call session, kept by its session id in the registry of active calls while the call lasts.
 */
public class SignalManager {
    private static final String TAG = SignalManager.class.getCanonicalName();
    private static final String ACTION_INVITE_EVENT = "com.zalrebex.wisp.ACTION_INVITE_EVENT";

    /**
     * Guards the registry; callers hold it to check the call count and create a call in one step.
     */
    public static final Object lock = new Object();
    private static final Map<String, SignalManager> sessions = new LinkedHashMap<>();

    private final String sessionId;
    private final MediaType mediaType;
    private final String remoteJid;
    private final long conversationId;
    private final boolean outgoing;
    private String remoteNumber;
    private String rawNumber;
    private String alias;
    private boolean speakerOn;
    private volatile boolean localHold;
    private volatile boolean remoteHold;
    private volatile boolean locallyTerminated;
    private volatile boolean answered;
    private volatile boolean started;

    private SignalManager(String sessionId, MediaType mediaType, String remoteJid, long conversationId, boolean outgoing) {
        this.sessionId = sessionId;
        this.mediaType = mediaType;
        this.remoteJid = remoteJid;
        this.conversationId = conversationId;
        this.outgoing = outgoing;
    }

    /**
     * A new outgoing call to remoteJid (the user's number without plus), registered as active.
     */
    public static SignalManager createCall(MediaType mediaType, String remoteJid, long conversationId) {
        SignalManager session = new SignalManager(UUID.randomUUID().toString(), mediaType, remoteJid, conversationId, true);
        synchronized (lock) {
            sessions.put(session.sessionId, session);
        }
        Logger.debug(TAG, "call " + session.sessionId + " to " + remoteJid);
        return session;
    }

    public static SignalManager createVideoCall(String remoteJid, long conversationId) {
        return createCall(MediaType.Video, remoteJid, conversationId);
    }

    public static SignalManager getSession(String sessionId) {
        if (sessionId == null) {
            return null;
        }
        synchronized (lock) {
            return sessions.get(sessionId);
        }
    }

    public static void removeSession(SignalManager session) {
        if (session == null) {
            return;
        }
        synchronized (lock) {
            sessions.remove(session.sessionId);
        }
    }

    public static int getActiveCallCount() {
        synchronized (lock) {
            return sessions.size();
        }
    }

    public static boolean isInCall() {
        return getActiveCallCount() > 0;
    }

    /**
     * Where the engine's call events come in: the session's state follows the event, then the event goes to the app
     * in an ACTION_INVITE_EVENT broadcast. An event for a session that is not active is dropped.
     */
    public static void onCallEvent(String sessionId, InviteEventType type, String details) {
        SignalManager session = getSession(sessionId);
        if (session == null) {
            Logger.warn(TAG, type + " for unknown call " + sessionId);
            return;
        }
        switch (type) {
            case LOCAL_HOLD_OK:
                session.localHold = true;
                break;
            case LOCAL_RESUME_OK:
                session.localHold = false;
                break;
            case REMOTE_HOLD:
                session.remoteHold = true;
                break;
            case REMOTE_RESUME:
                session.remoteHold = false;
                break;
            case CONNECTED:
                // the remote party took the call this side placed
                session.answered = session.outgoing;
                session.started = true;
                break;
            case EARLY_MEDIA:
                session.started = true;
                break;
            default:
                break;
        }
        Intent intent = new Intent(ACTION_INVITE_EVENT);
        intent.putExtra(ZangiEventArgs.EXTRA_EVENT_ARGS, new ZangiInviteEventArgs(sessionId, type, session.mediaType, details));
        ZangiApplication.getContext().sendBroadcast(intent);
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getRemoteJid() {
        return remoteJid;
    }

    public String getRemoteNumber() {
        return remoteNumber;
    }

    public void setRemoteNumber(String remoteNumber) {
        this.remoteNumber = remoteNumber;
    }

    public void setRawNumber(String rawNumber) {
        this.rawNumber = rawNumber;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    /**
     * The alias the call was placed with, else the remote number, else the remote jid.
     */
    public String getDisplayName() {
        if (alias != null && !alias.isEmpty()) {
            return alias;
        }
        return remoteNumber != null ? remoteNumber : remoteJid;
    }

    /**
     * The speaker choice of this call; the audio itself is routed by the audio service.
     */
    public void setSpeakerOn(boolean speakerOn) {
        this.speakerOn = speakerOn;
    }

    public boolean isOutgoing() {
        return outgoing;
    }

    public boolean isLocalHold() {
        return localHold;
    }

    public boolean isRemoteHold() {
        return remoteHold;
    }

    /**
     * True once this side ended the call.
     */
    public boolean isLocallyTerminated() {
        return locallyTerminated;
    }

    /**
     * True once the remote party answered a call placed from here.
     */
    public boolean isAnswered() {
        return answered;
    }

    /**
     * True once the call's media started (connected or early media).
     */
    public boolean isStarted() {
        return started;
    }
}
