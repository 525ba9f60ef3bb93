/*
 * Keeps the app's call and messaging backend running as an Android service, and turns app-internal
 * broadcasts into notifications, sounds, quick-chat popups, foreground state and UI events.
 * onCreate registers the unread-message and missed-call receivers, assigns sound resources, and
 * starts the backend only when the "continue" setting is true. onStartCommand registers the
 * registration, invite and network receivers once, passes any invite carried by the start intent
 * to handleInviteEvent, and announces the start. handleInviteEvent finds the SignalManager session
 * by id and, per invite type, adjusts sounds, the power lock and the foreground notification
 * before sending a sticky UI event. The onForegroundMode flag is shared by all call paths and
 * makes entering and leaving the foreground idempotent.
 */
package com.zalrebex.wisp;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.WindowManager;

import com.zalrebex.wisp.alarm.AlarmReceiver;
import com.zalrebex.wisp.service.AppServiceStarter;
import com.zalrebex.wisp.screens.CallingFragmentActivity;
import com.zalrebex.wisp.screens.ConversationActivity;
import com.zalrebex.wisp.screens.phone.CallState;
import com.zalrebex.wisp.screens.sms.QuickChatActivity;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.ZangiNativeService;
import com.zalrebex.zangi.core.events.RegistrationState;
import com.zalrebex.zangi.core.events.UiEventType;
import com.zalrebex.zangi.core.events.ZangiEventArgs;
import com.zalrebex.zangi.core.events.ZangiInviteEventArgs;
import com.zalrebex.zangi.core.events.ZangiNetworkChangeEventArgs;
import com.zalrebex.zangi.core.events.ZangiRegistrationEventArgs;
import com.zalrebex.zangi.core.events.ZangiUIEventArgs;
import com.zalrebex.zangi.core.media.MediaType;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.recent.RecentItem;
import com.zalrebex.zangi.core.model.sms.MsgNotification;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.signal.SignalManager;
import com.zalrebex.zangi.core.util.AppConstants;
import com.zalrebex.zangi.core.util.Logger;

import java.util.List;

/**
 * Subclass of ZangiNativeService that owns the broadcast receivers and the foreground
 * notification. It holds its receivers in fields so onDestroy can unregister exactly the ones that
 * were registered.
 */
public class NativeService extends ZangiNativeService {

    /**
     * The canonical name of this class is "com.zalrebex.wisp.NativeService", so ACTION_STATE_EVENT
     * below evaluates to "com.zalrebex.wisp.NativeService.ACTION_STATE_EVENT".
     */
    private static final String TAG = NativeService.class.getCanonicalName();
    /**
     * Sent at the end of every onStartCommand with the boolean extra "com.zalrebex.wisp.started"
     * set to true, not just the first time.
     */
    public static final String ACTION_STATE_EVENT = TAG+".ACTION_STATE_EVENT";
    /**
     * The registration, invite and network receivers are created lazily in onStartCommand; a null
     * field means "not yet registered", and onDestroy sets each back to null after unregistering
     * it.
     */
    private BroadcastReceiver mRegistrationReceiver;
    /**
     * The unread-message and missed-call receivers are created in onCreate, so they exist for the
     * whole life of the service instance.
     */
    private BroadcastReceiver mUnreadSmsReceiver;
    private BroadcastReceiver mMissedCallReceiver;
    private BroadcastReceiver mInviteReceiver;
    private BroadcastReceiver mNetworkReceiver;
    private TelephonyManager telephonyManager;
    private WifiManager.WifiLock mWiFiLock;
    private WifiManager        mWiFiManager;
    /**
     * Tracks whether startForeground has been called without a matching stopForeground;
     * startOnForegroundService and stopOnForegroundService read and flip it.
     */
    private boolean            onForegroundMode = false;



    /**
     * Runs when the user removes the app's task from the recents list, and arranges for the
     * service to be started again shortly afterwards.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        Logger.debug(TAG, "SVC-Taskremoved");
        // schedule a restart of this service
        Intent restartIntent = new Intent(getApplicationContext(),
                NativeService.class);
        // FLAG_ONE_SHOT lets the alarm use this PendingIntent only once. Apps targeting Android 12
        // or later must state mutability, hence FLAG_IMMUTABLE. Request code 1001 keeps this
        // PendingIntent distinct from others for the same service component.
        PendingIntent restartPendingIntent = PendingIntent.getService(
                getApplicationContext(), 1001, restartIntent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
        
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // ELAPSED_REALTIME_WAKEUP counts from boot, so wall-clock changes don't shift it, and it
        // wakes the device. Example: if elapsedRealtime() is 500000 ms, the restart fires at
        // 501000 ms.
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 1000, restartPendingIntent);

    }

    /**
     * Order: fetch telephony, register the two always-on receivers, set the sound resources, then
     * start the backend services last.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        Logger.info(TAG,"onCreate()");
        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
       
        // If the user is already looking at the chat the message belongs to, marks it read and
        // shows nothing. Otherwise it shows a notification and may open the quick-chat popup.
        mUnreadSmsReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                // Fetched per broadcast; its call state decides below whether a quick-chat popup
                // may appear.
                TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                // Senders must include this extra, because the branches below call getJid() and
                // getText() on it directly.
                MsgNotification notification = intent.getParcelableExtra(AppConstants.unreadMsgAction);

                // All five conditions must hold to skip the notification: a calling activity
                // instance exists, a call is in progress or a conversation screen is current, the
                // messaging service's current jid equals the message's jid, and the app is in the
                // foreground.
                if (CallingFragmentActivity.sInstance != null
                        && (CallState.callInProgress || isConversationActivityInTop())
                        && MainApp.getInstance().getMessagingService().getCurrentJid() != null
                        && MainApp.getInstance().getMessagingService().getCurrentJid().equals(notification.getJid())
                        && !ZangiApplication.isAppInBackground()) {
                    // The chat is marked read here instead of notifying, so no badge or sound is
                    // produced for a chat that is on screen.
                    MainApp.getInstance().getStorageService().markChatRead(notification.getJid());
                } else {
                    // The icon is chosen by comparing the message text with the localized
                    // send_audio_message string. An exact match gets the voice icon, and any other
                    // text gets the regular message icon.
                    if (notification.getText().equals(context.getString(R.string.send_audio_message))) {
                        MainApp.getInstance().showMessageNotification(R.drawable.voice_icn_notification, intent.getParcelableExtra(AppConstants.unreadMsgAction));
                    } else {
                        MainApp.getInstance().showMessageNotification(R.drawable.message_icon_notifi, intent.getParcelableExtra(AppConstants.unreadMsgAction));
                    }
                    
                    // The popup is offered only when quick chat is enabled (the default when the
                    // key is absent is true) and the phone is neither ringing nor in a cellular
                    // call, i.e. the telephony state is idle.
                    if (MainApp.getInstance().getConfigurationService().getBoolean(AppConstants.quickChatEnableKey, true)
                            && telephony.getCallState() != TelephonyManager.CALL_STATE_RINGING
                            && telephony.getCallState() != TelephonyManager.CALL_STATE_OFFHOOK) {
                        ActivityManager activityManager = (ActivityManager) NativeService.this.getSystemService(ACTIVITY_SERVICE);
                        
                        // Only the most recent task is requested; its base activity is used below
                        // to decide whether the app is showing something other than the quick-chat
                        // screen. On recent Android versions this returns only the caller's own
                        // tasks.
                        List<ActivityManager.RunningTaskInfo> taskInfo = activityManager.getRunningTasks(1);
                        
                        if(taskInfo != null && !taskInfo.isEmpty()) {
                            ComponentName topActivity = taskInfo.get(0).baseActivity;
                            KeyguardManager keyguardManager = (KeyguardManager) NativeService.this.getSystemService(Context.KEYGUARD_SERVICE);
                            // Defaults to "" when no quick chat is recorded.
                            final String currentJidFromQuickChat = MainApp.getInstance().getConfigurationService().getString(AppConstants.currentJidFromQuickChatKey, "");

                            Logger.debug("QUICK_CHAT_ACTIVITY", currentJidFromQuickChat);
                            
                            // Looks up the message by the id carried in the
                            // "com.zalrebex.wisp.QUICK_SMS_VALUE_SERIALIZABLE" extra; the same id
                            // is forwarded to QuickChatActivity below.
                            ZangiMessage message = MainApp.getInstance().getStorageService().getMessageByMsgId(intent.getStringExtra("com.zalrebex.wisp.QUICK_SMS_VALUE_SERIALIZABLE"));
                            // A stored jid of length 0 or 1 counts as "no quick chat open", and
                            // thanks to short-circuiting the message is not dereferenced in that
                            // case. Otherwise the popup is allowed only if the message belongs to
                            // the chat already shown in quick chat. Example: a stored jid of ""
                            // passes, while a stored jid that differs from message.getChat()
                            // blocks the popup.
                            if(currentJidFromQuickChat.length() <= 1 || currentJidFromQuickChat.equals(message.getChat())) {
                                // true when the app is not in front or the screen is locked
                                boolean appHiddenOrLocked = !(topActivity != null && !QuickChatActivity.class.getCanonicalName().equals(topActivity.getClassName()) && topActivity.getPackageName().equals(NativeService.this.getPackageName())) || keyguardManager.inKeyguardRestrictedInputMode();
                                
                                // Allows a popup only when no calling activity exists and more
                                // than 50 ms have passed since the last launch. lastQuickChat
                                // starts at -1, so the first message always passes. Of two
                                // broadcasts 30 ms apart, only the first opens the popup.
                                // appHiddenOrLocked is false only when the base activity belongs
                                // to this package, is not QuickChatActivity, and the keyguard is
                                // not restricting input.
                                if (CallingFragmentActivity.sInstance == null && System.currentTimeMillis() - lastQuickChat > 50) {
                                    if (appHiddenOrLocked) {
                                        // NEW_TASK is required to start an activity from a service
                                        // context. SINGLE_TOP lets an existing QuickChatActivity
                                        // on top receive the intent instead of a second copy being
                                        // created. NO_ANIMATION avoids a transition for the popup.
                                        Intent quickChatIntent = new Intent(ZangiMainApplication.getContext(), QuickChatActivity.class);
                                        quickChatIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        quickChatIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                        quickChatIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                        // The message id is passed under the key
                                        // "com.zalrebex.wisp.QUICK_SMS_VALUE", not the
                                        // "_SERIALIZABLE" key it arrived with.
                                        quickChatIntent.putExtra("com.zalrebex.wisp.QUICK_SMS_VALUE", intent.getStringExtra("com.zalrebex.wisp.QUICK_SMS_VALUE_SERIALIZABLE"));
                                        ZangiMainApplication.getContext().startActivity(quickChatIntent);
                                        // The timestamp is updated only after an actual launch, so
                                        // suppressed broadcasts do not extend the 50 ms window.
                                        lastQuickChat = System.currentTimeMillis();
                                    }
                                }
                            }
                        }
                    }
                }
            }
        };
        // Goes through registerAppReceiver, so on Android 13+ the receiver is not exported and
        // only broadcasts sent from this app reach it.
        registerAppReceiver(mUnreadSmsReceiver, new IntentFilter("com.zalrebex.wisp.XMPP_NOTIFICATION_UNREAD_MSG"));


        // Builds a RecentItem for the missed-call notification. A stored count above 1 gives the
        // aggregated title "Missed calls(3)" for a count of 3 with empty text. A count of 0 or 1
        // takes the single-call branch, which uses the caller number from the intent.
        mMissedCallReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                int callCount = MainApp.getInstance().getConfigurationService().getInt(AppConstants.missedCallsCountKey, 0);
                RecentItem recent = new RecentItem();
                if (callCount > 1) {
                    recent.setTitle("Missed calls(" + callCount + ")");
                    recent.setText("");
                } else {
                    // The contact is looked up by the same display-number extra read on the next
                    // line. Only whether a contact exists, and its name, affect the result.
                    ZangiContact contact = MainApp.getInstance().getStorageService().getContact(intent.getStringExtra(AppConstants.missedCallDisplayNumberKey));
                    String number = intent.getStringExtra(AppConstants.missedCallDisplayNumberKey);
                    if (contact != null) {
                        recent.setTitle("Missed call");
                        // The number is shown with a "+" prefix, e.g. "123" becomes "+123".
                        // Without a matching contact, that same string is also used as the name.
                        recent.setText("+" + number);
                        recent.setName(contact.getName());
                        recent.setAlias(intent.getStringExtra(AppConstants.missedCallAliasNumberKey));
                    } else {
                        recent.setTitle("Missed call");
                        recent.setText("+" + number);
                        recent.setName("+" + number);
                        recent.setAlias(intent.getStringExtra(AppConstants.missedCallAliasNumberKey));
                    }
                }
                // Both branches hand the RecentItem to MainApp with the missed-call icon, so the
                // notification layout is decided there.
                MainApp.getInstance().showMissedCallNotification(R.drawable.missed_icn_notification, recent);
            }
        };
        // Listens for AppConstants.missedPushNotifyAction, and like the other receivers it is not
        // exported on Android 13+.
        registerAppReceiver(mMissedCallReceiver, new IntentFilter(AppConstants.missedPushNotifyAction));
        
        // Sound resources are assigned on every service creation. The incoming-call path later
        // passes R.raw.rington to playRingtone explicitly as well.
        MainApp.getInstance().getSoundService().setDeleteSound(R.raw.delete);
        MainApp.getInstance().getSoundService().setSmsSound(R.raw.sms);
        MainApp.getInstance().getSoundService().setRingtoneSound(R.raw.rington);
        MainApp.getInstance().getSoundService().setInCallRingtone(R.raw.in_call_ringtone);
        MainApp.getInstance().getSoundService().setInCallRingtone(R.raw.in_call_ringtone);
        
       
        // Runs after the receivers are registered, so backend work started here can already reach
        // them with broadcasts.
        startZangiServices(); 
    }

    /**
     * Starts the backend only when the "continue" setting is true (default false), so with the
     * setting absent nothing is started and no alarm is set. It starts profile, storage, messaging
     * and contact services, then registers an AlarmReceiver whose background alarm onDestroy later
     * cancels through MainApp's alarm helper.
     */
    private void startZangiServices() {
        boolean registered = MainApp.getInstance().getConfigurationService().getBoolean("continue", false);
        
    
        if (registered) {
            MainApp.getInstance().getProfileService().startService();
            MainApp.getInstance().getStorageService().start();
            MainApp.getInstance().getMessagingService().startService();
            MainApp.getInstance().getContactService().start();
            MainApp.getInstance().getMessagingService().startService();
            
            AlarmReceiver alarmReceiver = new AlarmReceiver();
            alarmReceiver.setAlarmIntentBackground(ZangiApplication.getContext());
            MainApp.getInstance().registerAlarmReceiver(alarmReceiver);
            
        }
    }
    

    /**
     * Runs on every startService call, including system restarts. super is called first so the
     * base service handles the intent before this class does.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // A START_STICKY restart delivers a null intent, hence the null check. A non-null
        // EXTRA_EVENT_ARGS extra is handled as an invite event, which handleInviteEvent reads as
        // ZangiInviteEventArgs.
        if (intent != null && intent.getParcelableExtra(ZangiEventArgs.EXTRA_EVENT_ARGS) != null) {
            handleInviteEvent(intent);
        }
        // The null guard keeps repeated start commands from registering a second copy of the
        // receiver.
        if(mRegistrationReceiver==null) {
            Logger.info(TAG, "!!!!!Register receiver");
            mRegistrationReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    Logger.info(TAG, "!!!!! onReceive");
                    ZangiRegistrationEventArgs args = intent.getParcelableExtra(ZangiEventArgs.EXTRA_EVENT_ARGS);
                    if (args==null) {
                        Logger.warn(TAG,"Invalid event args");
                    } else {
                        // REGISTRATION_OK is the only state acted on. It notifies MainApp,
                        // broadcasts "com.zalrebex.wisp.RTMP_REGISTRATION_OK", saves "isRegistred"
                        // as true and resumes resending of pending messages.
                        final RegistrationState state = args.getEventType();
                        switch (state) {
                            case REGISTRATION_OK:
                                MainApp.getInstance().onRegistrationOk();
                                NativeService.this.sendBroadcast(new Intent("com.zalrebex.wisp.RTMP_REGISTRATION_OK"));
                                MainApp.getInstance().getConfigurationService().putBoolean("isRegistred", true, true);
                                MainApp.getInstance().getMessagingService().resumeResending();
                                break;
                        }
                        // The static flag is true only for REGISTRATION_INPROGRESS and
                        // UNREGISTRATION_INPROGRESS; any other state, including REGISTRATION_OK,
                        // resets it to false. This receiver is the only place that writes it.
                        registrationInProgress = state == RegistrationState.REGISTRATION_INPROGRESS || state == RegistrationState.UNREGISTRATION_INPROGRESS;
                        Logger.info(TAG, "!!!!! args =" + state.toString());
                    }
                }
            };
            registerAppReceiver(mRegistrationReceiver, new IntentFilter("com.zalrebex.wisp.ACTION_REGISTRATION_CHANGED"));
        }


        if(mInviteReceiver==null) {
            Logger.info(TAG,"!!!!!Register Invite receiver");
            // Invite broadcasts take the same path as invites carried by the start intent, so both
            // sources are handled identically.
            mInviteReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    Logger.info(TAG, "!!!!!Handle Invite");
                    handleInviteEvent(intent);
               }
            };
            registerAppReceiver(mInviteReceiver, new IntentFilter("com.zalrebex.wisp.ACTION_INVITE_EVENT"));
        }
        
        if(mNetworkReceiver==null) {
            // The event args are only checked for null; their content is not read, and any valid
            // network change triggers MainApp.onNetworkChanged().
            mNetworkReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    ZangiNetworkChangeEventArgs args = intent.getParcelableExtra(ZangiEventArgs.EXTRA_EVENT_ARGS);
                    if (args==null) {
                        Logger.warn(TAG,"Invalid event args");
                    } else {
                        MainApp.getInstance().onNetworkChanged();
                    }
                }
            };
            registerAppReceiver(mNetworkReceiver, new IntentFilter(ZangiNetworkChangeEventArgs.ACTION_NETWORK_CHANGED));
        }
        
       
        // Sent after the receivers are registered, so a listener hearing this broadcast can rely
        // on them being in place.
        Intent stateIntent = new Intent(ACTION_STATE_EVENT);
        stateIntent.putExtra("com.zalrebex.wisp.started", true);
        sendBroadcast(stateIntent);
        AppServiceStarter.start(ZangiApplication.getContext());
        // START_STICKY asks the system to recreate the service after it is killed and call
        // onStartCommand again with a null intent.
        return START_STICKY;
    }

    /**
     * Returns early when the args or the session are missing. In that case no UI event is sent and
     * the releaseSession check at the end is skipped.
     */
    private void handleInviteEvent(Intent intent) {
        ZangiInviteEventArgs args = intent.getParcelableExtra(ZangiEventArgs.EXTRA_EVENT_ARGS);
        if (args==null) {
            Logger.warn(TAG,"!!!!!Invalid event args");
            return;
        }
        Logger.debug(TAG, "PING-PONG OnRtmpEvent handleInviteEvent AV Session iD = "+args.getSessionId());
        // Sessions are kept in SignalManager by id. Several cases below remove the session and
        // then still read its jid and display name for the UI event.
        SignalManager session = SignalManager.getSession(args.getSessionId());
        
       
        if (session==null) {
            Logger.debug(TAG, "PING-PONG ERRORRRRRR !!!! OnRtmpEvent handleInviteEvent SESSION IS NULL");
            return;
        }
        
        Logger.debug(TAG, "PING-PONG OnRtmpEvent handleInviteEvent Session"+session);

        // Several cases do call-specific cleanup (sounds, power lock, foreground) only when this
        // media type counts as a call. The UI event is still sent in those cases.
        final MediaType mediaType = args.getMediaType();

        Logger.warn(TAG, "!!!!!Native invite: "+args.getInviteType());
        // Ending cases follow the same order: remove the session, stop sounds, play the drop
        // sound, release the power lock, leave the foreground, then broadcast. Hold and resume
        // cases only adjust hold music.
        switch (args.getInviteType()) {
            // Our own hold has been confirmed, so hold music started by a remote hold is stopped.
            case LOCAL_HOLD_OK:
                Logger.debug(TAG, "PING-PONG OnRtmpEvent handleInviteEvent LOCAL_HOLD_OK Session iD = "+session.getSessionId());
                MainApp.getInstance().getSoundService().stopHoldMusic();
                broadcastUIEvent(new ZangiUIEventArgs(args.getSessionId(), UiEventType.LOCAL_HOLD_OK, session.getRemoteJid(), args.getDetails(), session.getDisplayName()));
                break;
            // Hold music starts only if we are not already holding locally; if both sides hold, no
            // music is started here.
            case REMOTE_HOLD:
                Logger.debug(TAG, "PING-PONG OnRtmpEvent handleInviteEvent REMOTE_HOLD Session iD = "+session.getSessionId());
                if (session.isLocalHold() == false) {
                    MainApp.getInstance().getSoundService().playHoldSound(R.raw.hold);
                    MainApp.getInstance().getSoundService().startHoldMusic();
                }
                broadcastUIEvent(new ZangiUIEventArgs(args.getSessionId(), UiEventType.REMOTE_HOLD, session.getRemoteJid(), args.getDetails(), session.getDisplayName()));
                break;
            // After our own resume, music starts again if the remote side is still holding, so the
            // user hears that the call is still paused.
            case LOCAL_RESUME_OK:
                Logger.debug(TAG, "PING-PONG OnRtmpEvent handleInviteEvent LOCAL_RESUME_OK Session iD = "+session.getSessionId());
                if (session.isRemoteHold() == true) {
                    MainApp.getInstance().getSoundService().playHoldSound(R.raw.hold);
                    MainApp.getInstance().getSoundService().startHoldMusic();
                }
                broadcastUIEvent(new ZangiUIEventArgs(args.getSessionId(), UiEventType.LOCAL_RESUME_OK, session.getRemoteJid(), args.getDetails(), session.getDisplayName()));
                break;
            case REMOTE_RESUME:
                Logger.debug(TAG, "PING-PONG OnRtmpEvent handleInviteEvent REMOTE_RESUME Session iD = "+session.getSessionId());
                MainApp.getInstance().getSoundService().stopHoldMusic();
                broadcastUIEvent(new ZangiUIEventArgs(args.getSessionId(), UiEventType.REMOTE_RESUME, session.getRemoteJid(), args.getDetails(), session.getDisplayName()));
                break;
            // Only logs timing and forwards a RINGING UI event; no sound is started here.
            case RINGING:
                Logger.debug(TAG, "PING-PONG OnRtmpEvent handleInviteEvent RINGING Session iD = "+session.getSessionId());
                Logger.debug(TAG, "!!!!!Ringing start "+System.currentTimeMillis());
                if (MediaType.isCallType(mediaType)) {

                }
                Logger.debug(TAG, "!!!!!Ringing stop"+System.currentTimeMillis());
                broadcastUIEvent(new ZangiUIEventArgs(args.getSessionId(), UiEventType.RINGING, session.getRemoteJid(), args.getDetails(), session.getDisplayName()));
                break;
            case AUDIO:
                Logger.debug(TAG, "PING-PONG OnRtmpEvent handleInviteEvent AUDIO Session iD = "+session.getSessionId());
                broadcastUIEvent(new ZangiUIEventArgs(args.getSessionId(), UiEventType.AUDIO, session.getRemoteJid(), args.getDetails(), session.getDisplayName()));
                break;
            case VIDEO_ON:
                Logger.debug(TAG, "PING-PONG OnRtmpEvent handleInviteEvent VIDEO_ON = "+args.getDetails());
                broadcastUIEvent(new ZangiUIEventArgs(args.getSessionId(), UiEventType.VIDEO_ON, session.getRemoteJid(), args.getDetails(), session.getDisplayName()));
                break;
            // Cleans up like a dropped call but does not remove the session from SignalManager,
            // unlike the ending cases below.
            case NO_AUDIO:
                Logger.debug(TAG, "PING-PONG OnRtmpEvent handleInviteEvent NO_AUDIO Session iD = "+session.getSessionId());
                MainApp.getInstance().getSoundService().stopAllTones();
                MainApp.getInstance().getSoundService().stopRingback();
                MainApp.getInstance().getSoundService().stopNotificationSound();
                MainApp.getInstance().getSoundService().stopDropSound();
                MainApp.getInstance().getSoundService().stopHoldMusic();
                MainApp.getInstance().getSoundService().stopPlayback();
                MainApp.getInstance().getSoundService().playSound(R.raw.call_drop);
               
                ZangiMainApplication.releasePowerLock();
                stopOnForegroundService();
                broadcastUIEvent(new ZangiUIEventArgs(args.getSessionId(), UiEventType.NO_AUDIO, session.getRemoteJid(), args.getDetails(), session.getDisplayName()));
                break;
            case INFO:
                Logger.debug(TAG, "PING-PONG OnRtmpEvent handleInviteEvent INFO Session iD = "+session.getSessionId());
                if (MediaType.isCallType(mediaType)) {

                }
                broadcastUIEvent(new ZangiUIEventArgs(args.getSessionId(), UiEventType.INFO, session.getRemoteJid(), args.getDetails(), session.getDisplayName()));
                break;
            // The drop sound plays only when the call was not ended locally, so hanging up
            // yourself ends quietly.
            case TERMINATED:
            case TERMWAIT:
                Logger.debug(TAG, "PING-PONG OnRtmpEvent handleInviteEvent TERMINATED Session iD = "+session.getSessionId());
                SignalManager.removeSession(session);
                MainApp.getInstance().getSoundService().stopAllTones();
                MainApp.getInstance().getSoundService().stopRingback();
                MainApp.getInstance().getSoundService().stopNotificationSound();
                MainApp.getInstance().getSoundService().stopHoldMusic();
                MainApp.getInstance().getSoundService().stopPlayback();
                if (session != null && !session.isLocallyTerminated()) {
                    MainApp.getInstance().getSoundService().stopDropSound();
                    MainApp.getInstance().getSoundService().playSound(R.raw.call_drop);
                }
                ZangiMainApplication.releasePowerLock();
                stopOnForegroundService();

                broadcastUIEvent(new ZangiUIEventArgs(args.getSessionId(), UiEventType.TERMINATED, session.getRemoteJid(), args.getDetails(), session.getDisplayName()));
                break;
            // Unlike TERMINATED, the drop sound plays whether or not the call was ended locally,
            // and stopAllTones is not called.
            case CLOSE_CALL_RESULT:
                Logger.debug(TAG, "PING-PONG OnRtmpEvent handleInviteEvent CLOSE_CALL_RESULT Session iD = "+session.getSessionId());
                SignalManager.removeSession(session);
                MainApp.getInstance().getSoundService().stopRingback();
                MainApp.getInstance().getSoundService().stopNotificationSound();
                MainApp.getInstance().getSoundService().stopDropSound();
                MainApp.getInstance().getSoundService().stopHoldMusic();
                MainApp.getInstance().getSoundService().stopPlayback();
                MainApp.getInstance().getSoundService().playSound(R.raw.call_drop);
                ZangiMainApplication.releasePowerLock();
    
                stopOnForegroundService();
                if (session != null) {
                    broadcastUIEvent(new ZangiUIEventArgs(args.getSessionId(), UiEventType.CLOSE_CALL_RESULT, session.getRemoteJid(), args.getDetails(), session.getDisplayName()));
                }
                break;
            // The UI event type depends on the call's direction: CLOSE_ANSWERING_OUTGOING for
            // calls we placed, CLOSE_ANSWERING_INCOMING for calls we received.
            case CLOSE_ANSWERING:
                Logger.debug(TAG, "PING-PONG OnRtmpEvent handleInviteEvent CLOSE_ANSWERING Session iD = "+session.getSessionId());
                SignalManager.removeSession(session);
                MainApp.getInstance().getSoundService().stopRingback();
                MainApp.getInstance().getSoundService().stopNotificationSound();
                MainApp.getInstance().getSoundService().stopDropSound();
                MainApp.getInstance().getSoundService().stopHoldMusic();
                MainApp.getInstance().getSoundService().stopPlayback();
                MainApp.getInstance().getSoundService().playSound(R.raw.call_drop);
                ZangiMainApplication.releasePowerLock();
                stopOnForegroundService();
                
                
                if (session != null) {
                    if (session.isOutgoing()) {
                        broadcastUIEvent(new ZangiUIEventArgs(args.getSessionId(), UiEventType.CLOSE_ANSWERING_OUTGOING, session.getRemoteJid(), args.getDetails(), session.getDisplayName()));
                    } else {
                        broadcastUIEvent(new ZangiUIEventArgs(args.getSessionId(), UiEventType.CLOSE_ANSWERING_INCOMING, session.getRemoteJid(), args.getDetails(), session.getDisplayName()));
                    }
                }
                break;
            // The session is looked up again by id, and the warning is suppressed while we hold
            // the call locally.
            case POOR_CONNECTION:
                if (!SignalManager.getSession(args.getSessionId()).isLocalHold()) {
                    broadcastUIEvent(new ZangiUIEventArgs(args.getSessionId(), UiEventType.POOR_CONNECTION, session.getRemoteJid(), args.getDetails(), session.getDisplayName()));
                }
                break;
            // Cleanup runs only for call media types. Clearing FLAG_DISMISS_KEYGUARD on the call
            // screen lets the lock screen return once the call cannot go through.
            case UNAVAILABLE:
                Logger.debug(TAG, "PING-PONG OnRtmpEvent handleInviteEvent UNAVAILABLE Session iD = "+session.getSessionId());
                if (MediaType.isCallType(mediaType)) {
                    SignalManager.removeSession(session);
                    MainApp.getInstance().getSoundService().stopNotificationSound();
                    MainApp.getInstance().getSoundService().stopRingback();
                    MainApp.getInstance().getSoundService().stopHoldMusic();
                    MainApp.getInstance().getSoundService().stopDropSound();
                    MainApp.getInstance().getSoundService().stopPlayback();
                    MainApp.getInstance().getSoundService().playSound(R.raw.call_drop);     
                    if (MainApp.getInstance().getCallActivity()!=null) {
                        MainApp.getInstance().getCallActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
                    }
                    ZangiMainApplication.releasePowerLock();
                    stopOnForegroundService();
                }
                broadcastUIEvent(new ZangiUIEventArgs(args.getSessionId(), UiEventType.UNAVAILABLE, session.getRemoteJid(), args.getDetails(), session.getDisplayName()));
                break;
            // Handled exactly like UNAVAILABLE apart from the UI event type.
            case NOT_FOUND:
                Logger.debug(TAG, "PING-PONG OnRtmpEvent handleInviteEvent NOT_FOUND Session iD = "+session.getSessionId());
                if (MediaType.isCallType(mediaType)) {
                    SignalManager.removeSession(session);
                    MainApp.getInstance().getSoundService().stopNotificationSound();
                    MainApp.getInstance().getSoundService().stopRingback();
                    MainApp.getInstance().getSoundService().stopHoldMusic();
                    MainApp.getInstance().getSoundService().stopDropSound();  
                    MainApp.getInstance().getSoundService().stopPlayback();
                    MainApp.getInstance().getSoundService().playSound(R.raw.call_drop);     
                    if (MainApp.getInstance().getCallActivity()!=null) {
                        MainApp.getInstance().getCallActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
                    }
                    ZangiMainApplication.releasePowerLock();
                    stopOnForegroundService();
                }
                broadcastUIEvent(new ZangiUIEventArgs(args.getSessionId(), UiEventType.NOT_FOUND, session.getRemoteJid(), args.getDetails(), session.getDisplayName()));
                break;

            // Same cleanup as TERMINATED, including the drop sound only for calls not ended
            // locally, but reported as INCOMPLETEADDRESS.
            case INCOMPLETEADDRESS:
                Logger.debug(TAG, "PING-PONG OnRtmpEvent handleInviteEvent INCOMPLETEADDRESS Session iD = " + session.getSessionId());
                SignalManager.removeSession(session);
                MainApp.getInstance().getSoundService().stopAllTones();
                MainApp.getInstance().getSoundService().stopRingback();
                MainApp.getInstance().getSoundService().stopNotificationSound();
                MainApp.getInstance().getSoundService().stopHoldMusic();
                MainApp.getInstance().getSoundService().stopPlayback();
                if (session != null && !session.isLocallyTerminated()) {
                    MainApp.getInstance().getSoundService().stopDropSound();
                    MainApp.getInstance().getSoundService().playSound(R.raw.call_drop);
                }
                ZangiMainApplication.releasePowerLock();
                stopOnForegroundService();

                broadcastUIEvent(new ZangiUIEventArgs(args.getSessionId(), UiEventType.INCOMPLETEADDRESS, session.getRemoteJid(), args.getDetails(), session.getDisplayName()));
                break;

            // Same call-only cleanup as UNAVAILABLE, reported as REQUEST_TIME_OUT.
            case REQUEST_TIME_OUT:
                Logger.debug(TAG, "PING-PONG OnRtmpEvent handleInviteEvent REQUEST_TIME_OUT Session iD = "+session.getSessionId());
                if (MediaType.isCallType(mediaType)) {
                    SignalManager.removeSession(session);
                    MainApp.getInstance().getSoundService().stopNotificationSound();
                    MainApp.getInstance().getSoundService().stopRingback();
                    MainApp.getInstance().getSoundService().stopHoldMusic();
                    MainApp.getInstance().getSoundService().stopDropSound();
                    MainApp.getInstance().getSoundService().stopPlayback();
                    MainApp.getInstance().getSoundService().playSound(R.raw.call_drop);
                    if (MainApp.getInstance().getCallActivity()!=null) {
                        MainApp.getInstance().getCallActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
                    }
                    ZangiMainApplication.releasePowerLock();
                    stopOnForegroundService();
                }
                broadcastUIEvent(new ZangiUIEventArgs(args.getSessionId(), UiEventType.REQUEST_TIME_OUT, session.getRemoteJid(), args.getDetails(), session.getDisplayName()));
                break;
            // MainApp.onNoCredit runs before the sounds are stopped and the session is removed.
            case NOCREDIT:
                MainApp.getInstance().onNoCredit();
                MainApp.getInstance().getSoundService().stopNotificationSound();
                SignalManager.removeSession(session);
                MainApp.getInstance().getSoundService().stopDropSound();
                MainApp.getInstance().getSoundService().stopHoldMusic();
                MainApp.getInstance().getSoundService().stopPlayback();
                MainApp.getInstance().getSoundService().playSound(R.raw.call_drop);     
               
                ZangiMainApplication.releasePowerLock();
                stopOnForegroundService();

                broadcastUIEvent(new ZangiUIEventArgs(args.getSessionId(), UiEventType.NOCREDIT, session.getRemoteJid(), args.getDetails(), session.getDisplayName()));
                break;
            // Forwarded to the UI without any sound or session change.
            case RESULT_CALL:
                Logger.debug(TAG, "PING-PONG OnRtmpEvent handleInviteEvent RESULT_CALL Session iD = "+session.getSessionId());
                broadcastUIEvent(new ZangiUIEventArgs(args.getSessionId(), UiEventType.RESULT_CALL, session.getRemoteJid(), args.getDetails(), session.getDisplayName()));
                break;
            case FAILED:
                Logger.debug(TAG, "PING-PONG OnRtmpEvent handleInviteEvent FAILED Session iD = "+session.getSessionId());
                SignalManager.removeSession(session);
                MainApp.getInstance().getSoundService().stopAllTones();
                MainApp.getInstance().getSoundService().stopRingback();
                MainApp.getInstance().getSoundService().stopNotificationSound();
                MainApp.getInstance().getSoundService().stopDropSound();
                MainApp.getInstance().getSoundService().stopHoldMusic();
                MainApp.getInstance().getSoundService().stopPlayback();
                MainApp.getInstance().getSoundService().playSound(R.raw.call_drop);     
               
                ZangiMainApplication.releasePowerLock();
                stopOnForegroundService();
                broadcastUIEvent(new ZangiUIEventArgs(args.getSessionId(), UiEventType.FAILED, session.getRemoteJid(), args.getDetails(), session.getDisplayName()));
                break;
            // The session is removed for every media type, but the busy signal plays only for
            // calls. The power lock and foreground state are released in either case.
            case BUSY:
                Logger.debug(TAG, "PING-PONG OnRtmpEvent handleInviteEvent BUSY Session iD = "+session.getSessionId());
                SignalManager.removeSession(session);
                if (MediaType.isCallType(mediaType)) {
                    MainApp.getInstance().getSoundService().stopNotificationSound();
                    MainApp.getInstance().getSoundService().stopRingback();
                    MainApp.getInstance().getSoundService().playBusySignal();
                }
                
                ZangiMainApplication.releasePowerLock();
                stopOnForegroundService();
                broadcastUIEvent(new ZangiUIEventArgs(args.getSessionId(), UiEventType.BUSY, session.getRemoteJid(), args.getDetails(), session.getDisplayName()));
                break;
            // For an answered session the ringback is stopped, otherwise the notification sound.
            // Execution then continues into the EARLY_MEDIA handling below.
            case CONNECTED:
                if (session.isAnswered()) {
                    MainApp.getInstance().getSoundService().stopRingback();
                } else {
                    MainApp.getInstance().getSoundService().stopNotificationSound();
                }
                broadcastUIEvent(new ZangiUIEventArgs(args.getSessionId(), UiEventType.CONNECTED, session.getRemoteJid(), args.getDetails(), session.getDisplayName()));
                // falls through to switch to the in-call notification
            case EARLY_MEDIA:
                if (MediaType.isCallType(mediaType)) {
                    // startOnForegroundService does nothing while onForegroundMode is true, so
                    // stopping first is what lets the in-call notification replace the calling
                    // notification.
                    stopOnForegroundService();
                    startOnForegroundService(19833898, MainApp.getInstance().buildInCallNotification(R.drawable.call_notification_icon, getString(R.string.string_incall)));
                }
                break;
            // Re-reads the session by id and suppresses the update while we are holding locally.
            case MEDIA_UPDATED:
                SignalManager mediaSession = SignalManager.getSession(args.getSessionId());
                Logger.debug(TAG, "MEDIA_UPDATED !!!!!!!!!!"+mediaSession);
                Logger.debug(TAG, "PING-PONG OnRtmpEvent handleInviteEvent MEDIA_UPDATED Session iD = "+session.getSessionId());
                if (!mediaSession.isLocalHold()) {
                    Logger.debug(TAG, "PING-PONG OnRtmpEvent handleInviteEvent MEDIA_UPDATED NOT LOCAL HELD Session iD = "+session.getSessionId());
                    broadcastUIEvent(new ZangiUIEventArgs(args.getSessionId(), UiEventType.MEDIA_UPDATED, session.getRemoteJid(), args.getDetails(), session.getDisplayName()));
                }
                break;
            // INPROGRESS is reported to the UI as OUTGOING. Everything happens only for a call
            // session that has not started, so repeated progress events after the call starts have
            // no effect.
            case OUTGOING:
            case INPROGRESS:
                Logger.debug(TAG, "PING-PONG OnRtmpEvent handleInviteEvent OUTGOING Session iD = "+session.getSessionId());
                if (MediaType.isCallType(mediaType)) {
                    if (!session.isStarted()) {
                        MainApp.getInstance().getSoundService().stopAllTones();
                        MainApp.getInstance().getSoundService().playRingback();
                        MainApp.getInstance().getSoundService().playOutgoingTone();
                        // The power lock taken here is released by the ending cases above.
                        ZangiMainApplication.acquirePowerLock();
                        startOnForegroundService(MainApp.CALL_NOTIFICATION_ID, MainApp.getInstance().buildCallNotification(R.drawable.call_notification_icon, getString(R.string.string_call_outgoing)));
                        Logger.debug(TAG, "PING-PONG OnRtmpEvent handleInviteEvent OUTGOING broadcastUIEvent Session iD = "+session.getSessionId());
                        broadcastUIEvent(new ZangiUIEventArgs(args.getSessionId(), UiEventType.OUTGOING, session.getRemoteJid(), args.getDetails(), session.getDisplayName()));
                    }
                }
                break;
            // Stores the session id and resets callScreenKey to 0 in MainZangiActivity's arguments
            // before the UI event, so the call screen can find the session once it opens.
            case INCOMING:
                Logger.debug(TAG, "PING-PONG OnRtmpEvent handleInviteEvent INCOMING Session iD = "+session.getSessionId());
                if (MediaType.isCallType(mediaType)) {
                    Logger.debug(TAG, "Native Incoming !!!!!!!!!!"+session);
                    if (session != null) {       
                        MainZangiActivity.getArguments().putString("com.zalrebex.wisp.AV_SESSION_ID", args.getSessionId());
                        
                        startOnForegroundService(MainApp.CALL_NOTIFICATION_ID, MainApp.getInstance().buildCallNotification(R.drawable.call_notification_icon, getString(R.string.string_call_incoming)));
                        MainZangiActivity.getArguments().putInt(AppConstants.callScreenKey, 0);
                        MainApp.getInstance().getIncomingCallHelper().start();
                        MainApp.getInstance().getSoundService().stopAllTones();
                        // Any ringtone already playing is stopped before the new one starts, so
                        // repeated INCOMING events do not layer ringtones.
                        MainApp.getInstance().getSoundService().stopRingtone();
                        MainApp.getInstance().getSoundService().playRingtone(R.raw.rington);
                        MainApp.getInstance().getSoundService().startVibration();
                        ZangiMainApplication.acquirePowerLock();

                        broadcastUIEvent(new ZangiUIEventArgs(args.getSessionId(), UiEventType.INCOMING, session.getRemoteJid(), args.getDetails(), session.getDisplayName()));

                    }
                }
                break;


        }
        // Runs after every event that reaches the switch, including types with no case. The
        // session is released once MainApp reports no active session.
        if (!MainApp.getInstance().hasActiveSession()) {
            MainApp.getInstance().releaseSession();
        }
    }

    /**
     * Cancels both alarm kinds when an alarm helper exists, then unregisters and nulls each
     * receiver that was registered. super.onDestroy runs last.
     */
    @Override
    public void onDestroy() {
        Logger.info(TAG, "onDestroy()");
        if (MainApp.getInstance().getAlarmHelper() != null) {
            MainApp.getInstance().getAlarmHelper().cancelAlarmForeground(ZangiApplication.getContext());
            MainApp.getInstance().getAlarmHelper().cancelAlarmBackground(ZangiApplication.getContext());
        }
        if (mRegistrationReceiver != null) {
        	unregisterReceiver(mRegistrationReceiver);
            mRegistrationReceiver = null;
        }
        if (mUnreadSmsReceiver != null) {
        	unregisterReceiver(mUnreadSmsReceiver);
            mUnreadSmsReceiver = null;
        }
        if (mInviteReceiver != null) {
        	unregisterReceiver(mInviteReceiver);
        	mInviteReceiver = null;
        }
        if (mNetworkReceiver != null) {
        	unregisterReceiver(mNetworkReceiver);
        	mNetworkReceiver = null;
        }
        if (mMissedCallReceiver != null) {
            unregisterReceiver(mMissedCallReceiver);
            mMissedCallReceiver = null;
        }
        super.onDestroy();
    }
    
    /**
     * On Android 13+ (TIRAMISU) RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app;
     * older versions use the plain overload. The return value is the current sticky intent
     * matching the filter, if any, and the callers here ignore it.
     */
    private Intent registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        }
        return registerReceiver(receiver, filter);
    }

    /**
     * Sent as a sticky broadcast, so the latest UI event stays available. A receiver registered
     * later, such as a call screen opened after INCOMING, still gets it.
     */
    private void broadcastUIEvent(ZangiUIEventArgs args) {
        Intent intent = new Intent("com.zalrebex.wisp.ACTION_UI_EVENT");
        intent.putExtra(ZangiUIEventArgs.EXTRA_UI_EVENT_ARGS, args);
        ZangiApplication.getContext().sendStickyBroadcast(intent);
    }



    /**
     * True only when MainApp's current activity is a ConversationActivity; a null current activity
     * yields false because instanceof is false for null.
     */
    public boolean isConversationActivityInTop() {
        Logger.debug(TAG, "!!!!!currentActivity"+MainApp.getInstance().getCurrentActivity());
        Activity currentActivity = MainApp.getInstance().getCurrentActivity();
        if (currentActivity instanceof ConversationActivity) {
        	return true;
        } else {
        	return false;
        }
    }

    /**
     * Static, so the value is shared by all instances of this service in the process. It is
     * written by the registration receiver.
     */
    private static boolean registrationInProgress = false;
    /**
     * Timestamp in milliseconds of the last quick-chat launch. The -1 start value makes the first
     * 50 ms check pass.
     */
    private static long lastQuickChat = -1;

   
    /**
     * Only the first call after a stop takes effect; later calls are ignored together with their
     * id and notification until stopOnForegroundService clears the flag.
     */
    public void startOnForegroundService(int id, Notification notification) {
        if (!onForegroundMode) {
            onForegroundMode = true;
           this.startForeground(id, notification);
        }
    }
    
    /**
     * stopForeground(true) also removes the notification. When the service is not in foreground
     * mode this does nothing, so the ending cases can call it unconditionally.
     */
    public void stopOnForegroundService() {
        if (onForegroundMode) {
            onForegroundMode = false;
            stopForeground(true);
        }
    }
 
}
