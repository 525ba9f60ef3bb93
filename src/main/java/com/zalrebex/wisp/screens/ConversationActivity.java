package com.zalrebex.wisp.screens;

import com.zalrebex.wisp.AbstractZangiActivity;

/**
 * The activity that hosts a chat (ConversationFragment) and the screens opened from it.
 */
public class ConversationActivity extends AbstractZangiActivity {

    public static ConversationActivity sInstance;

    public interface ConversationScreen {
        boolean closeActionsIfShown();
    }
}
