/*
 * Stand-in for the native messaging engine's event callback (the engine is a JNI library that cannot be had here):
 * ZangiWrapper calls it on its own thread with each event the replacement server relays to the signed-in user.
 */
package com.zalrebex.zangi.core.wrapper;

import com.zalrebex.zangi.core.MessageEvent;

public interface MessageEventListener {
    void onMessageEvent(MessageEvent event);
}
