package com.zalrebex.wisp.screens;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalrebex.wisp.R;
import com.zalrebex.wisp.RatesInfoActivity;
import com.zalrebex.wisp.utils.AlertDialogs;
import com.zalrebex.zangi.core.events.UiEventType;
import com.zalrebex.zangi.core.events.ZangiUIEventArgs;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.signal.SignalManager;
import com.zalrebex.zangi.core.util.Logger;

/**
 * The base of the call screens: the call they show (named by the AV_SESSION_ID argument), the call events
 * they follow (only their own call's) and the actions they share. Once connected the info line counts the call's
 * time; when the call ends the screen closes.
 */
public abstract class BaseCallScreen extends BaseScreenFragment {
    private static final String TAG = BaseCallScreen.class.getCanonicalName();
    public static final String SESSION_ID_KEY = "com.zalrebex.wisp.AV_SESSION_ID";
    private static final int MIN_TEXT_SIZE_SP = 12;
    private static final long FINISH_DELAY_MS = 2000;

    private static final long TIMER_TICK_MS = 1000;

    private boolean callScreenActive = true;
    private boolean finishing;
    private long connectedAt;
    private final Handler timerHandler = new Handler(Looper.getMainLooper());

    private final Runnable timerTick = new Runnable() {
        @Override
        public void run() {
            TextView info = getView() == null ? null : (TextView) getView().findViewById(R.id.view_call_trying_textView_info);
            if (info != null) {
                info.setText(DateUtils.formatElapsedTime((System.currentTimeMillis() - connectedAt) / 1000));
            }
            timerHandler.postDelayed(this, TIMER_TICK_MS);
        }
    };

    private final BroadcastReceiver uiEventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ZangiUIEventArgs args = intent.getParcelableExtra(ZangiUIEventArgs.EXTRA_UI_EVENT_ARGS);
            // the sticky event of an earlier call is not this screen's
            if (args == null || !isAdded() || getArguments() == null
                    || !String.valueOf(args.getSessionId()).equals(getArguments().getString(SESSION_ID_KEY))) {
                return;
            }
            if (callScreenActive) {
                processUIEvent(args);
            }
            if (args.getEventType() == UiEventType.CONNECTED && connectedAt == 0) {
                connectedAt = System.currentTimeMillis();
                timerTick.run();
            } else if (args.getEventType() == UiEventType.TERMINATED) {
                timerHandler.removeCallbacks(timerTick);
                finishCall(false);
            }
        }
    };

    @Override
    public void onStart() {
        super.onStart();
        getActivity().registerReceiver(uiEventReceiver, new IntentFilter("com.zalrebex.wisp.ACTION_UI_EVENT"));
        if (connectedAt != 0) {
            timerTick.run();
        }
    }

    @Override
    public void onStop() {
        getActivity().unregisterReceiver(uiEventReceiver);
        timerHandler.removeCallbacks(timerTick);
        super.onStop();
    }

    /**
     * The call this screen shows, or null once it is over.
     */
    protected SignalManager getSignalManager() {
        return getArguments() == null ? null : SignalManager.getSession(getArguments().getString(SESSION_ID_KEY));
    }

    public void processUIEvent(ZangiUIEventArgs args) {
    }

    /**
     * An inactive screen (one that handed the call to a dialog or another screen) ignores further events.
     */
    public void setCallScreenActive(boolean active) {
        callScreenActive = active;
    }

    /**
     * Ends the call this side; false when there is no call to end.
     */
    protected boolean hangUp() {
        SignalManager session = getSignalManager();
        if (session == null) {
            return false;
        }
        session.hangUp();
        finishCall(false);
        return true;
    }

    /**
     * Closes the screen, after a moment so the last call state stays readable.
     */
    protected void finishCall(boolean busy) {
        Logger.d(TAG, "finishCall busy=" + busy);
        if (finishing) {
            return;
        }
        finishing = true;
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                closeScreen();
            }
        }, FINISH_DELAY_MS);
    }

    /**
     * How to add credit: the rates screen.
     */
    protected void showLearnHow() {
        startActivity(new Intent(getContext(), RatesInfoActivity.class));
    }

    protected void showNoCredit() {
        if (getActivity() == null) {
            return;
        }
        AlertDialogs.createBuilder(getActivity()).setMessage(R.string.not_enough_credit)
                .setPositiveButton(R.string.cancel, null).show();
        finishCall(false);
    }

    protected String getCountryCode() {
        return getConfigurationService().getString("IDENTITY_ZIP_CODE.com.beint.zangi.core.c.b", "");
    }

    /**
     * Shows the contact's name, or the number when no contact owns it; true when a contact was found.
     */
    protected boolean bindContactInfo(ZangiContact contact, ImageView avatar, ImageView background, View backgroundLayer, TextView nameView, String number, int defaultAvatarRes) {
        avatar.setImageResource(defaultAvatarRes);
        if (contact == null || contact.getName() == null) {
            nameView.setText(number);
            return false;
        }
        nameView.setText(contact.getName());
        return true;
    }

    /**
     * Shrinks the text until it fits the view's width on one line.
     */
    protected void fitTextSize(TextView view, float textSize) {
        float min = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, MIN_TEXT_SIZE_SP, getResources().getDisplayMetrics());
        int width = view.getWidth() - view.getPaddingLeft() - view.getPaddingRight();
        float size = textSize;
        while (width > 0 && size > min && view.getPaint().measureText(view.getText().toString()) > width) {
            size--;
            view.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        }
    }
}
