/*
 * Base activity for the app's screens: it hands out the shared services held by MainApp, tracks
 * whether the app has gone to the background, remembers the receivers it registers so any left
 * over are unregistered in onDestroy, and starts outgoing calls. onResume clears a static
 * background flag at once. onPause sets the flag and starts a thread that checks it again three
 * seconds later, under the class lock, before reporting it to MainApp. makeCall(String) checks the
 * number and the app state, then hands off to makeCall(raw, number, video), which creates the call
 * under SignalManager.lock and opens the call screen.
 */
package com.zalrebex.wisp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.zalrebex.wisp.screens.BaseScreenFragment;
import com.zalrebex.wisp.screens.CallingFragmentActivity;
import com.zalrebex.wisp.screens.HomeActivity;
import com.zalrebex.wisp.service.ScreenService;
import com.zalrebex.wisp.utils.AlertDialogs;
import com.zalrebex.wisp.utils.ScreenUtils;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.media.MediaType;
import com.zalrebex.zangi.core.model.contact.Profile;
import com.zalrebex.zangi.core.service.SignallingService;
import com.zalrebex.zangi.core.service.ConfigurationService;
import com.zalrebex.zangi.core.service.StorageService;
import com.zalrebex.zangi.core.service.ContactService;
import com.zalrebex.zangi.core.service.MessageService;
import com.zalrebex.zangi.core.service.RecentService;
import com.zalrebex.zangi.core.service.SoundService;
import com.zalrebex.zangi.core.messaging.service.ProfileManager;
import com.zalrebex.zangi.core.signal.SignalManager;
import com.zalrebex.zangi.core.util.AppConstants;
import com.zalrebex.zangi.core.util.Logger;
import com.zalrebex.zangi.core.util.PhoneNumbers;
import com.zalrebex.zangi.core.util.PhoneUtils;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

public abstract class AbstractZangiActivity extends AppCompatActivity {

    /**
     * Static and shared by every instance; each onCreate replaces it with that activity's local
     * class name, so all instances log under the name set last.
     */
    protected static String TAG = AbstractZangiActivity.class.getCanonicalName();

    /**
     * Request code that startNativeContactActivity passes to startActivityForResult; subclasses
     * see it again in onActivityResult.
     */
    protected static final int PICK_CONTACT = 15681;

    /**
     * Shared by all activities: set true in onPause, false in onResume, and rewritten by
     * BackgroundCheckThread; volatile so the unlocked write in onPause is seen by the check
     * thread.
     */
    private static volatile boolean onBackground = true;

    /**
     * Each pause replaces this reference with a new thread; an earlier thread is not stopped and
     * still runs its own check.
     */
    private BackgroundCheckThread backgroundThread;

    /**
     * Receivers registered through this activity, kept so onDestroy can unregister them; being a
     * set, registering the same receiver twice leaves one entry.
     */
    HashSet<BroadcastReceiver> receivers = new HashSet<BroadcastReceiver>();

    protected AbstractZangiActivity() {
    }

    /**
     * Every service getter goes through the MainApp singleton on each call, so no service is
     * cached in the activity.
     */
    protected MainApp getEngine() {
        return MainApp.getInstance();
    }

    protected ScreenService getScreenService() {
        return getEngine().getScreenService();
    }

    protected ConfigurationService getConfigurationService() {
        return MainApp.getInstance().getConfigurationService();
    }

    protected StorageService getStorageService() {
        return MainApp.getInstance().getStorageService();
    }

    protected SignallingService getSignallingService() {
        return MainApp.getInstance().getSignallingService();
    }

    protected ContactService getContactService() {
        return MainApp.getInstance().getContactService();
    }

    protected RecentService getRecentService() {
        return MainApp.getInstance().getRecentService();
    }

    protected MessageService getMessagingService() {
        return MainApp.getInstance().getMessagingService();
    }

    protected SoundService getSoundService() {
        return MainApp.getInstance().getSoundService();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TAG = getLocalClassName();
        Logger.d(TAG, "!!!!!onCreate");
    }

    static private Toast toast;

    /**
     * Changes the process default locale and the application resources' configuration to lang,
     * setting layout direction only on API 17 and up. Font scale is read back from the stored
     * FONT_SCALE_SIZE value, with the current scale as fallback, so a language change keeps the
     * user's font size.
     */
    public static void setLocale(Context context, String lang) {
        Locale locale = new Locale(lang);
        Locale.setDefault(locale);
        Configuration config = context.getApplicationContext().getResources().getConfiguration();
        config.locale = locale;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            config.setLayoutDirection(locale);
        }
        config.fontScale = MainApp.getInstance().getConfigurationService().getFloat("FONT_SCALE_SIZE", config.fontScale);
        context.getApplicationContext().getResources().updateConfiguration(config, null);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Keys that processKeyDown consumes never reach the framework; all others go to the
        // default handling.
        boolean result = processKeyDown(keyCode, event);
        if (result)
            return result;
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Returns true when the key is consumed. A first Back press on any screen type but HOME_T1
     * sends HomeActivity to the home screen instead of finishing it, and calls onBackPressed
     * elsewhere. Volume keys return false so the system still changes the volume, only logging on
     * AV_T screens. A first Menu press is swallowed; repeated presses and Back on HOME_T1 return
     * false.
     */
    public boolean processKeyDown(int keyCode, KeyEvent event) {
        if (TAG != null) {
            if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0 && BaseScreenFragment.getCurrentScreenType() != BaseScreenFragment.ScreenType.HOME_T1) {
                if (this instanceof HomeActivity)
                    goToBackground();
                else
                    onBackPressed();
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                if (BaseScreenFragment.getCurrentScreenType() == BaseScreenFragment.ScreenType.AV_T) {
                    Logger.info(TAG, "intercepting volume changed event");
                }
                return false;
            } else if (keyCode == KeyEvent.KEYCODE_MENU && event.getRepeatCount() == 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // The receiver is recorded before registering. On API 33 and up it is registered with
        // RECEIVER_NOT_EXPORTED, so only broadcasts from within the app reach it.
        receivers.add(receiver);
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? super.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED) : super.registerReceiver(receiver, filter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        Logger.d(TAG, "!!!!!onDestroy");

        // fromDestroy true keeps unregisterReceiver from removing entries from the set while it is
        // being iterated; the whole set is cleared after the loop. Catching Throwable lets the
        // remaining receivers still be unregistered when one fails.
        for (BroadcastReceiver r : receivers)
            try {
                unregisterReceiver(r, true);
            } catch (Throwable t) {
                Logger.error(TAG, t.getMessage() + r);
            }
        receivers.clear();
    }

    /**
     * Only knows receivers registered through this class; returns false after unregisterReceiver
     * or onDestroy has run for them.
     */
    public boolean isReceiverRegistered(BroadcastReceiver receiver) {
        return receivers.contains(receiver);
    }

    @Override
    public void unregisterReceiver(BroadcastReceiver receiver) {
        unregisterReceiver(receiver, false);
    }

    /**
     * An IllegalArgumentException from the framework, raised for a receiver that is not
     * registered, is logged and swallowed; the set entry is still removed unless the call comes
     * from the onDestroy loop.
     */
    public void unregisterReceiver(BroadcastReceiver receiver, boolean fromDestroy) {
        try {
            super.unregisterReceiver(receiver);
        } catch (IllegalArgumentException e) {
            Logger.error(TAG, "!!!!!Can't remove receiver " + receiver + e.getMessage() + " onDestroy=" + fromDestroy);
        }
        if (!fromDestroy)
            receivers.remove(receiver);
    }

    @Override
    protected void onResume() {
        super.onResume();

        Logger.d(TAG, "!!!!!onResume");

        // Must be cleared before a pending BackgroundCheckThread wakes up, or a resumed app would
        // be reported as in the background. The lock keeps it from landing between the thread's
        // test of the flag and its write.
        synchronized (AbstractZangiActivity.class) {
            onBackground = false;

            getEngine().setAppInBackground(onBackground);
        }

        // BackgroundCheckThread reads this current activity and returns early when none is set.
        getEngine().setCurrentActivity(this);

        getEngine().getContactService().onAppResumed();
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (getConfigurationService().getBoolean(AppConstants.firstLoginSuccessKey, false)) {
            Calendar cal = Calendar.getInstance();

            SimpleDateFormat sdf = new SimpleDateFormat("dd:MMMM:yyyy");

            String lastDate = sdf.format(cal.getTime());
        }
        // Set without the lock; it stays true until any activity's onResume clears it. When one
        // activity opens another, the new onResume normally runs inside the thread's three-second
        // wait, so nothing is reported.
        onBackground = true;

        Logger.d(TAG, "!!!!!onPause");

        // Each pause starts its own thread; several can be pending after quick pause and resume
        // cycles.
        backgroundThread = new BackgroundCheckThread(this);
        backgroundThread.start();
    }

    // Waits shortly after a pause, then reports whether the app is really in the background.
    private static final class BackgroundCheckThread extends Thread {

        /**
         * Weak so a pending check does not keep the paused activity alive.
         */
        private final WeakReference<AbstractZangiActivity> activityRef;

        public BackgroundCheckThread(AbstractZangiActivity activity) {
            this.activityRef = new WeakReference<AbstractZangiActivity>(activity);
        }

        @Override
        public void run() {
            super.run();
            AbstractZangiActivity currentActivity = (AbstractZangiActivity) MainApp.getInstance().getCurrentActivity();
            if (currentActivity == null)
                return;
            try {
                synchronized (this) {
                    // Waits on the thread's own monitor for 3000 ms; nothing in this class
                    // notifies it, so it works as a three-second sleep, and an interruption lands
                    // in the catch below.
                    this.wait(1000 * 3);
                }
                synchronized (AbstractZangiActivity.class) {
                    // Only runs when no onResume cleared the flag during the wait. A screen that
                    // is off reports background; otherwise ZangiApplication.isAppInBackground
                    // decides. Example: pausing by switching the screen off reports true, while
                    // opening another activity that resumes within three seconds reports nothing.
                    if (onBackground) {
                        boolean screenOff = !ZangiApplication.isDeviceScreenOn();
                        // Equivalent to screenOff || isAppInBackground(); the second call is made
                        // only when the screen is on.
                        onBackground = (screenOff ? screenOff : ZangiApplication.isAppInBackground());
                        Logger.d(TAG, "BACKGROUND: value= " + onBackground);
                        MainApp.getInstance().setAppInBackground(onBackground);
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Opens the system insert-contact screen with contact as the phone. The number is normalized
     * without a plus using the stored zip code; when a profile exists for it, its display name
     * fills the name field. finishActivityOnSaveCompleted asks the contacts app to return after
     * saving, and the result arrives with PICK_CONTACT.
     */
    public void startNativeContactActivity(boolean isTablet, String contact) {
        Intent intent = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);
        intent.putExtra(ContactsContract.Intents.Insert.PHONE, contact);
        String phoneNumber = PhoneNumbers.toNumberWithoutPlus(contact, getConfigurationService().getString("IDENTITY_ZIP_CODE.com.beint.zangi.core.c.b", ""));
        if (phoneNumber != null) {
            Profile user = MainApp.getInstance().getProfileService().getProfile(phoneNumber);
            if (user != null) {
                String name = ProfileManager.buildDisplayName(user, "");
                intent.putExtra(ContactsContract.Intents.Insert.NAME, name);
            }
        }
        intent.putExtra("finishActivityOnSaveCompleted", true);
        startActivityForResult(intent, PICK_CONTACT);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Logger.d(TAG, "!!!!!!!!LOW MEMORY!!!!!!!!");
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        Logger.d(TAG, "!!!!!!!!TRIM ON LOW MEMORY!!!!!!!!");
    }

    /**
     * Returns true only when a call object was created. Checks run in order: an empty number
     * returns false silently, a blocked number opens the unblock dialog, no signalling connection,
     * a number that fails normalization, the user's own registered number and an active call each
     * show a toast.
     */
    public boolean makeCall(String number) {
        boolean placed = false;
        if (PhoneUtils.isNullOrEmpty(number))
            return placed;
        String phoneNumber = PhoneNumbers.toNumberWithoutPlus(number, getConfigurationService().getString("IDENTITY_ZIP_CODE.com.beint.zangi.core.c.b", ""));
        if (MainApp.getInstance().getBlockListService().getBlockedNumber(phoneNumber) == null) {
            if (getSignallingService().isConnected()) {
                if (phoneNumber != null) {
                    // The user's own number is read from the IDENTITY_DISPLAY_NAME key and
                    // compared with the normalized number.
                    String registeredNumber = getConfigurationService().getString("IDENTITY_DISPLAY_NAME.com.beint.zangi.core.c.b", "");

                    if (phoneNumber.equals(registeredNumber))
                        showCustomAlert(R.string.same_number_as_registred);
                    else {
                        // Early check so the alert shows before the call-out mark is cleared;
                        // makeCall(String, String, boolean) checks again under the lock, since the
                        // lock is released in between.
                        synchronized (SignalManager.lock) {
                            if (SignalManager.getActiveCallCount() > 0) {
                                showCustomAlert(R.string.is_on_anoter_call);
                                return placed;
                            }
                        }
                        // a call in the app: the mark of an earlier call out goes
                        getConfigurationService().putBoolean("CALL_OUT_ACTION", false);
                        // Passes the user's input as the raw number and the normalized one for
                        // dialing, as an audio call; a null result, from missing mic permission or
                        // another active call, shows the calling toast.
                        SignalManager activeCall = makeCall(number, phoneNumber, false);
                        if (activeCall == null)
                            showCustomAlert(R.string.calling);
                        else placed = true;
                    }
                } else
                    showCustomAlert(R.string.invalid_number);
            } else {
                    showCustomAlert(R.string.not_connected_system_error);
            }
        } else
            blockedContactCallOrSendMessageAlert(phoneNumber);
        return placed;
    }

    /**
     * Dialog for a blocked number: the unblock button removes only that number from the block list
     * using the stored zip code and does not place the call; cancel just closes. Not cancelable,
     * so a button must be chosen.
     */
    private void blockedContactCallOrSendMessageAlert(final String number) {
        AlertDialog.Builder builder = AlertDialogs.createBuilder(this);
        builder.setTitle(R.string.titel_zangi);
        builder.setMessage(R.string.block_contact_call_or_send_message_text);
        builder.setCancelable(false);

        // Add the buttons
        builder.setPositiveButton(R.string.unbloc_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                List<String> phoneList = new ArrayList<String>();
                phoneList.add(number);
                MainApp.getInstance().getBlockListService().removeNumbers(phoneList, AbstractZangiActivity.this.getConfigurationService().getString("IDENTITY_ZIP_CODE.com.beint.zangi.core.c.b", ""));
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
        AlertDialogs.applyStyle(dialog);
    }

    /**
     * Inflates the custom toast layout with the application context, so it works from any
     * activity. The previous toast kept in the static field is cancelled first, so alerts replace
     * each other instead of queueing.
     */
    public void showCustomAlert(int message) {

        Context context = ZangiMainApplication.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        View layout = inflater.inflate(R.layout.toast_layout, null);
        TextView text = (TextView) layout.findViewById(R.id.toast_layout_text);
        text.setText(message);

        if (toast != null) {
            toast.cancel();
        }

        toast = new Toast(context);
        toast.setView(layout);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.show();
    }

    /**
     * Returns null when mic permission is missing or a call is already active. The check and the
     * creation share one SignalManager.lock block, so two concurrent calls cannot both create a
     * session. Video calls target ScreenUtils.getVideoCallTarget(phoneNumber); audio calls use
     * MediaType.AudioVideo.
     */
    public SignalManager makeCall(String rawNumber, final String phoneNumber, boolean isVideoCall) {
        if (!ZangiMainApplication.haveMicPermission(this, true)) {
            return null;
        }
        Logger.d(TAG, "!!!!!Calling to " + phoneNumber);

        SignalManager activeCall = null;
        synchronized (SignalManager.lock) {
            if (SignalManager.getActiveCallCount() > 0) {
                showCustomAlert(R.string.is_on_anoter_call);
                return null;
            }
            long conversationId = MainApp.getInstance().getSignallingService().getConversationId();
            if (isVideoCall)
                activeCall = SignalManager.createVideoCall(ScreenUtils.getVideoCallTarget(phoneNumber), conversationId);
            else
                activeCall = SignalManager.createCall(MediaType.AudioVideo, phoneNumber, conversationId);
        }
        if (activeCall != null) {
            // The remote number gets a plus prefix, e.g. "123" becomes "+123", while the user's
            // raw input is kept as raw number and alias.
            activeCall.setRemoteNumber("+" + phoneNumber);
            activeCall.setRawNumber(rawNumber);
            activeCall.setAlias(rawNumber);
            makeCall(activeCall);
        }
        return activeCall;
    }

    /**
     * Stores the session id in MainZangiActivity's shared arguments and in a bundle handed to
     * ScreenService.showCallScreen, with callScreenKey set to 1 under SignalManager.lock. Always
     * returns true.
     */
    private boolean makeCall(SignalManager activeCall) {

        MainZangiActivity.getArguments().putString("com.zalrebex.wisp.AV_SESSION_ID", activeCall.getSessionId());

        synchronized (SignalManager.lock) {
            MainZangiActivity.getArguments().putInt(AppConstants.callScreenKey, 1);

            Intent intent = new Intent(ZangiApplication.getContext(), CallingFragmentActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("com.zalrebex.wisp.AV_SESSION_ID", activeCall.getSessionId());
            intent.putExtras(bundle);

            getScreenService().showCallScreen(bundle);
        }
        return true;
    }

    /**
     * Static and started from the application context, which is why FLAG_ACTIVITY_NEW_TASK is
     * needed; opening the home screen puts the app behind it without finishing its activities.
     */
    public static void goToBackground() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("EXIT", true);
        ZangiApplication.getContext().startActivity(intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        // Every permission result is forwarded to ZangiApplication along with this activity.
        ZangiApplication.onPermissionActivityResult(this, requestCode, permissions, grantResults);
    }
}
