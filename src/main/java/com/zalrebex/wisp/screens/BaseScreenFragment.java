package com.zalrebex.wisp.screens;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.Toast;

import com.zalrebex.wisp.MainApp;
import com.zalrebex.wisp.MainZangiActivity;
import com.zalrebex.wisp.service.ScreenService;
import com.zalrebex.zangi.core.service.CallStatusService;
import com.zalrebex.zangi.core.service.ConfigurationService;
import com.zalrebex.zangi.core.service.ContactMessageDao;
import com.zalrebex.zangi.core.service.ContactService;
import com.zalrebex.zangi.core.service.MessageService;
import com.zalrebex.zangi.core.service.ProfileCallback;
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
    private boolean backButtonShown;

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
        if (backButtonShown && getActivity() instanceof AppCompatActivity) {
            ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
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

    protected static ProfileCallback getProfileService() {
        return getEngine().getProfileService();
    }

    /**
     * The bundle shared by the screens: a screen puts what the next screen is to show, the next
     * one reads it, also from another activity (the main activity's arguments).
     */
    public static Bundle getScreenBundle() {
        return MainZangiActivity.getArguments();
    }

    /**
     * Shows the back arrow in the host's action bar while this screen is shown.
     */
    protected void showBackBtn(String tag) {
        backButtonShown = true;
    }

    protected void showInfoMessage(int messageRes) {
        if (getActivity() != null) {
            Toast.makeText(getActivity(), messageRes, Toast.LENGTH_SHORT).show();
        }
    }

    protected void showKeyboard(EditText input) {
        input.requestFocus();
        InputMethodManager imm = (InputMethodManager) input.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
    }

    protected void hideKeyboard(EditText input) {
        InputMethodManager imm = (InputMethodManager) input.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
    }

    /**
     * The avatar as shown on the screens: cut to a circle.
     */
    protected Bitmap prepareAvatarBitmap(Bitmap bitmap) {
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        new Canvas(output).drawCircle(size / 2f, size / 2f, size / 2f, paint);
        return output;
    }

    private static boolean enabled = true;

    /**
     * Whether the screens take their buttons; cleared while a call is being placed.
     */
    public static void setEnabled(boolean isEnabled) {
        enabled = isEnabled;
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
