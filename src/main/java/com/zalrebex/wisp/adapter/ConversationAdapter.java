/*
 * Backs a RecyclerView in one of two modes fixed by the constructor. One is a chat list whose
 * items may be Conversation, ZangiContact or ZangiMessage rows and whose taps go to a
 * ViewItemListener. The other is one chat's message list, whose items must all be ZangiMessage. In
 * that mode it also plays voice messages through a single MediaPlayer, keeps transfer text per
 * message id, remembers the long-pressed message for the context menu, and scrolls the
 * MessageListFragment or shows the new-message bar as messages arrive.
 */
package com.zalrebex.wisp.adapter;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.media.MediaPlayer;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalrebex.wisp.MainApp;
import com.zalrebex.wisp.R;
import com.zalrebex.wisp.chat.MessageListFragment;
import com.zalrebex.wisp.listeners.ViewItemListener;
import com.zalrebex.wisp.utils.SmileProvider;
import com.zalrebex.zangi.core.messaging.service.MessagingService;
import com.zalrebex.zangi.core.messaging.service.ProfileManager;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.util.Logger;
import com.zalrebex.zangi.core.util.PhoneNumbers;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The rows of a chat list (its chats, and the contacts and messages a search finds) or, built for a
 * chat's message list, the messages of one chat.
 */
public class ConversationAdapter extends RecyclerView.Adapter<ConversationAdapter.RowHolder> {
    private static final String TAG = ConversationAdapter.class.getCanonicalName();

    /**
     * There are only two row kinds, chosen by the mode rather than by the item, so one list never
     * mixes layouts.
     */
    private static final int ROW_CHAT = 0;
    private static final int ROW_MESSAGE = 1;

    private final Activity activity;
    private final boolean messageList;
    private final List<Object> items = new ArrayList<>();
    private ViewItemListener itemListener;
    private MessageListFragment listFragment;
    private LinearLayout newMessageInfo;
    private String query = "";
    private String myFullName;
    private String displayName;
    private Conversation chat;
    private boolean blocked;
    /**
     * Holds transfer text by message id. Entries stay after their row leaves and show whenever
     * that message is bound again.
     */
    private final Map<String, String> transferStates = new HashMap<>();
    /**
     * At most one voice message plays at a time. playingMsgId names it, and both fields are null
     * while nothing plays.
     */
    private MediaPlayer player;
    private String playingMsgId;
    /**
     * Set by a bubble's long press just before the context menu opens.
     */
    private ZangiMessage contextMessage;
    private final SmileProvider smiles = new SmileProvider();

    /**
     * The chat list: clicks and long clicks on a row go to the listener.
     */
    public ConversationAdapter(Activity activity, ViewItemListener itemListener) {
        this.activity = activity;
        this.itemListener = itemListener;
        this.messageList = false;
    }

    /**
     * The message list of a chat, shown in the list fragment; the new-message bar shows when a message
     * comes while the list is not at its end.
     */
    public ConversationAdapter(Activity activity, Activity host, MessageListFragment listFragment, LinearLayout newMessageInfo, View header) {
        this.activity = activity;
        this.listFragment = listFragment;
        this.newMessageInfo = newMessageInfo;
        this.messageList = true;
        if (newMessageInfo != null) {
            newMessageInfo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap on the bar hides it and jumps to the newest message.
                    v.setVisibility(View.GONE);
                    scrollToEnd();
                }
            });
        }
    }

    public void setItems(List items, String query) {
        this.query = query;
        setItems(items);
    }

    public void setItems(List items) {
        this.items.clear();
        if (items != null) {
            // The rows are copied into this adapter's own list, so later changes to the caller's
            // list show only after another setItems.
            this.items.addAll(items);
        }
        notifyDataSetChanged();
    }

    public Object getItem(int position) {
        return position >= 0 && position < items.size() ? items.get(position) : null;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * The contacts' names changed: the rows are drawn again with them.
     */
    public void refreshContacts() {
        notifyDataSetChanged();
    }

    /**
     * Puts the chat first in the list, in place of the row it had.
     */
    public void updateConversation(Conversation conversation) {
        if (conversation == null) {
            return;
        }
        // The old row with the same jid is removed first, so the chat never shows twice. A chat
        // that is not listed, or has a null jid, is simply added on top. A full refresh follows
        // because every row in between moved.
        for (int i = 0; i < items.size(); i++) {
            Object item = items.get(i);
            if (item instanceof Conversation && ((Conversation) item).getJid() != null
                    && ((Conversation) item).getJid().equals(conversation.getJid())) {
                items.remove(i);
                break;
            }
        }
        items.add(0, conversation);
        notifyDataSetChanged();
    }

    public void setMyFullName(String myFullName) {
        this.myFullName = myFullName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setZangiChat(Conversation chat) {
        this.chat = chat;
    }

    public void setIsBlocked(boolean blocked) {
        this.blocked = blocked;
        notifyDataSetChanged();
    }

    /**
     * A recording started or ended, or the voice messages changed: a voice message playing stops, and the
     * rows are drawn again.
     */
    public void updatePlayItems() {
        stopPlaying();
        notifyDataSetChanged();
    }

    /**
     * Plays the voice message, or stops it when it is the one playing.
     */
    private void togglePlay(ZangiMessage message) {
        // This is read before stopPlaying clears playingMsgId. Tapping the playing message
        // therefore only stops it, while tapping another message stops the current one and starts
        // the new one.
        boolean wasPlaying = message.getMsgId() != null && message.getMsgId().equals(playingMsgId);
        stopPlaying();
        if (!wasPlaying && message.getFilePath() != null) {
            try {
                player = new MediaPlayer();
                player.setDataSource(message.getFilePath());
                // When playback ends, the player is released and the rows are redrawn so the row's
                // mark returns to its idle sign.
                player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        stopPlaying();
                        notifyDataSetChanged();
                    }
                });
                player.prepare();
                player.start();
                playingMsgId = message.getMsgId();
            } catch (Exception e) {
                Logger.e(TAG, "cannot play " + message.getFilePath() + ": " + e.getMessage());
                // Any failure, from a bad path to prepare, releases the half-built player and
                // leaves nothing marked as playing.
                stopPlaying();
            }
        }
        // The rows are redrawn in every case so the marks of all voice rows match the new playing
        // state.
        notifyDataSetChanged();
    }

    /**
     * The message last long-pressed: the one the chat's context menu is for.
     */
    public ZangiMessage getContextMessage() {
        return contextMessage;
    }

    private void stopPlaying() {
        // Nothing is released when no player exists, and the id is cleared either way.
        if (player != null) {
            player.release();
            player = null;
        }
        playingMsgId = null;
    }

    /**
     * Shows the message in place of the one with its id.
     */
    public void updateItem(ZangiMessage message) {
        // Only a message already listed is replaced. An unknown id is logged and ignored, unlike
        // in addItem.
        int index = indexOf(message.getMsgId());
        if (index >= 0) {
            items.set(index, message);
            notifyItemChanged(index);
        } else {
            Logger.d(TAG, "message not in the list: " + message.getMsgId());
        }
    }

    /**
     * Adds the message at the end, or shows it in place of the one with its id.
     */
    public void addItem(ZangiMessage message) {
        int index = indexOf(message.getMsgId());
        if (index >= 0) {
            items.set(index, message);
            notifyItemChanged(index);
            return;
        }
        // Whether the list was at its end is read before the row is added. With no fragment the
        // list counts as at its end.
        boolean atEnd = listFragment == null || listFragment.isAtEnd();
        items.add(message);
        notifyItemInserted(items.size() - 1);
        // Outgoing messages always scroll into view. An incoming one scrolls only when the list
        // was already at its end; otherwise the new-message bar shows and the position is kept.
        if (atEnd || !message.isIncoming()) {
            scrollToEnd();
        } else if (newMessageInfo != null) {
            newMessageInfo.setVisibility(View.VISIBLE);
        }
    }

    public void updateVideoCompressionItem(String msgId, MessagingService.MediaFileState state, int progress) {
        updateTransfer(msgId, state, progress);
    }

    public void updateVideoDownloadItem(String msgId, MessagingService.MediaFileState state, int progress) {
        updateTransfer(msgId, state, progress);
    }

    private void updateTransfer(String msgId, MessagingService.MediaFileState state, int progress) {
        if (msgId == null) {
            return;
        }
        // The text is the state's constant name, lower-cased with underscores turned into spaces,
        // plus the percentage while progress is between 0 and 99. A state named SOME_STATE at 40
        // gives "some state 40%", and at 100 or -1 just "some state".
        String text = state == null ? "" : state.toString().toLowerCase().replace('_', ' ');
        if (progress >= 0 && progress < 100) {
            text = text + " " + progress + "%";
        }
        // The text is stored even when the row is not listed, so it appears once the message is
        // bound.
        transferStates.put(msgId, text);
        int index = indexOf(msgId);
        if (index >= 0) {
            notifyItemChanged(index);
        }
    }

    private int indexOf(String msgId) {
        if (msgId == null) {
            return -1;
        }
        for (int i = 0; i < items.size(); i++) {
            Object item = items.get(i);
            if (item instanceof ZangiMessage && msgId.equals(((ZangiMessage) item).getMsgId())) {
                return i;
            }
        }
        return -1;
    }

    private void scrollToEnd() {
        // Scrolling needs the fragment and at least one row; otherwise nothing happens.
        if (listFragment != null && items.size() > 0) {
            listFragment.scrollToPosition(items.size() - 1);
        }
    }

    @Override
    public int getItemViewType(int position) {
        return messageList ? ROW_MESSAGE : ROW_CHAT;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // A message row inflates message_list_item and a chat row inflates conversation_list_item.
        // RowHolder tells them apart by the bubble view.
        int layout = viewType == ROW_MESSAGE ? R.layout.message_list_item : R.layout.conversation_list_item;
        return new RowHolder(LayoutInflater.from(parent.getContext()).inflate(layout, parent, false));
    }

    @Override
    public void onBindViewHolder(final RowHolder holder, int position) {
        Object item = items.get(position);
        if (messageList) {
            final ZangiMessage message = (ZangiMessage) item;
            bindMessage(holder, message);
            // Listeners are set on every bind, and cleared for plain messages, so a recycled
            // holder never keeps the action of the message it showed before.
            if (message.getMsgType() == ZangiMessage.MessageType.VOICE) {
                holder.bubble.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        togglePlay(message);
                    }
                });
            } else if (message.isFileMessage()) {
                holder.bubble.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openFile(message);
                    }
                });
            } else {
                holder.bubble.setOnClickListener(null);
            }
            holder.bubble.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // The message is stored before the menu opens, so the menu's handler can fetch
                    // it through getContextMessage.
                    contextMessage = message;
                    return v.showContextMenu();
                }
            });
        } else {
            bindChatRow(holder, item);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (itemListener != null) {
                        // The position is read at tap time because rows may have moved since
                        // binding, for example when updateConversation moves a chat to the top.
                        itemListener.onItemClick(v, holder.getAdapterPosition());
                    }
                }
            });
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (itemListener != null) {
                        itemListener.onItemLongClick(v, holder.getAdapterPosition());
                    }
                    // The long tap is always consumed, even without a listener, so no ordinary tap
                    // follows.
                    return true;
                }
            });
        }
    }

    /**
     * A photo, video or file, once it is here (its download done), opens in the device's app for its type.
     */
    private void openFile(ZangiMessage message) {
        // The stored copy's path is preferred over the listed message's path, which is used only
        // when storage has no message with this id.
        ZangiMessage stored = MainApp.getInstance().getStorageService().getMessageByMsgId(message.getMsgId());
        String path = stored != null ? stored.getFilePath() : message.getFilePath();
        // Until the path names an existing file, the tap only logs and does nothing.
        if (path == null || !new File(path).isFile()) {
            Logger.d(TAG, "no file yet for " + message.getMsgId());
            return;
        }
        File file = new File(path);
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(file.getName()));
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", file), type != null ? type : "*/*");
        // Without this grant the receiving app could not read the content URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Logger.e(TAG, "no app opens " + path);
        }
    }

    private void bindChatRow(RowHolder holder, Object item) {
        String title = "";
        String subtitle = "";
        String time = "";
        int unread = 0;
        if (item instanceof Conversation) {
            Conversation conversation = (Conversation) item;
            // The title is taken in this order: a group's title, then the display name passed
            // through ProfileManager.getNameOrDefault with the alias's profile, then the number,
            // then the jid without its domain. With none of these the title stays empty.
            if (conversation.isGroup() && conversation.getGroupInfo().getTitle() != null) {
                title = conversation.getGroupInfo().getTitle();
            } else if (conversation.getDisplayName() != null) {
                title = ProfileManager.getNameOrDefault(MainApp.getInstance().getProfileService().getProfile(conversation.getAlias()), conversation.getDisplayName());
            } else if (conversation.getNumber() != null) {
                title = conversation.getNumber();
            } else if (conversation.getJid() != null) {
                title = PhoneNumbers.stripMsgDomain(conversation.getJid());
            }
            if (conversation.getLastMessage() != null) {
                subtitle = messageText(conversation.getLastMessage());
                if (conversation.getLastMessage().getTime() != null) {
                    time = DateFormat.getTimeFormat(activity).format(new Date(conversation.getLastMessage().getTime()));
                }
            }
            unread = conversation.getUnreadCount();
        } else if (item instanceof ZangiContact) {
            // Contact and message search hits have no time or unread count, so their badge stays
            // hidden.
            ZangiContact contact = (ZangiContact) item;
            title = contact.getName() != null ? contact.getName() : "";
            subtitle = contact.getDisplayNumber() != null ? contact.getDisplayNumber() : "";
        } else if (item instanceof ZangiMessage) {
            ZangiMessage message = (ZangiMessage) item;
            title = message.getChat() != null ? PhoneNumbers.stripMsgDomain(message.getChat()) : "";
            subtitle = messageText(message);
        }
        holder.title.setText(title);
        holder.subtitle.setText(subtitle);
        holder.time.setText(time);
        holder.unread.setText(String.valueOf(unread));
        // The unread badge shows only when the count is above 0.
        holder.unread.setVisibility(unread > 0 ? View.VISIBLE : View.GONE);
    }

    private void bindMessage(RowHolder holder, ZangiMessage message) {
        boolean incoming = message.isIncoming();
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.bubble.getLayoutParams();
        // Incoming bubbles go left and the user's own go right. The params are set on every bind
        // because the holder may be recycled from the other side.
        params.gravity = incoming ? Gravity.LEFT : Gravity.RIGHT;
        holder.bubble.setLayoutParams(params);

        String sender;
        if (incoming) {
            // In a group chat with a from address, the sender is that address without its domain;
            // otherwise it is the chat's display name. Own messages carry myFullName.
            sender = chat != null && chat.isGroup() && message.getFrom() != null ? PhoneNumbers.stripMsgDomain(message.getFrom()) : displayName;
        } else {
            sender = myFullName;
        }
        holder.title.setText(sender != null ? sender : "");
        // An empty or null sender hides the line.
        holder.title.setVisibility(sender != null && sender.length() > 0 ? View.VISIBLE : View.GONE);
        // Smileys are turned into spans only for text messages.
        holder.subtitle.setText(message.getMsgType() == ZangiMessage.MessageType.TEXT ? smiles.addSmileSpans(activity, messageText(message)) : messageText(message));

        StringBuilder info = new StringBuilder();
        if (message.getTime() != null) {
            info.append(DateFormat.getTimeFormat(activity).format(new Date(message.getTime())));
        }
        // The info line joins the time, the transfer text kept by updateTransfer and, for own
        // messages, a delivery mark.
        String transfer = transferStates.get(message.getMsgId());
        if (transfer != null && transfer.length() > 0) {
            info.append("  ").append(transfer);
        }
        // no delivery marks toward a blocked peer
        if (!incoming && !blocked) {
            // The seen text takes precedence over the status mark.
            info.append("  ").append(message.isSeen() ? activity.getString(R.string.message_seen) : statusMark(message.getMsgStatus()));
        }
        holder.unread.setText(info.toString());
    }

    private static String statusMark(int status) {
        // Server-delivered gives one mark, user-delivered and user-received give the doubled mark,
        // and failed gives an exclamation mark. Any other status shows nothing.
        switch (status) {
            case ZangiMessage.STATUS_SERVER_DELIVERED:
                return "\u2713";
            case ZangiMessage.STATUS_USER_DELIVERED:
            case ZangiMessage.STATUS_USER_RECEIVED:
                return "\u2713\u2713";
            case ZangiMessage.STATUS_FAILED:
                return "!";
            default:
                return "";
        }
    }

    private String messageText(ZangiMessage message) {
        switch (message.getMsgType()) {
            case VOICE:
                // Only the message list marks voice rows, with one sign for the message playing
                // and another for the rest; chat rows show no mark.
                String mark = !messageList ? "" : message.getMsgId() != null && message.getMsgId().equals(playingMsgId) ? "\u25A0 " : "\u25B6 ";
                return mark + activity.getString(R.string.send_audio_message) + " " + message.getMsgInfo() + "\"";
            case STICKER:
                return activity.getString(R.string.send_sticker);
            case LOCATION:
                return activity.getString(R.string.send_location_message);
            case IMAGE:
            case VIDEO:
            case FILE:
                // Images, videos and files show their file name, or nothing when there is none.
                // Other types fall through to the message text.
                return message.getFileName() != null ? message.getFileName() : "";
            default:
                return message.getMsg() != null ? message.getMsg() : "";
        }
    }

    /**
     * The views of a row: a chat row's name, last message, its time and unread count, or a message's sender,
     * text and time.
     */
    static class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView subtitle;
        final TextView unread;
        final TextView time;
        final View bubble;

        RowHolder(View view) {
            super(view);
            // The presence of the bubble view tells a message row from a chat row. In a chat row
            // the whole row acts as the bubble and the holder has a time view; message rows leave
            // time null, and bindMessage never touches it.
            View messageBubble = view.findViewById(R.id.message_row_bubble);
            if (messageBubble != null) {
                bubble = messageBubble;
                title = (TextView) view.findViewById(R.id.message_row_sender);
                subtitle = (TextView) view.findViewById(R.id.message_row_text);
                unread = (TextView) view.findViewById(R.id.message_row_info);
                time = null;
            } else {
                bubble = view;
                title = (TextView) view.findViewById(R.id.conversation_row_title);
                subtitle = (TextView) view.findViewById(R.id.conversation_row_subtitle);
                unread = (TextView) view.findViewById(R.id.conversation_row_unread);
                time = (TextView) view.findViewById(R.id.conversation_row_time);
            }
        }
    }
}
