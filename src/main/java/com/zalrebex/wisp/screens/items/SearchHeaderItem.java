package com.zalrebex.wisp.screens.items;

import android.view.View;

/**
 * The chat list's search header row: its two buttons show the search's chats with the service's
 * users only, or with every contact.
 */
public class SearchHeaderItem {
    private final View.OnClickListener usersListener;
    private final View.OnClickListener allListener;

    public SearchHeaderItem(View.OnClickListener usersListener, View.OnClickListener allListener) {
        this.usersListener = usersListener;
        this.allListener = allListener;
    }
}
