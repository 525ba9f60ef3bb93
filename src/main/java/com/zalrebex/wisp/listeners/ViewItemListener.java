package com.zalrebex.wisp.listeners;

import android.view.View;

/** Clicks and long clicks on the rows of a list, by position. */
public interface ViewItemListener {
    void onItemClick(View view, int position);

    void onItemLongClick(View view, int position);
}
