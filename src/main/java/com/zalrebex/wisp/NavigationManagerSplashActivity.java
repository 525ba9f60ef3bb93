/*
 * Routes notification actions on the launch path where the dispatcher found no main screen. It
 * applies the stored or device language before super.onCreate, shows R.layout.main, and leaves
 * routing to a runnable posted in onResume. onNewIntent replaces the stored intent with setIntent,
 * so a runnable posted on the next resume reads the new extras rather than the old ones.
 * handleAction mirrors the dispatcher's routing with two differences: codes 0 to 2 have no case
 * here, and the first SMS branch only requires that no call screen exists instead of checking that
 * a conversation is the current activity.
 */
package com.zalrebex.wisp;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;

import com.zalrebex.wisp.navigation.NavigationAction;
import com.zalrebex.wisp.screens.CallingFragmentActivity;
import com.zalrebex.wisp.screens.ConversationActivity;
import com.zalrebex.wisp.screens.HomeActivity;
import com.zalrebex.wisp.screens.phone.CallState;
import com.zalrebex.wisp.screens.sms.ConversationFragment;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.model.sms.MsgNotification;
import com.zalrebex.zangi.core.util.AppConstants;
import com.zalrebex.zangi.core.util.Logger;

import java.util.Locale;

/**
 * Started when no main screen exists. It shows the main layout and routes the same actions as
 * NavigationManagerActivity, but 1 s after a resume, once per intent, and it does not finish itself.
 */
public class NavigationManagerSplashActivity extends Activity {
    /**
     * Action codes shared with NavigationManagerActivity; any other value of the action extra is
     * ignored here.
     */
    public static final int ACTION_SHOW_CONTSHARE_SCREEN = 3;
    public static final int ACTION_SHOW_SMS = 4;
    public static final int ACTION_SHOW_MISSED_CALL = 7;

    /**
     * Delay in milliseconds between a resume and routing.
     */
    private static final long delayTime = 1000;
    private static final String TAG = NavigationManagerSplashActivity.class.getCanonicalName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.d(TAG, "!!!!!onCreate");
        // The stored code is used unless it is "default", in which case the device language is
        // applied.
        String language = MainApp.getInstance().getConfigurationService().getString(AppConstants.languageCodeKey, "default");
        if (!language.equals("default")) {
            MainZangiActivity.setLocale(ZangiMainApplication.getContext(), language);
        } else {
            MainZangiActivity.setLocale(ZangiMainApplication.getContext(), Locale.getDefault().getLanguage());
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
    }

    private void handleAction(Intent intent) {
        Bundle extras = intent.getExtras();

        // Presence is checked with get because getInt yields 0 for a missing key. After routing
        // the key is removed, so a later pass finds it absent and returns.
        if (extras != null && extras.get(AppConstants.zangiAction) != null) {
            Logger.d(TAG, "Action=" + extras.getInt(AppConstants.zangiAction));

            switch (extras.getInt(AppConstants.zangiAction)) {
                case ACTION_SHOW_CONTSHARE_SCREEN:
                    // Skipped while a call screen exists; otherwise Home opens on tab 2 with
                    // SHOW_CONTACT and the app is notified.
                    if (CallingFragmentActivity.sInstance == null) {

                        Bundle bundle = getIntent().getExtras();
                        bundle.putSerializable("com.zalrebex.wisp.NAVIGATION_TYPE", NavigationAction.SHOW_CONTACT);
                        bundle.putInt("com.zalrebex.wisp.CURRENT_TAB_POSITION", 2);
                        MainZangiActivity.getArguments().putInt("com.zalrebex.wisp.CURRENT_TAB_POSITION", 2);

                        Intent i = new Intent(AppConstants.currentTabAction);
                        i.putExtras(bundle);

                        MainApp.getInstance().getScreenService().showActivity(HomeActivity.class, i, null, false);
                        MainApp.getInstance().onContactShareScreenShown();
                    } else {
                        Logger.d(TAG, "has calling activity");
                    }
                    break;
                case ACTION_SHOW_SMS:
                    MsgNotification msg = extras.getParcelable(AppConstants.unreadMsgAction);
                    String jid = "";
                    if (msg != null) {
                        jid = msg.getJid();
                    }

                    if (getIntent().getBooleanExtra(AppConstants.hideCallNotificationKey, false)) {
                        MainApp.getInstance().hideCallNotification();
                    }
                    // The first match wins. A conversation instance in the foreground with no call
                    // screen reloads its chat from the intent. A video call gets the chat by
                    // broadcast with the jid, which stays "" without a notification. A live Home
                    // shows ConversationFragment. Otherwise Home is started on tab 0 with
                    // SHOW_CHAT. For example, with a live conversation and a voice call screen,
                    // the first two tests fail and Home is used if it exists.
                    if (ConversationActivity.sInstance != null && !MainApp.getInstance().isInBackground() && CallingFragmentActivity.sInstance == null) {
                        ConversationActivity.sInstance.initChatDataFromIntent(intent);
                        Logger.d(TAG, "!!!!!Start from calling chat");
                    } else if (CallingFragmentActivity.sInstance != null && CallState.isVideoCall) {
                        Logger.d(TAG, "!!!!!Start for video");
                        sendBroadcast(new Intent(AppConstants.showChatInVideoCallAction).putExtra("com.zalrebex.wisp.user_jid", jid).putExtra("show", true));
                    } else if (HomeActivity.sInstance != null) {
                        Bundle bundle = getIntent().getExtras();
                        MainApp.getInstance().getScreenService().showFragment(ConversationFragment.class, bundle);
                        Logger.d(TAG, "!!!!!Start home");
                    } else {
                        Bundle bundle = getIntent().getExtras();
                        bundle.putSerializable("com.zalrebex.wisp.NAVIGATION_TYPE", NavigationAction.SHOW_CHAT);

                        Logger.d(TAG, "!!!!!Start direct");

                        MainZangiActivity.getArguments().putInt("com.zalrebex.wisp.CURRENT_TAB_POSITION", 0);
                        Intent i = new Intent(AppConstants.currentTabAction);
                        bundle.putInt("com.zalrebex.wisp.CURRENT_TAB_POSITION", 0);
                        i.putExtras(bundle);
                        MainApp.getInstance().getScreenService().showActivity(HomeActivity.class, i, null, false);
                    }
                    break;
                case ACTION_SHOW_MISSED_CALL:
                    // A missed call opens Home on tab 2 and then sends the recent-screen badge
                    // broadcast, unless a call screen exists.
                    if (CallingFragmentActivity.sInstance == null) {

                        showHomeScreen(2);

                        ZangiApplication.getContext().sendBroadcast(new Intent("com.zalrebex.wisp.ScreenRecent.badge"));
                    } else {
                        Logger.d(TAG, "has calling activity");
                    }
                    break;
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Storing the new intent lets the next delayed runnable read its action; without
        // setIntent, the old intent whose action was already removed would be read.
        setIntent(intent);
        Logger.d(TAG, "!!!!!onNewIntent");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Logger.d(TAG, "!!!!!onResume");

        // Posted on every resume; the action is removed once routed, so coming back to this screen
        // routes only a new intent's action.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Runs on the main thread one second after the resume. If the screen resumes twice
                // within that second, two runnables run: the first routes and removes the action,
                // and the second finds no key and does nothing.
                handleAction(getIntent());
                getIntent().removeExtra(AppConstants.zangiAction);
            }
        }, delayTime);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger.d(TAG, "!!!!!onDestroy");
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reapplies the same language choice as onCreate after a configuration change.
        String language = MainApp.getInstance().getConfigurationService().getString(AppConstants.languageCodeKey, "default");
        if (!language.equals("default")) {
            MainZangiActivity.setLocale(ZangiMainApplication.getContext(), language);
        } else {
            MainZangiActivity.setLocale(ZangiMainApplication.getContext(), Locale.getDefault().getLanguage());
        }
    }

    private void showHomeScreen(int position) {

        // Opens Home on the given tab, set in both the shared arguments and the intent, and
        // forwards the action code, for example 7. This runs before the runnable removes that
        // code.
        MainZangiActivity.getArguments().putInt("com.zalrebex.wisp.CURRENT_TAB_POSITION", position);

        Intent i = new Intent(AppConstants.currentTabAction);
        i.putExtra("com.zalrebex.wisp.CURRENT_TAB_POSITION", position);
        i.putExtra(AppConstants.zangiAction, getIntent().getExtras().getInt(AppConstants.zangiAction));

        MainApp.getInstance().getScreenService().showActivity(HomeActivity.class, i, null, false);
    }
}
