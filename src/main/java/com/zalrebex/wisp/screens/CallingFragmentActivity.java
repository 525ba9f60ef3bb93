package com.zalrebex.wisp.screens;

import android.content.Intent;
import android.os.Bundle;

import com.zalrebex.wisp.AbstractZangiActivity;
import com.zalrebex.wisp.screens.phone.OutgoingCallScreen;
import com.zalrebex.zangi.core.signal.SignalManager;

/**
 * The activity that hosts the call screens: it shows the call named by its AV_SESSION_ID extra. Started from the
 * incoming call notification's Answer or Decline action (ANSWER_KEY true or false), it takes or turns down that call.
 */
public class CallingFragmentActivity extends AbstractZangiActivity {

    public static CallingFragmentActivity sInstance;

    /**
     * Set while the call screen shows its chat buttons; the chat screens hide their call actions then.
     */
    public static boolean chatScreenButtonsState;

    public static final String ANSWER_KEY = "com.zalrebex.wisp.CALL_ANSWER";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sInstance = this;
        if (savedInstanceState == null) {
            OutgoingCallScreen screen = new OutgoingCallScreen();
            screen.setArguments(getIntent().getExtras() == null ? new Bundle() : getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, screen).commit();
        }
        answerOrDecline(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        answerOrDecline(intent);
    }

    private void answerOrDecline(Intent intent) {
        SignalManager call = SignalManager.getSession(intent.getStringExtra(BaseCallScreen.SESSION_ID_KEY));
        if (call == null || call.isOutgoing() || !intent.hasExtra(ANSWER_KEY)) {
            return;
        }
        boolean answer = intent.getBooleanExtra(ANSWER_KEY, false);
        // taken once: a re-created screen does not answer again
        intent.removeExtra(ANSWER_KEY);
        if (answer) {
            call.answer();
        } else {
            call.hangUp();
        }
    }

    @Override
    protected void onDestroy() {
        if (sInstance == this) {
            sInstance = null;
        }
        super.onDestroy();
    }
}
