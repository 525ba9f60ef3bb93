package com.zalrebex.wisp.screens.sms;

import android.os.Bundle;

import com.zalrebex.wisp.AbstractZangiActivity;
import com.zalrebex.zangi.core.util.Logger;

/**
 * The base of the screens opened over a chat (the sticker screens): the one open is kept in
 * sInstance so the chat can close it when it changes to another conversation.
 */
public class ChatSubActivity extends AbstractZangiActivity {
    private static final String TAG = ChatSubActivity.class.getSimpleName();

    public static ChatSubActivity sInstance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sInstance = this;
    }

    /**
     * When one sub-screen closes, the one under it is the open one again.
     */
    @Override
    protected void onResume() {
        super.onResume();
        sInstance = this;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (sInstance == this) {
            sInstance = null;
            Logger.d(TAG, "closed " + getLocalClassName());
        }
    }
}
