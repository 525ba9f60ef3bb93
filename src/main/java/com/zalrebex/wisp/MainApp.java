package com.zalrebex.wisp;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import com.zalrebex.wisp.alarm.AlarmReceiver;
import com.zalrebex.wisp.screens.BaseCallScreen;
import com.zalrebex.wisp.screens.CallingFragmentActivity;
import com.zalrebex.wisp.screens.phone.CallState;
import com.zalrebex.wisp.service.IncomingCallHelper;
import com.zalrebex.wisp.service.ScreenService;
import com.zalrebex.zangi.App;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.ZangiNativeService;
import com.zalrebex.zangi.core.model.recent.RecentItem;
import com.zalrebex.zangi.core.model.sms.MsgNotification;
import com.zalrebex.zangi.core.signal.SignalManager;
import com.zalrebex.zangi.core.util.AppConstants;
import com.zalrebex.zangi.core.util.Logger;
import com.zalrebex.wisp.service.AppServiceStarter;

/**
 * The engine as the screens use it: the core's services of App, and what the screens share.
 */
public class MainApp extends App {

    private ScreenService screenService;

    public ScreenService getScreenService() {
        if (screenService == null) {
            screenService = new ScreenService(ZangiApplication.getContext());
        }
        return screenService;
    }

    private static final String TAG = MainApp.class.getCanonicalName();
    private static final String CHANNEL_MESSAGES = "com.zalrebex.wisp.MESSAGES";
    private static final String CHANNEL_CALLS = "com.zalrebex.wisp.CALLS";
    private static final int MESSAGE_NOTIFICATION_ID = 19833890;
    private static final int MISSED_CALL_NOTIFICATION_ID = 19833891;

    private AlarmReceiver alarmHelper;
    private IncomingCallHelper incomingCallHelper;

    /**
     * The engine, as the screens' MainApp.
     */
    public static MainApp getInstance() {
        return (MainApp) App.getInstance();
    }

    /**
     * The engine signed in: the open chat asks again for its contact's online status.
     */
    public void onRegistrationOk() {
        Logger.i(TAG, "signed in");
        getMessagingService().requestCurrentUserStatus();
    }

    /**
     * The network changed: once connected and signed in, the messages waiting to go out are sent again now.
     */
    public void onNetworkChanged() {
        if (ZangiApplication.isNetworkConnected() && getSignallingService().isRegistered()) {
            getMessagingService().resumeResending();
        }
    }

    /**
     * A call ended for want of credit: the user is told.
     */
    public void onNoCredit() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(ZangiApplication.getContext(), R.string.not_enough_credit, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * The activity hosting the call screens, or null while there is no call screen.
     */
    public Activity getCallActivity() {
        return CallingFragmentActivity.sInstance;
    }

    public boolean hasActiveSession() {
        return SignalManager.isInCall();
    }

    /**
     * After the last call: the call state is cleared and the audio goes back to the earpiece.
     */
    public void releaseSession() {
        CallState.callInProgress = false;
        CallState.isVideoCall = false;
        CallState.inCallChatMode = false;
        getAudioService().routeToEarpiece();
    }

    public IncomingCallHelper getIncomingCallHelper() {
        if (incomingCallHelper == null) {
            incomingCallHelper = new IncomingCallHelper(ZangiApplication.getContext());
        }
        return incomingCallHelper;
    }

    /**
     * Keeps the receiver whose alarms run while the user is signed up; getAlarmHelper hands it out.
     */
    public void registerAlarmReceiver(AlarmReceiver alarmReceiver) {
        alarmHelper = alarmReceiver;
    }

    public AlarmReceiver getAlarmHelper() {
        return alarmHelper;
    }

    /**
     * Notifies of a new message; a tap opens its chat through NavigationManagerActivity.
     */
    public void showMessageNotification(int icon, MsgNotification message) {
        Context context = ZangiApplication.getContext();
        Intent intent = new Intent(context, NavigationManagerActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra(AppConstants.zangiAction, NavigationManagerActivity.ACTION_SHOW_SMS);
        intent.putExtra(AppConstants.unreadMsgAction, message);
        String title = message.getName() != null && !message.getName().isEmpty() ? message.getName() : message.getUsername();
        Notification notification = new NotificationCompat.Builder(context, channel(CHANNEL_MESSAGES, R.string.notification_channel_messages))
                .setSmallIcon(icon)
                .setContentTitle(title)
                .setContentText(message.getText())
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(context, MESSAGE_NOTIFICATION_ID, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                .build();
        notificationManager().notify(MESSAGE_NOTIFICATION_ID, notification);
    }

    /**
     * Notifies of a missed call (title, text and name of the recent item); a tap opens the recents through
     * NavigationManagerActivity.
     */
    public void showMissedCallNotification(int icon, RecentItem recent) {
        Context context = ZangiApplication.getContext();
        Intent intent = new Intent(context, NavigationManagerActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra(AppConstants.zangiAction, NavigationManagerActivity.ACTION_SHOW_MISSED_CALL);
        String text = recent.getName() != null ? recent.getName() : recent.getText();
        Notification notification = new NotificationCompat.Builder(context, channel(CHANNEL_CALLS, R.string.notification_channel_calls))
                .setSmallIcon(icon)
                .setContentTitle(recent.getTitle())
                .setContentText(text)
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(context, MISSED_CALL_NOTIFICATION_ID, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                .build();
        notificationManager().notify(MISSED_CALL_NOTIFICATION_ID, notification);
    }

    /**
     * The notification of a ringing or outgoing call, for the native service's foreground; a tap opens the call
     * screen.
     */
    public Notification buildCallNotification(int icon, String text) {
        return callNotification(icon, text, false);
    }

    /**
     * The notification of a call in progress, for the native service's foreground; a tap opens the call screen.
     */
    public Notification buildInCallNotification(int icon, String text) {
        return callNotification(icon, text, true);
    }

    private Notification callNotification(int icon, String text, boolean inCall) {
        Context context = ZangiApplication.getContext();
        Intent intent = new Intent(context, MainZangiActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("action", MainZangiActivity.ACTION_SHOW_AVSCREEN);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channel(CHANNEL_CALLS, R.string.notification_channel_calls))
                .setSmallIcon(icon)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(text)
                .setOngoing(true)
                .setUsesChronometer(inCall)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setContentIntent(PendingIntent.getActivity(context, inCall ? 1 : 0, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        // a ringing incoming call (the one NativeService named) is answered or declined from here
        String sessionId = MainZangiActivity.getArguments().getString(BaseCallScreen.SESSION_ID_KEY);
        SignalManager call = SignalManager.getSession(sessionId);
        if (!inCall && call != null && !call.isOutgoing()) {
            builder.addAction(0, context.getString(R.string.answer), callAction(sessionId, true))
                    .addAction(0, context.getString(R.string.decline), callAction(sessionId, false));
        }
        return builder.build();
    }

    private PendingIntent callAction(String sessionId, boolean answer) {
        Context context = ZangiApplication.getContext();
        Intent intent = new Intent(context, CallingFragmentActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra(BaseCallScreen.SESSION_ID_KEY, sessionId);
        intent.putExtra(CallingFragmentActivity.ANSWER_KEY, answer);
        return PendingIntent.getActivity(context, answer ? 2 : 3, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private NotificationManager notificationManager() {
        return (NotificationManager) ZangiApplication.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * The channel's id, the channel being created on Android 8 and later where notifications need one.
     */
    private String channel(String id, int name) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Context context = ZangiApplication.getContext();
            notificationManager().createNotificationChannel(new NotificationChannel(id, context.getString(name),
                    NotificationManager.IMPORTANCE_HIGH));
        }
        return id;
    }

    /**
     * Takes the missed-calls notification away (the user has seen the recent calls).
     */
    public void clearMissedCallsNotification() {
        notificationManager().cancel(MISSED_CALL_NOTIFICATION_ID);
    }

    /**
     * Starts the engine's local services, those that need no sign-in: the storage (which resets
     * its per-account state when the account changed), the contacts, the recent calls, the
     * notifications, the sounds, the audio route, the stickers and the block list.
     */
    public void initServices() {
        getStorageService().start();
        getContactService().start();
        getRecentService().start();
        getNotificationService().start();
        getSoundService().start();
        getAudioService().start();
        getStickerService().start();
        getBlockListService().start();
    }

    /**
     * The chat with this jid is read: its new-message notification goes away.
     */
    public void cancelNotification(String jid) {
        notificationManager().cancel(MESSAGE_NOTIFICATION_ID);
    }


    /**
     * The id NativeService shows its call notification under.
     */
    public static final int CALL_NOTIFICATION_ID = 19833892;

    private volatile boolean started;
    private volatile boolean inBackground = true;
    private Activity mainActivity;

    /**
     * The launcher activity (MainZangiActivity) while it lives, else null.
     */
    public Activity getMainActivity() {
        return mainActivity;
    }

    public void setMainActivity(Activity activity) {
        mainActivity = activity;
    }

    public boolean isStarted() {
        return started;
    }

    /**
     * Starts the engine: the native service, which signs the stored account in (and, running already,
     * signs it in again if it is signed out, as after the first registration), and the account's
     * messaging and profiles. The engine counts as started once it runs for an account; before the
     * registration only the service runs. Started from a screen, the sign-in begins once the screen that
     * the launch opens has resumed (the home screen hears it from its onResume). The audio route follows
     * the headsets from here on: a launch that starts the engine leaves the home screen's initServices out.
     */
    public void start() {
        Logger.i(TAG, "engine start");
        if (!ZangiApplication.isAppInBackground()) {
            ZangiNativeService.signInAfterNextResume();
        }
        AppServiceStarter.start(ZangiApplication.getContext());
        getAudioService().start();
        started = getConfigurationService().getBoolean("continue", false);
        if (started) {
            getProfileService().startService();
            getMessagingService().startService();
        }
    }

    /**
     * Stops the engine (sign-out or a refused account): messaging, profiles and the sign-in end.
     */
    public void stop() {
        Logger.i(TAG, "engine stop");
        started = false;
        getMessagingService().stopService();
        getProfileService().stopService();
        getSignallingService().stop();
    }

    /**
     * The messaging service started for the signed-up account ("com.zalrebex.wisp.Login"): the login
     * is marked as done; a sign-out clears the mark.
     */
    public void handleLogin() {
        Logger.i(TAG, "login");
        getConfigurationService().putBoolean(AppConstants.firstLoginSuccessKey, true);
    }

    /**
     * Forgets the signed-out user's session: the open chat and the user's notifications.
     */
    public void clearSession() {
        getMessagingService().setCurrentConversation(null);
        ((NotificationManager) ZangiApplication.getContext().getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
    }

    /**
     * Whether the app's screens are out of sight; the messaging service notifies of messages then.
     */
    public void setAppInBackground(boolean background) {
        inBackground = background;
        getMessagingService().setInBackground(background);
    }

    public boolean isInBackground() {
        return inBackground;
    }

    /**
     * The contacts tab was opened for a contact-share notice: the contacts are read again so the
     * shared ones show.
     */
    public void onContactShareScreenShown() {
        getContactService().reloadContacts();
    }

    /**
     * Takes the call notification away.
     */
    public void hideCallNotification() {
        ((NotificationManager) ZangiApplication.getContext().getSystemService(Context.NOTIFICATION_SERVICE)).cancel(CALL_NOTIFICATION_ID);
    }
}
