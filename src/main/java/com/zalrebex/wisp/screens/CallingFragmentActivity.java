package com.zalrebex.wisp.screens;

import android.os.Bundle;

import com.zalrebex.wisp.AbstractZangiActivity;
import com.zalrebex.wisp.screens.phone.OutgoingCallScreen;

/**
 * The activity that hosts the call screens: it shows the call named by its AV_SESSION_ID extra.
 */
public class CallingFragmentActivity extends AbstractZangiActivity {

    public static CallingFragmentActivity sInstance;

    /**
     * Set while the call screen shows its chat buttons; the chat screens hide their call actions then.
     */
    public static boolean chatScreenButtonsState;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sInstance = this;
        if (savedInstanceState == null) {
            OutgoingCallScreen screen = new OutgoingCallScreen();
            screen.setArguments(getIntent().getExtras() == null ? new Bundle() : getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, screen).commit();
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
