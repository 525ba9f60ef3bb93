/*
 * This activity is the entry point that decides on launch whether to show the home screen, the
 * registration flow, or a screen named by an intent's "action" extra, and it reacts to
 * registration-state broadcasts. onCreate applies the saved locale, stores screen metrics and
 * registers itself with the engine. After a 500 ms delay it registers its receivers and routes
 * either through handleAction or by the engine's started state. The static flags firstLogin,
 * actionHandled and fromPush and the static arguments bundle are shared across instances; sign-out
 * and a rejected registration both set firstLogin to true and actionHandled to false.
 * showHomeScreen blocks dummy users with a verification dialog whose button signs out and
 * recreates the activity.
 */
package com.zalrebex.wisp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.widget.Toast;

import com.tracking.events.EventLevel;
import com.tracking.events.EventTracker;
import com.zalrebex.wisp.navigation.NavigationAction;
import com.zalrebex.wisp.utils.ScreenUtils;
import com.zalrebex.wisp.screens.BaseScreenFragment;
import com.zalrebex.wisp.screens.CallingFragmentActivity;
import com.zalrebex.wisp.screens.HomeActivity;
import com.zalrebex.wisp.screens.register.RegistrationActivity;
import com.zalrebex.wisp.screens.sms.ConversationFragment;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.messaging.service.NetworkService;
import com.zalrebex.zangi.core.util.AppConstants;
import com.zalrebex.zangi.core.util.Logger;
import com.zalrebex.zangi.core.util.PreferenceKeys;
import com.zalrebex.zangi.core.events.ZangiEventArgs;
import com.zalrebex.zangi.core.events.ZangiRegistrationEventArgs;
import com.zalrebex.zangi.core.model.sms.MsgNotification;
import com.zalrebex.zangi.core.model.sms.Conversation;
import com.facebook.Session;

import java.util.Locale;

public class MainZangiActivity extends AbstractZangiActivity {
    /**
     * Request code for a splash result; onActivityResult only logs a successful result with this
     * code.
     */
    private static final int RC_SPLASH = 0;
    /**
     * Set when the registration screen is opened for a new user, after sign-out and after a
     * rejected registration. While it is true, a REGISTRATION_NOK event goes to loginFailed
     * instead of wiping the configuration, and onResume does not reopen the home screen.
     */
    public static boolean firstLogin = false;
    private static String TAG = MainZangiActivity.class.getCanonicalName();

    private BroadcastReceiver mRingToneStateReceiver;
    private BroadcastReceiver mSignallingBroadcastReceiver;
    private BroadcastReceiver mLoginSuccessReceiver;
    /**
     * Static bundle shared by every instance and exposed through getArguments. It carries the home
     * tab position, the fromLogin flag and the dummy user number. Because it is static, it
     * outlives recreate().
     */
    private static Bundle arguments = new Bundle();
    /**
     * Lets loginSuccess do its first-login bookkeeping once, until sign-out or a rejected
     * registration resets it to false. It is also set after the call-screen and SMS actions are
     * handled.
     */
    public static boolean actionHandled = false;
    /**
     * Set when a missed-call action arrives while a call screen exists; onResume then shows home
     * once the call screen is gone and clears the flag.
     */
    private static boolean fromPush = false;

    public static Bundle getArguments() {
        return arguments;
    }

    public static void setArguments(Bundle arguments) {
        MainZangiActivity.arguments = arguments;
    }

    /**
     * Values of the "action" int extra read by handleAction. A missing extra gives ACTION_NONE.
     * ACTION_NONE, ACTION_SHOW_CHAT_SCREEN, ACTION_SHOW_HOME1_SCREEN and any unknown value have no
     * case of their own, so they fall into the restore-last-state branch.
     */
    public static final int ACTION_NONE = 0;
    public static final int ACTION_RESTORE_LAST_STATE = 1;
    public static final int ACTION_SHOW_AVSCREEN = 2;
    public static final int ACTION_SHOW_CONTSHARE_SCREEN = 3;
    public static final int ACTION_SHOW_SMS = 4;
    public static final int ACTION_SHOW_CHAT_SCREEN = 5;
    public static final int ACTION_SHOW_HOME1_SCREEN = 6;
    public static final int ACTION_SHOW_MISSED_CALL = 7;

    public MainZangiActivity() {
        Logger.d(TAG, "MainAppActivity Constructor!!!!!");
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.d(TAG, "MAIN onCreate!!!!!");
        // Consumes the language-change flag by resetting it to false whenever it is found set.
        if (MainApp.getInstance().getConfigurationService().getBoolean(AppConstants.isLanguageChangeKey, false)) {
            MainApp.getInstance().getConfigurationService().putBoolean(AppConstants.isLanguageChangeKey, false, true);
        }
        // The locale is chosen before super.onCreate and setContentView. A stored value of
        // "default" means no explicit choice was made, so the device language from
        // Locale.getDefault is used.
        String languageCode = getEngine().getConfigurationService().getString(AppConstants.languageCodeKey, "default");
        if (!languageCode.equals("default")) {
            setLocale(this, languageCode);
        } else {
            setLocale(this, Locale.getDefault().getLanguage());
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        // If a home screen instance exists or the engine already holds a main activity, this
        // duplicate closes at once. The return skips setMainActivity, so the registered instance
        // is not replaced.
        if (HomeActivity.sInstance != null || getEngine().getMainActivity() != null) {
            finish();
            return;
        }

        // realSize holds width at index 0 and height at index 1. Its height is compared with the
        // stored real height, which defaults to 0, so the first launch always stores the metrics.
        int[] realSize = ScreenUtils.getRealScreenSize(this);

        boolean sameHeight = getConfigurationService().getInt("SCREEN_REAL_HEIGHTcom.beint.zangi.core.c.b", 0) == realSize[1];

        // Store the screen metrics again only when the real screen height changed
        if (!sameHeight) {
            int[] size = ScreenUtils.getScreenSize(this);
            getConfigurationService().putInt("SCREEN_WIDHT.com.beint.zangi.core.c.b", size[0]);
            getConfigurationService().putInt("SCREEN_HEIGHT.com.beint.zangi.core.c.b", size[1]);
            getConfigurationService().putInt("SCREEN_REAL_WIDHTcom.beint.zangi.core.c.b", realSize[0]);
            getConfigurationService().putInt("SCREEN_REAL_HEIGHTcom.beint.zangi.core.c.b", realSize[1]);
        }

        // onDestroy clears this reference only while it still points at this instance.
        getEngine().setMainActivity(this);

        // Receiver setup and routing are deferred 500 ms on a main-thread Handler. The intent
        // extras are read when the Runnable runs, not at creation time.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Bundle bundle = getIntent().getExtras();
                // Volume keys adjust the ringer stream while this activity is in front.
                setVolumeControlStream(AudioManager.STREAM_RING);
                // Any ringer-mode change makes the sound service refresh its cached ringer mode.
                mRingToneStateReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        getSoundService().updateRingerMode();
                    }
                };

                // The app's own Login broadcast triggers the engine's login handling.
                mLoginSuccessReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        getEngine().handleLogin();
                    }
                };

                registerReceiver(mRingToneStateReceiver, new IntentFilter("android.media.RINGER_MODE_CHANGED"));
                registerReceiver(mLoginSuccessReceiver, new IntentFilter("com.zalrebex.wisp.Login"));

                // With no "action" extra, the route depends on engine state; with one,
                // handleAction picks the screen.
                if (bundle == null || bundle.get("action") == null) {
                    if (getEngine().isStarted()) {
                        Logger.e("MAIN", "!!!!!!!!!!!!ENGINE STARTED");

                        showHomeScreen();
                    } else {
                        // The "continue" flag is read before the engine is started. When it is
                        // true the user goes straight home. When it is false the registration
                        // screen opens at the user-id step and firstLogin is set, so a later
                        // REGISTRATION_NOK is treated as a failed first attempt. Sign-out writes
                        // false here.
                        boolean autoLogin = getConfigurationService().getBoolean("continue", false);
                        getEngine().start();

                        if (autoLogin) {
                            Logger.e("MAIN", "!!!!!!!!!!!!AUTOLOGIN STATE");
                            showHomeScreen();
                        } else {
                            Logger.e("MAIN", "!!!!!!!!!!!!CONTINUE STATE" + getConfigurationService().getString(PreferenceKeys.registrationIdKey, "!!!!!NO GCM REG ID"));
                            startRegistrationScreen(RegistrationActivity.RegistrationStep.ENTER_USER_ID);
                            firstLogin = true;
                        }
                    }
                } else {
                    handleAction(bundle);
                }

                // The null check keeps the signalling receiver from being created twice for the
                // same instance.
                if (mSignallingBroadcastReceiver == null) {
                    initSignallingReceiver();
                }
            }
        }, 500);
    }

    /**
     * Request code 4854 is the one onActivityResult matches to read the registration outcome; the
     * step travels as a serializable extra.
     */
    private void startRegistrationScreen(RegistrationActivity.RegistrationStep step) {
        Intent intent = new Intent(this, RegistrationActivity.class);
        intent.putExtra("BUNDLE_REGISTRATION_ENUM_KEY", step);
        startActivityForResult(intent, 4854);
    }

    /**
     * Does nothing while the app is in the background or a home screen exists. Otherwise a user
     * already marked isRegistred goes home despite the failed connection, and anyone else is sent
     * to registration.
     */
    private void connectFailed() {
        Logger.v(TAG, "Connection failed!!!!!" + HomeActivity.sInstance);

        if (ZangiApplication.isAppInBackground()) {
            return;
        }

        if (HomeActivity.sInstance != null) {
            return;
        }

        if (getConfigurationService().getBoolean("isRegistred", false)) {
            showHomeScreen();
            Logger.e(TAG, "SHOW HOME CONNECTION FAILED!!!!!");
        } else {
            startRegistrationScreen(RegistrationActivity.RegistrationStep.ENTER_USER_ID);
        }
    }

    /**
     * Skipped entirely in the background. On the first success after a reset, it marks the user
     * registered and sets fromLogin in the shared arguments. The LOGIN_SUCCESS broadcast is sent
     * on every foreground success.
     */
    private void loginSuccess() {
        Logger.d(TAG, "!!!!!loginSuccess");
        if (ZangiApplication.isAppInBackground()) {
            return;
        }
        if (!actionHandled) {
            getConfigurationService().putBoolean("isRegistred", true, true);
            arguments.putBoolean("com.zalrebex.wisp.fromLogin", true);
            actionHandled = true;
        }
        sendBroadcast(new Intent("com.zalrebex.wisp.LOGIN_SUCCESS"));
    }

    /**
     * Stops the engine and hides the status icon. It then posts the toast and the return to
     * registration as a separate message on this thread's looper.
     */
    private void loginFailed() {
        getEngine().stop();
        getConfigurationService().putBoolean(AppConstants.showStatusIconKey, false, true);
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), R.string.login_failed, Toast.LENGTH_SHORT)
                        .show();
                Logger.v(TAG, "Login failed!!!!!");
                startRegistrationScreen(RegistrationActivity.RegistrationStep.ENTER_USER_ID);
            }
        });
    }

    /**
     * Reacts only to ACTION_REGISTRATION_CHANGED broadcasts carrying ZangiRegistrationEventArgs;
     * missing args are logged and ignored.
     */
    private void initSignallingReceiver() {
        mSignallingBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if ("com.zalrebex.wisp.ACTION_REGISTRATION_CHANGED".equals(intent.getAction())) {
                    ZangiRegistrationEventArgs args = intent.getParcelableExtra(ZangiEventArgs.EXTRA_EVENT_ARGS);
                    if (args == null) {
                        Logger.w(TAG, "Invalid event args");
                    } else {
                        Logger.d(TAG, "Main Signal Receive " + args.getEventType() + "!!!!!!!!!!");
                        switch (args.getEventType()) {
                            case CONNECTION_NOK:
                                connectFailed();
                                break;
                            case REGISTRATION_NOK:
                                // A failure while firstLogin is true is treated as a failed
                                // attempt. Otherwise previously accepted credentials were
                                // rejected. In that case the configuration is wiped (the display
                                // name is kept as the last username), the app is stopped, cookies
                                // are cleared off the main thread, the user is marked unregistered
                                // and registration reopens.
                                if (firstLogin) {
                                    loginFailed();
                                } else {
                                    // Read before clear() below, because clear wipes every stored
                                    // value.
                                    String name = getConfigurationService().getString("IDENTITY_DISPLAY_NAME.com.beint.zangi.core.c.b", "");
                                    getConfigurationService().getString(PreferenceKeys.registrationIdKey, "");
                                    getConfigurationService().clear();

                                    getConfigurationService().putString("LAST_IDENTITY_USERNAME.com.beint.zangi.core.c.b", name, true);
                                    MainApp.getInstance().stop();

                                    // Clearing cookies runs on a background thread; any exception
                                    // is only logged, so the UI reset below goes ahead regardless.
                                    new AsyncTask<Void, Void, Void>() {
                                        @Override
                                        protected Void doInBackground(Void... voids) {
                                            try {
                                                NetworkService.getInstance().clearCookies();
                                            } catch (Exception e) {
                                                Logger.w(TAG, "Error" + e.getMessage());
                                            }
                                            return null;
                                        }
                                    }.execute();

                                    getConfigurationService().putBoolean("isRegistred", false, true);
                                    getConfigurationService().putBoolean("GETTING_STARTED_IS_ENDED", true, true);
                                    firstLogin = true;
                                    actionHandled = false;
                                    Logger.e("MAIN", "!!!!!!!!!!!! REGISTRATION NOT OK");
                                    Toast.makeText(getApplicationContext(), R.string.number_or_password_invalid, Toast.LENGTH_LONG).show();
                                    startRegistrationScreen(RegistrationActivity.RegistrationStep.ENTER_USER_ID);
                                    getConfigurationService().putBoolean(AppConstants.showStatusIconKey, false, true);
                                }
                                break;
                            // isRegistred is written again after loginSuccess, because
                            // loginSuccess returns early in the background and would otherwise
                            // leave it unset.
                            case REGISTRATION_OK:
                                loginSuccess();
                                getConfigurationService().putBoolean("isRegistred", true, true);
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
        };

        registerReceiver(mSignallingBroadcastReceiver, new IntentFilter("com.zalrebex.wisp.ACTION_REGISTRATION_CHANGED"));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Screen id at index 0 of the screen service, compared against HomeActivity's canonical
        // name below.
        String lastScreen = getScreenService().getScreenIdAt(0);
        Logger.d(TAG, "!!!!!MAIN ON RESUME" + lastScreen);
        // When that id is the home screen and this is not a first login, home reopens on tab 0.
        if (HomeActivity.class.getCanonicalName().equals(getScreenService().getScreenIdAt(0)) && !firstLogin) {
            arguments.putInt("com.zalrebex.wisp.CURRENT_TAB_POSITION", 0);
            showHomeScreen();
            Logger.d(TAG, "!!!!!Show home screen ");
        }
        // Completes the missed-call flow: once the call screen instance is gone, home is shown a
        // single time.
        if (fromPush && CallingFragmentActivity.sInstance == null) {
            showHomeScreen();
            fromPush = false;
            Logger.d(TAG, "!!!!!Main resumed after push" + CallingFragmentActivity.sInstance);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onNewIntent(Intent newIntent) {
        super.onNewIntent(newIntent);
        Logger.d(TAG, "MAIN NEW INTENT!!!!!" + newIntent);
        // Only logs a stopped engine; routing continues either way.
        if (!MainApp.getInstance().isStarted()) {
            Logger.d(TAG, "Engine was stopped!!!!!");
        }
        Bundle extras = newIntent.getExtras();
        // Routing order: extras naming HomeActivity go home, any other extras go to handleAction,
        // a launcher intent without extras restores the screen at index 0 (or home when it is null
        // or the home screen), and anything else goes home.
        if (extras != null) {
            // A missing extra yields null, which sends the extras to handleAction.
            Class screenClass = (Class) newIntent.getSerializableExtra("com.zalrebex.wisp.FragmentName");
            if (screenClass != null && screenClass.equals(HomeActivity.class)) {
                showHomeScreen();
                Logger.e(TAG, "FROM BUNDLE !!!!!");
            } else {
                handleAction(extras);
            }
        } else if (newIntent != null &&
                           newIntent.getCategories() != null &&
                           newIntent.getCategories().contains(Intent.CATEGORY_LAUNCHER)) {
            String lastScreen = getScreenService().getScreenIdAt(0);
            if (lastScreen == null || HomeActivity.class.getCanonicalName().equals(lastScreen)) {
                showHomeScreen();
                Logger.e(TAG, "FROM BUNDLE 2222222!!!!!");
            } else {
                getScreenService().show(lastScreen);
            }
        } else {
            showHomeScreen();
            Logger.e(TAG, "FROM BUNDLE 3333333333!!!!!");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.i(TAG, "onActivityResult(" + requestCode + "," + resultCode + ")");
        // Only RESULT_OK results are acted on; cancelled results are ignored.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case RC_SPLASH:
                    Logger.i(TAG, "Result from splash screen");
                    break;
                case 4854:
                    // Registration returns a NavigationAction. Only SHOW_HOME_SCREEN acts, and it
                    // calls the screen service directly rather than showHomeScreen, so the
                    // dummy-user check is not applied on this path.
                    if (data.hasExtra("BUNDLE_REGISTRATION_FINISH_RESULT_KEY")) {
                        NavigationAction navigationAction = (NavigationAction) data.getSerializableExtra("BUNDLE_REGISTRATION_FINISH_RESULT_KEY");
                        Logger.i(TAG, "onActivityResult() ActivityNavigation = " + navigationAction.name());
                        switch (navigationAction) {
                            case SHOW_HOME_SCREEN:
                                MainApp.getInstance()
                                        .getScreenService()
                                        .show(HomeActivity.class);
                                break;
                            default:
                                break;
                        }
                    }
                    break;
                default:
                    break;
            }
        }

    }

    /**
     * Tab positions written here are 2 for contact sharing and 1 for missed calls; onResume writes
     * 0.
     */
    private void handleAction(Bundle bundle) {
        Logger.d(TAG, "!!!!!Bundle" + bundle);
        int action = bundle.getInt("action", ACTION_NONE);
        switch (action) {
            case ACTION_SHOW_CONTSHARE_SCREEN:
                arguments.putInt("com.zalrebex.wisp.CURRENT_TAB_POSITION", 2);
                showHomeScreen();
                break;

            case ACTION_SHOW_AVSCREEN:
                Logger.i(TAG, "Main.ACTION_SHOW_AVSCREEN");
                getScreenService().showCallScreen();
                actionHandled = true;
                break;

            case ACTION_SHOW_SMS:
                // When the notification is present, its jid selects the conversation made current
                // before ConversationFragment opens. The fragment opens even when no notification
                // was passed.
                MsgNotification notification = bundle.getParcelable(AppConstants.unreadMsgAction);
                if (notification != null) {
                    boolean isAppear;
                    isAppear = false;

                    if (!isAppear) {
                        Conversation conversation = getStorageService().getConversationByJid(notification.getJid());
                        getEngine().getMessagingService().setCurrentConversation(conversation);
                    }
                }
                Logger.d(TAG, "Run from notification!!!!!");
                getScreenService().show(ConversationFragment.class);
                actionHandled = true;
                break;
            case ACTION_SHOW_MISSED_CALL:
                Logger.d(TAG, "Missed notification!!!!!" + CallingFragmentActivity.sInstance);
                // With a live call screen, the call stays in front and fromPush defers the home
                // screen to onResume. Otherwise the recent-calls badge broadcast goes out and home
                // opens on tab 1.
                if (CallingFragmentActivity.sInstance != null) {
                    getScreenService().showCallScreen();
                    fromPush = true;
                } else {
                    ZangiApplication.getContext().sendBroadcast(new Intent("com.zalrebex.wisp.ScreenRecent.badge"));
                    arguments.putInt("com.zalrebex.wisp.CURRENT_TAB_POSITION", 1);
                    showHomeScreen();
                }
                break;

            // Tried in order: the call screen if one exists, then the screen at index 0 if any,
            // then the "screen-id" extra with home as a fallback. For SETUPSPLASH_T, registration
            // is started and firstLogin is set, but the screen-id attempt below still runs.
            case ACTION_RESTORE_LAST_STATE:
            default:
                String screenId = bundle.getString("screen-id");
                String lastScreen = getScreenService().getScreenIdAt(0);
                Logger.i(TAG, "!!!!!ACTION_RESTORE_LAST_STATE" + lastScreen);
                if (CallingFragmentActivity.sInstance != null) {
                    getScreenService().showCallScreen();
                    break;
                }
                if (lastScreen != null) {
                    getScreenService().show(lastScreen);
                    break;
                }
                BaseScreenFragment.ScreenType type = BaseScreenFragment.getCurrentScreenType();
                switch (type) {
                    case SETUPSPLASH_T:
                        startRegistrationScreen(RegistrationActivity.RegistrationStep.ENTER_USER_ID);
                        firstLogin = true;
                        break;
                    default:
                        break;
                }
                Logger.d(TAG, "!!!!!Screen id=" + screenId);
                // If the screen service reports it could not show the requested id, home is shown
                // instead.
                if (!getScreenService().show(screenId)) {
                    Logger.e(TAG, "SHOW HOME DEFAULT STATE!!!!!");
                    showHomeScreen();
                }
                break;
        }
    }

    /**
     * Dummy users never reach home through this method; they get the verification dialog instead.
     */
    private void showHomeScreen() {
        if (getConfigurationService().getBoolean("IS_DUMMY_USER.com.beint.zangi.core.c.b", false)) {
            showAlertWithMessage(R.string.dummy_force_verify);
        } else {
            getScreenService().show(HomeActivity.class);
        }
    }

    /**
     * The dialog cannot be cancelled and every key event is consumed, so its only exit is the
     * verify button, which signs out.
     */
    protected void showAlertWithMessage(int messageId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(MainZangiActivity.this, R.style.AppDialogTheme);
        builder.setTitle(R.string.titel_zangi);
        builder.setMessage(messageId);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.verify_txt, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                signOutClickHandler();
            }
        });
        AlertDialog dialog = builder.create();
        // Swallow every key so the verification dialog cannot be dismissed
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
                Logger.i(TAG, "DUMMY AlertDialog onKey keyCode = " + keyCode);
                return true;
            }
        });
        dialog.show();
    }

    /**
     * An open active session is closed and its token cleared. With no active session, a new one is
     * created, made active and then closed with its token cleared.
     */
    private static void callFacebookLogout(Context context) {
        Session session = Session.getActiveSession();
        if (session != null) {
            if (!session.isClosed()) {
                session.closeAndClearTokenInformation();
            }
        } else {
            session = new Session(context);
            Session.setActiveSession(session);

            session.closeAndClearTokenInformation();
        }
    }

    /**
     * Signs the user out: the Facebook session is closed and the event is logged, then the
     * configuration is cleared while a few values are carried over. Push is unregistered and
     * cookies cleared off the main thread, the flags are reset, the home screen is finished and
     * the activity is recreated.
     */
    private void signOutClickHandler() {
        // All values that must survive are read before the configuration is cleared below.
        final String phoneNumber = getConfigurationService().getString("IDENTITY_PHONE_NUMBER.com.beint.zangi.core.c.b", null);
        callFacebookLogout(this);
        EventTracker.log("Sign Out", EventLevel.Info);
        getConfigurationService().putBoolean(AppConstants.firstLoginSuccessKey, false);
        final String displayName = getConfigurationService().getString("IDENTITY_DISPLAY_NAME.com.beint.zangi.core.c.b", "");
        final String languageCode = getConfigurationService().getString(AppConstants.languageCodeKey, "default");
        final String registrationId = getConfigurationService().getString(PreferenceKeys.registrationIdKey, "");
        final String oldGcmRegistrationId = getConfigurationService().getString(PreferenceKeys.registrationIdKey, null);
        int missedCalls = getConfigurationService().getInt(AppConstants.missedCallsCountKey, 0);
        // After clear(), only the display name (saved as the last username), the missed-call
        // count, the language code and a non-null registration id are written back.
        arguments.clear();
        getConfigurationService().clear();
        getConfigurationService().putString("LAST_IDENTITY_USERNAME.com.beint.zangi.core.c.b", displayName, true);
        getConfigurationService().putInt(AppConstants.missedCallsCountKey, missedCalls);
        getConfigurationService().putString(AppConstants.languageCodeKey, languageCode);
        if (oldGcmRegistrationId != null) {
            getConfigurationService().putString(PreferenceKeys.registrationIdKey, oldGcmRegistrationId);
        }
        Logger.w(TAG, "AsyncTaskAsyncTask start");
        // The background task unregisters push with the saved id and clears cookies; exceptions
        // are only logged.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... aVoid) {
                try {
                    Logger.w(TAG, "AppHTTPServicesAppHTTPServices");
                    NetworkService.getInstance().unregisterPushNotification(registrationId, false);
                    NetworkService.getInstance().clearCookies();
                } catch (Exception e) {
                    Logger.w(TAG, "Error" + e.getMessage());
                }

                return null;
            }
        }.execute();
        // The same values a rejected registration writes, plus "continue" set to false, so the
        // next onCreate opens registration instead of auto-login.
        getConfigurationService().putBoolean("isRegistred", false, true);
        getConfigurationService().putBoolean("GETTING_STARTED_IS_ENDED", true, true);
        getConfigurationService().putBoolean("continue", false, true);
        firstLogin = true;
        actionHandled = false;
        arguments.putBoolean("com.zalrebex.wisp.fromLogin", false);

        // The static home reference is nulled so the checks in onCreate and connectFailed no
        // longer see a home screen.
        if (HomeActivity.sInstance != null) {
            HomeActivity.sInstance.finish();

            HomeActivity.sInstance = null;
        }
        MainApp.getInstance().clearSession();

        // A separate thread also unregisters push, stops the app and clears cookies.
        new Thread(new Runnable() {
            @Override
            public void run() {
                NetworkService.getInstance().unregisterPushNotification(registrationId, false);
                MainApp.getInstance().stop();
                NetworkService.getInstance().clearCookies();
            }
        }).start();
        // Stored in the static bundle after it was cleared, so the number survives the recreate
        // call.
        arguments.putString("DUMMY_USER_NUMBER.com.beint.zangi.core.c.b", phoneNumber);
        recreate();
    }

    @Override
    protected void onDestroy() {
        // Only the instance the engine registered clears the reference, so a duplicate closed in
        // onCreate leaves the live one in place.
        if (this == getEngine().getMainActivity()) {
            MainApp.getInstance().setMainActivity(null);
        }
        Logger.d(TAG, "!!!!! onDestroy");
        super.onDestroy();
    }
}
