package com.zalrebex.wisp.chat;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalrebex.wisp.adapter.ConversationAdapter;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.util.Logger;

/**
 * The scrolling list of a chat's messages, inside the chat screen; it opens at a chosen message or at
 * the last one.
 */
public class MessageListFragment extends Fragment {
    private static final String TAG = MessageListFragment.class.getCanonicalName();

    private RecyclerView listView;
    private LinearLayoutManager layoutManager;
    private ConversationAdapter adapter;
    private long scrollTarget = -1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        listView = new RecyclerView(inflater.getContext());
        listView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        layoutManager = new LinearLayoutManager(inflater.getContext());
        layoutManager.setStackFromEnd(true);
        listView.setLayoutManager(layoutManager);
        if (adapter != null) {
            listView.setAdapter(adapter);
            scrollToMessage(scrollTarget);
        }
        return listView;
    }

    public RecyclerView getListView() {
        return listView;
    }

    /**
     * The message (by its row id) the list opens at; -1 opens it at the last message.
     */
    public void setScrollTarget(long messageId) {
        scrollTarget = messageId;
    }

    public void setAdapter(ConversationAdapter adapter) {
        this.adapter = adapter;
        if (listView != null) {
            listView.setAdapter(adapter);
        }
    }

    /**
     * Scrolls to the message with this row id, or to the last message when it is not in the list.
     */
    public void scrollToMessage(long messageId) {
        if (adapter == null || listView == null || adapter.getItemCount() == 0) {
            return;
        }
        int position = adapter.getItemCount() - 1;
        for (int i = 0; i < adapter.getItemCount(); i++) {
            Object item = adapter.getItem(i);
            if (messageId >= 0 && item instanceof ZangiMessage && ((ZangiMessage) item).getId() == messageId) {
                position = i;
                break;
            }
        }
        Logger.d(TAG, "scroll to " + position);
        scrollToPosition(position);
    }

    public void scrollToPosition(int position) {
        if (listView != null) {
            listView.scrollToPosition(position);
        }
    }

    /**
     * Whether the last row is on screen, so a new message can be scrolled to without losing the reader's place.
     */
    public boolean isAtEnd() {
        if (layoutManager == null || adapter == null) {
            return true;
        }
        int last = layoutManager.findLastVisibleItemPosition();
        return last == RecyclerView.NO_POSITION || last >= adapter.getItemCount() - 1;
    }
}
