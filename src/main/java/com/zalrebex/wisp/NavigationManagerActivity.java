/*
 * Acts as a short-lived dispatcher for notification actions. It applies the stored language, then
 * does one of two things. If no home, call or conversation screen instance exists, it hands the
 * whole intent to NavigationManagerSplashActivity. Otherwise it routes the action code in the
 * extras at once through handleAction. Routing picks a target from the static sInstance fields and
 * the app state, and writes the wanted tab into both MainZangiActivity.getArguments() and the
 * outgoing intent before asking the screen service to show HomeActivity. onPostResume finishes the
 * activity after it resumes, so it closes right after it first comes to the front.
 */
package com.zalrebex.wisp;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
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

public class NavigationManagerActivity extends Activity {
    /**
     * Action codes read from the AppConstants.zangiAction extra. Codes 0, 1 and 2 are accepted but
     * do nothing, and any value without a case, such as 5, is ignored too.
     */
    public static final int ACTION_NONE = 0;
    public static final int ACTION_RESTORE_LAST_STATE = 1;
    public static final int ACTION_SHOW_AVSCREEN = 2;
    public static final int ACTION_SHOW_CONTSHARE_SCREEN = 3;
    public static final int ACTION_SHOW_SMS = 4;
    public static final int ACTION_SHOW_MISSED_CALL = 7;

    private static final String TAG = NavigationManagerActivity.class.getCanonicalName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.d(TAG, "!!!!!onCreate");
        // Uses the stored language code unless it is missing or set to "default"; in that case the
        // device language, such as "en", is applied. This runs before super.onCreate.
        String language = MainApp.getInstance().getConfigurationService().getString(AppConstants.languageCodeKey, "default");
        if (!language.equals("default")) {
            MainZangiActivity.setLocale(ZangiMainApplication.getContext(), language);
        } else {
            MainZangiActivity.setLocale(ZangiMainApplication.getContext(), Locale.getDefault().getLanguage());
        }
        super.onCreate(savedInstanceState);

        if (HomeActivity.sInstance == null && CallingFragmentActivity.sInstance == null && ConversationActivity.sInstance == null) {
            // The start is posted to the main thread's queue, so it runs after onCreate returns.
            // NEW_TASK with CLEAR_TASK removes the current task's activities and makes the splash
            // screen the root. All extras, including the action code, are copied, so the splash
            // screen routes the action instead of this activity.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    Bundle extras = getIntent().getExtras();
                    Intent intent = new Intent(ZangiApplication.getContext(), NavigationManagerSplashActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    intent.putExtras(extras);
                    startActivity(intent);

                }
            });

        } else {
            handleAction(getIntent());
        }
    }

    /**
     * Presence of the key is tested with get first because getInt returns 0 for a missing key.
     * Nothing happens when there are no extras or no key. It is called only with getIntent(), so
     * intent and getIntent() are the same object in the branches below.
     */
    private void handleAction(Intent intent) {
        Bundle extras = intent.getExtras();

        if (extras != null && extras.get(AppConstants.zangiAction) != null) {
            Logger.d(TAG, "Action=" + extras.getInt(AppConstants.zangiAction));

            switch (extras.getInt(AppConstants.zangiAction)) {
                case ACTION_RESTORE_LAST_STATE:
                    break;
                case ACTION_SHOW_AVSCREEN:
                    break;
                case ACTION_SHOW_CONTSHARE_SCREEN:
                    // Contact sharing is skipped while a call screen exists. Otherwise Home opens
                    // on tab 2 with NavigationAction.SHOW_CONTACT, with the tab written to both
                    // the shared arguments and the intent extras, and the app is told the screen
                    // was shown.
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
                    // The jid stays "" when the notification parcelable is missing; it is used
                    // only by the video-call broadcast below.
                    MsgNotification msg = extras.getParcelable(AppConstants.unreadMsgAction);
                    String jid = "";
                    if (msg != null) {
                        jid = msg.getJid();
                    }

                    if (getIntent().getBooleanExtra(AppConstants.hideCallNotificationKey, false)) {
                        MainApp.getInstance().hideCallNotification();
                    }
                    // The branches are tried in order and the first match wins. An open,
                    // foreground ConversationActivity reloads its chat from this intent. During a
                    // video call the call screen is asked by broadcast to show the chat for jid. A
                    // live HomeActivity gets a ConversationFragment with these extras. Only when
                    // none apply is HomeActivity started with SHOW_CHAT on tab 0. For example,
                    // with a voice call screen open and no Home instance, the last branch runs.
                    if (ConversationActivity.sInstance != null && !MainApp.getInstance().isInBackground() && MainApp.getInstance().getCurrentActivity() instanceof ConversationActivity) {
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
                    // A missed call opens Home on tab 2 and then broadcasts the recent-screen
                    // badge intent; both steps are skipped while a call screen exists.
                    if (CallingFragmentActivity.sInstance == null) {

                        showHomeScreen(2);

                        ZangiApplication.getContext().sendBroadcast(new Intent("com.zalrebex.wisp.ScreenRecent.badge"));
                    } else {
                        Logger.d(TAG, "has calling activity");
                    }
                    break;
                case ACTION_NONE:
                    break;
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // The new intent is neither stored nor routed; only onCreate routes actions.
        super.onNewIntent(intent);
        Logger.d(TAG, "!!!!!onNewIntent");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Logger.d(TAG, "!!!!!onResume");
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // SDK_INT above 20 means API 21 or later, where finishAfterTransition is used; older
        // versions finish directly. Either way the activity closes right after every resume, so
        // each launch handles one intent.
        if (android.os.Build.VERSION.SDK_INT>20) {
            finishAfterTransition();
        } else {
            finish();
        }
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

    /**
     * Opens Home on the given tab, which is written to both the shared arguments and the intent.
     * It also forwards the current action code, for example 7 for a missed call, under
     * AppConstants.zangiAction. The caller has already checked that extras exist.
     */
    private void showHomeScreen(int position) {

        MainZangiActivity.getArguments().putInt("com.zalrebex.wisp.CURRENT_TAB_POSITION", position);

        Intent i = new Intent(AppConstants.currentTabAction);
        i.putExtra("com.zalrebex.wisp.CURRENT_TAB_POSITION", position);
        i.putExtra(AppConstants.zangiAction, getIntent().getExtras().getInt(AppConstants.zangiAction));

        MainApp.getInstance().getScreenService().showActivity(HomeActivity.class, i, null, false);
    }
}
