/*
 * Takes one copy of every conversation from the app's storage service when the adapter is built.
 * Each row then shows a name from getName and an avatar that the fragment's ImageLoader loads from
 * a file path. Groups and one-to-one chats use the same test to pick a branch, so a row's name and
 * avatar always come from the same kind of data.
 */
package com.zalrebex.wisp.adapter;

import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalrebex.wisp.R;
import com.zalrebex.wisp.screens.sms.ForwardHistoryFragment;
import com.zalrebex.zangi.App;
import com.zalrebex.zangi.core.messaging.service.DataManager;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.util.Logger;
import com.zalrebex.zangi.core.util.PhoneNumbers;

import java.util.ArrayList;
import java.util.List;

/**
 * The rows of the forward history list: the stored chats, newest first, each with its avatar (loaded
 * through the fragment's ImageLoader) and its name.
 */
public class ForwardHistoryAdapter extends BaseAdapter {
    private static final String TAG = ForwardHistoryAdapter.class.getSimpleName();

    private final ForwardHistoryFragment fragment;
    private final LayoutInflater inflater;
    /**
     * Filled only in the constructor, so the rows do not follow later storage changes while this
     * adapter lives.
     */
    private final List<Conversation> conversations = new ArrayList<>();

    public ForwardHistoryAdapter(ForwardHistoryFragment fragment, FragmentActivity activity) {
        this.fragment = fragment;
        this.inflater = LayoutInflater.from(activity);
        List<Conversation> stored = App.getInstance().getStorageService().getAllConversations();
        // A null result from storage leaves the list empty, and getCount then returns 0.
        if (stored != null) {
            conversations.addAll(stored);
        }
        Logger.d(TAG, conversations.size() + " chats");
    }

    @Override
    public int getCount() {
        return conversations.size();
    }

    @Override
    public Conversation getItem(int position) {
        return conversations.get(position);
    }

    @Override
    public long getItemId(int position) {
        Long id = conversations.get(position).getId();
        // A conversation with a null id falls back to its position. For example, the third row
        // with no stored id reports 2.
        return id == null ? position : id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            row = inflater.inflate(R.layout.forward_history_row, parent, false);
        }
        Conversation conversation = getItem(position);
        ImageView avatar = (ImageView) row.findViewById(R.id.forward_history_avatar);
        TextView name = (TextView) row.findViewById(R.id.forward_history_name);
        name.setText(getName(conversation));
        // A group without group info fails this test and takes the one-to-one branch below,
        // loading from the profile picture folder.
        if (conversation.isGroup() && conversation.getGroupInfo() != null) {
            // The path is the group chat folder plus the room uid plus "/avatar.png". The resource
            // id is the placeholder image for groups.
            fragment.getImageLoader().loadImage(DataManager.groupChatDir + conversation.getGroupInfo().getRoomUid() + "/avatar.png",
                    avatar, R.drawable.group_chat_default_avatar_info);
        } else {
            // The jid has its messaging domain stripped, so the profile folder is named by the
            // bare number.
            fragment.getImageLoader().loadImage(DataManager.profilePictureDir + PhoneNumbers.stripMsgDomain(conversation.getJid()) + "/avatar.png",
                    avatar, R.drawable.chat_default_avatar);
        }
        return row;
    }

    /**
     * A group's title; for a one-to-one chat its display name, the contact's name, or the number.
     */
    private String getName(Conversation conversation) {
        if (conversation.isGroup() && conversation.getGroupInfo() != null) {
            return conversation.getGroupInfo().getTitle();
        }
        // An empty display name is skipped just like a null one.
        if (conversation.getDisplayName() != null && !conversation.getDisplayName().isEmpty()) {
            return conversation.getDisplayName();
        }
        // A stored number is used first, and the stripped jid only when that number is null.
        String number = conversation.getNumber() != null ? conversation.getNumber() : PhoneNumbers.stripMsgDomain(conversation.getJid());
        // This contact lookup runs each time a row is bound, not once per conversation.
        ZangiContact contact = App.getInstance().getStorageService().getContact(number);
        if (contact != null && contact.getName() != null) {
            return contact.getName();
        }
        return number;
    }
}
