package com.zalrebex.wisp.screens;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.Toast;

import com.zalrebex.wisp.MainApp;
import com.zalrebex.wisp.service.ScreenService;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.service.CallStatusService;
import com.zalrebex.zangi.core.service.ConfigurationService;
import com.zalrebex.zangi.core.service.ContactMessageDao;
import com.zalrebex.zangi.core.service.ContactService;
import com.zalrebex.zangi.core.service.MessageService;
import com.zalrebex.zangi.core.service.RecentService;
import com.zalrebex.zangi.core.service.UnreadCountService;

/**
 * The base of every screen fragment: its type and tag, and the engine's services as the screens reach them.
 */
public abstract class BaseScreenFragment extends Fragment {

    public enum ScreenType {
        HOME_T1, AV_T, TAB_SMS_T, TAB_CONTACTS, TAB_INFO_T, CONVERSATION_T, BALANCE_FRAGMENT, FILE_TANS_FRAGMENT,
        IMAGE_SEND_FRAGMENT, SMILE_GRID, THUMBNAIL_GALLERRY_FRAGMENT, VIDEO_THUMBNAIL_GALLERRY_FRAGMENT, OUTGOING_CALL
    }

    private static ScreenType currentScreenType;

    private ScreenType screenType;
    private String screenTag;

    public static ScreenType getCurrentScreenType() {
        return currentScreenType;
    }

    public void setScreenType(ScreenType type) {
        screenType = type;
    }

    public ScreenType getScreenType() {
        return screenType;
    }

    public void setScreenTag(String tag) {
        screenTag = tag;
    }

    public String getScreenTag() {
        return screenTag;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (screenType != null) {
            currentScreenType = screenType;
        }
    }

    protected static MainApp getEngine() {
        return (MainApp) MainApp.getInstance();
    }

    public static ScreenService getScreenService() {
        return getEngine().getScreenService();
    }

    protected static ConfigurationService getConfigurationService() {
        return getEngine().getConfigurationService();
    }

    public static ContactMessageDao getStorageService() {
        return getEngine().getStorageService();
    }

    protected static CallStatusService getSignallingService() {
        return getEngine().getSignallingService();
    }

    protected static ContactService getContactService() {
        return getEngine().getContactService();
    }

    protected static RecentService getRecentService() {
        return getEngine().getRecentService();
    }

    protected static MessageService getMessagingService() {
        return getEngine().getMessagingService();
    }

    protected static UnreadCountService getSoundService() {
        return getEngine().getSoundService();
    }

    /** The values one screen leaves for the next (the gallery's state and the entries it shows). */
    private static final Bundle screenBundle = new Bundle();

    /**
     * The bundle shared by the screens: a screen puts what the next screen is to show, the next
     * one reads it, also from another activity.
     */
    public static Bundle getScreenBundle() {
        return screenBundle;
    }

    /** A short toast with the string, on the application context so it outlives the screen. */
    public void showToast(int messageRes) {
        Toast.makeText(ZangiApplication.getContext(), messageRes, Toast.LENGTH_SHORT).show();
    }

    /**
     * Lets go of a view tree the screen built: image drawables and listeners are cleared and the
     * children removed, so the bitmaps they held can be collected. Lists (AdapterViews) are left to
     * their adapters.
     */
    public void releaseViews(ViewGroup group) {
        if (group == null) {
            return;
        }
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof AdapterView) {
                continue;
            }
            if (child instanceof ViewGroup) {
                releaseViews((ViewGroup) child);
            } else if (child instanceof ImageView) {
                ((ImageView) child).setImageDrawable(null);
            }
            child.setOnClickListener(null);
        }
        group.removeAllViews();
    }
}
