package com.zalrebex.zangi.core.signal;

import android.content.Intent;

import com.zalrebex.zangi.App;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.events.InviteEventType;
import com.zalrebex.zangi.core.events.ZangiEventArgs;
import com.zalrebex.zangi.core.events.ZangiInviteEventArgs;
import com.zalrebex.zangi.core.media.MediaType;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.recent.RecentItem;
import com.zalrebex.zangi.core.service.ConfigurationService;
import com.zalrebex.zangi.core.util.AppConstants;
import com.zalrebex.zangi.core.util.Logger;
import com.zalrebex.zangi.core.wrapper.ZangiWrapper;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * A call session, kept by its session id in the registry of active calls while the call lasts. Its signalling (invite,
 * ringing, answer, hang-up) goes through the engine (ZangiWrapper), whose call events come back to onEngineCallEvent;
 * an ended call goes into the call log, an unanswered incoming one as missed, announced to the app.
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
    private volatile long connectedAt;
    private volatile boolean logged;

    private SignalManager(String sessionId, MediaType mediaType, String remoteJid, long conversationId, boolean outgoing) {
        this.sessionId = sessionId;
        this.mediaType = mediaType;
        this.remoteJid = remoteJid;
        this.conversationId = conversationId;
        this.outgoing = outgoing;
    }

    /**
     * A new outgoing call to remoteJid (the user's number without plus), registered as active. An audio call placed
     * as a call out (the screens set CALL_OUT_ACTION for it) goes out over the phone network, paid, even to a user.
     */
    public static SignalManager createCall(MediaType mediaType, String remoteJid, long conversationId) {
        SignalManager session = new SignalManager(UUID.randomUUID().toString(), mediaType, remoteJid, conversationId, true);
        synchronized (lock) {
            sessions.put(session.sessionId, session);
        }
        boolean callOut = mediaType != MediaType.Video
                && App.getInstance().getConfigurationService().getBoolean("CALL_OUT_ACTION", false);
        Logger.debug(TAG, "call " + session.sessionId + " to " + remoteJid + (callOut ? " out" : ""));
        ZangiWrapper.sendCallInvite(session.sessionId, remoteJid, mediaType == MediaType.Video, callOut);
        return session;
    }

    /**
     * Where the engine reports the steps of a call: an invite from another user becomes an incoming session, which
     * rings (or, while another call is active, is turned down); every event then goes on as onCallEvent.
     */
    public static void onEngineCallEvent(String sessionId, String event, String remote, boolean video) {
        InviteEventType type = InviteEventType.valueOf(event);
        if (type == InviteEventType.INCOMING) {
            synchronized (lock) {
                if (!sessions.isEmpty() || remote == null) {
                    Logger.i(TAG, "call " + sessionId + " from " + remote + " turned down: busy");
                    ZangiWrapper.sendCallHangup(sessionId);
                    return;
                }
                SignalManager session = new SignalManager(sessionId, video ? MediaType.Video : MediaType.AudioVideo,
                        remote, 0, false);
                session.setRemoteNumber("+" + remote);
                sessions.put(sessionId, session);
            }
            ZangiWrapper.sendCallRinging(sessionId);
        }
        onCallEvent(sessionId, type, null);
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
                session.connectedAt = System.currentTimeMillis();
                break;
            case TERMINATED:
            case TERMWAIT:
            case BUSY:
            case FAILED:
            case NOCREDIT:
            case NOT_FOUND:
            case UNAVAILABLE:
            case REQUEST_TIME_OUT:
                session.log();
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

    /**
     * Takes the incoming call.
     */
    public void answer() {
        ZangiWrapper.sendCallAnswer(sessionId);
    }

    /**
     * Ends the call this side: the other party is told and the call ends here as the engine reports it.
     */
    public void hangUp() {
        locallyTerminated = true;
        ZangiWrapper.sendCallHangup(sessionId);
        onCallEvent(sessionId, InviteEventType.TERMINATED, null);
    }

    public MediaType getMediaType() {
        return mediaType;
    }

    /**
     * Puts the ended call into the call log, once; an incoming call that never connected is missed: the missed
     * calls count goes up and the app is told (the missed-call notification and the recents tab's badge).
     */
    private void log() {
        synchronized (this) {
            if (logged) {
                return;
            }
            logged = true;
        }
        boolean missed = !outgoing && !started && !locallyTerminated;
        RecentItem recent = new RecentItem();
        recent.setNumber(remoteNumber != null ? remoteNumber : "+" + remoteJid);
        ZangiContact contact = App.getInstance().getStorageService().getContact(recent.getNumber());
        recent.setName(contact != null ? contact.getName() : null);
        recent.setDate(System.currentTimeMillis());
        recent.setDuration(connectedAt == 0 ? 0 : System.currentTimeMillis() - connectedAt);
        recent.setType(outgoing ? RecentItem.CallType.OUTGOING : missed ? RecentItem.CallType.MISSED : RecentItem.CallType.INCOMING);
        App.getInstance().getStorageService().saveRecent(recent);
        if (missed) {
            ConfigurationService config = App.getInstance().getConfigurationService();
            config.putInt(AppConstants.missedCallsCountKey, config.getInt(AppConstants.missedCallsCountKey, 0) + 1);
            Intent intent = new Intent(AppConstants.missedPushNotifyAction);
            intent.putExtra(AppConstants.missedCallDisplayNumberKey, remoteJid);
            intent.putExtra(AppConstants.missedCallAliasNumberKey, alias);
            ZangiApplication.getContext().sendBroadcast(intent);
        }
        ZangiApplication.getContext().sendBroadcast(new Intent("com.zalrebex.wisp.ScreenRecent.badge"));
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
