package com.zalrebex.wisp.listeners;

/** Handed the result of a pick or an operation, such as the contact chosen in a list. */
public interface ResultCallback {
    void onResult(Object result);
}
