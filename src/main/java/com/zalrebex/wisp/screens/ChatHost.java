package com.zalrebex.wisp.screens;

import com.zalrebex.wisp.screens.sms.ConversationFragment;

/**
 * An activity that shows a chat: the panels inside the chat (emoticons, stickers) reach the chat
 * screen through it.
 */
public interface ChatHost {

    ConversationFragment getChatFragment();
}
