package com.zalrebex.wisp.service;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.zalrebex.wisp.screens.BaseFragmentActivitySingle;
import com.zalrebex.wisp.screens.CallingFragmentActivity;
import com.zalrebex.wisp.screens.ConversationActivity;
import com.zalrebex.wisp.screens.sms.ConversationFragment;
import com.zalrebex.zangi.App;
import com.zalrebex.zangi.core.util.Logger;

import java.util.LinkedList;

/**
 * Opens the app's screens: activities, and fragment screens inside their host activity
 * (ConversationFragment in ConversationActivity, any other in BaseFragmentActivitySingle), which
 * gets the fragment's class under EXTRA_SCREEN_CLASS and its arguments as the intent's extras.
 * Keeps the screens opened, newest first, by id (the screen class's canonical name).
 */
public class ScreenService {
    private static final String TAG = ScreenService.class.getCanonicalName();

    /**
     * The intent extra (a Class) naming the fragment screen a host activity shows.
     */
    public static final String EXTRA_SCREEN_CLASS = "com.zalrebex.wisp.FragmentName";
    /**
     * The request code of a screen started for a result.
     */
    public static final int REQUEST_SHOW_SCREEN = 4855;
    private static final int HISTORY_SIZE = 10;

    private final Context context;
    /**
     * The intents the screens were opened with, newest first.
     */
    private final LinkedList<Intent> history = new LinkedList<Intent>();

    public ScreenService(Context context) {
        this.context = context;
    }

    /**
     * Opens the screen whose id is given, as it was last opened; false when the id names no screen.
     */
    public boolean show(String id) {
        if (id == null) {
            return false;
        }
        synchronized (history) {
            for (Intent shown : history) {
                if (id.equals(screenId(shown))) {
                    start(new Intent(shown), null, false);
                    return true;
                }
            }
        }
        try {
            return show(Class.forName(id));
        } catch (ClassNotFoundException e) {
            Logger.w(TAG, "no screen " + id);
            return false;
        }
    }

    /**
     * Opens the screen: an activity, or a fragment screen in its host; false for any other class.
     */
    public boolean show(Class<?> screen) {
        if (Fragment.class.isAssignableFrom(screen)) {
            showFragment(screen, null);
            return true;
        }
        if (Activity.class.isAssignableFrom(screen)) {
            showActivity(screen, null, null, false);
            return true;
        }
        Logger.w(TAG, "not a screen: " + screen);
        return false;
    }

    /**
     * Opens the fragment screen in its host activity with the arguments given.
     */
    public void showFragment(Class<?> fragment, Bundle args) {
        Intent intent = new Intent();
        if (args != null) {
            intent.putExtras(args);
        }
        showActivity(fragment, intent, null, false);
    }

    /**
     * Opens the screen with the intent's action and extras: an activity, or a fragment screen in
     * the intent's activity or else its host. It is started from the given activity, else from the
     * current one, else as a new task; forResult starts it for a result (REQUEST_SHOW_SCREEN) when
     * it is started from an activity.
     */
    public void showActivity(Class<?> screen, Intent intent, Activity from, boolean forResult) {
        Intent target = intent == null ? new Intent() : new Intent(intent);
        if (Fragment.class.isAssignableFrom(screen)) {
            if (target.getComponent() == null) {
                target.setClass(context, screen == ConversationFragment.class ? ConversationActivity.class : BaseFragmentActivitySingle.class);
            }
            target.putExtra(EXTRA_SCREEN_CLASS, screen);
        } else {
            target.setClass(context, screen);
        }
        synchronized (history) {
            String id = screen.getCanonicalName();
            for (int i = history.size() - 1; i >= 0; i--) {
                if (id.equals(screenId(history.get(i)))) {
                    history.remove(i);
                }
            }
            history.addFirst(new Intent(target));
            if (history.size() > HISTORY_SIZE) {
                history.removeLast();
            }
        }
        start(target, from, forResult);
    }

    /**
     * Brings the call screen up.
     */
    public void showCallScreen() {
        showCallScreen(null);
    }

    /**
     * Opens the call screen with the call's arguments (the session id under
     * "com.zalrebex.wisp.AV_SESSION_ID").
     */
    public void showCallScreen(Bundle args) {
        Intent intent = new Intent(context, CallingFragmentActivity.class);
        if (args != null) {
            intent.putExtras(args);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        start(intent, null, false);
    }

    /**
     * The id of the screen opened position screens ago (0 the last one), or null.
     */
    public String getScreenIdAt(int position) {
        synchronized (history) {
            return position >= 0 && position < history.size() ? screenId(history.get(position)) : null;
        }
    }

    private static String screenId(Intent intent) {
        Object fragment = intent.getSerializableExtra(EXTRA_SCREEN_CLASS);
        if (fragment instanceof Class) {
            return ((Class<?>) fragment).getCanonicalName();
        }
        return intent.getComponent() == null ? null : intent.getComponent().getClassName();
    }

    private void start(Intent intent, Activity from, boolean forResult) {
        Activity starter = from != null ? from : App.getInstance().getCurrentActivity();
        Logger.d(TAG, "show " + screenId(intent));
        if (starter == null || starter.isFinishing()) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } else if (forResult) {
            starter.startActivityForResult(intent, REQUEST_SHOW_SCREEN);
        } else {
            starter.startActivity(intent);
        }
    }
}
