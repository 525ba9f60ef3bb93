package com.zalrebex.wisp.listeners;

/** Told of a chosen int value, such as the index picked in a list. */
public interface IntValueListener {
    void onValueChanged(int value);
}
