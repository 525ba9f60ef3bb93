/*
 * Lists conversations so that a message passed in through the fragment arguments can be forwarded
 * to one of them. onCreate prepares an avatar image loader sized to the theme's list row height
 * and the row click listener; onViewCreated attaches the listeners and a ForwardHistoryAdapter,
 * whose item at a position is the target Conversation. A click builds an outgoing copy of the
 * message for that chat, sends it, makes the chat current and replaces this screen with the
 * conversation screen.
 */
package com.zalrebex.wisp.screens.sms;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.zalrebex.wisp.MainApp;
import com.zalrebex.wisp.R;
import com.zalrebex.wisp.adapter.ForwardHistoryAdapter;
import com.zalrebex.wisp.screens.images.ImageLoader;
import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.service.MessageService;
import com.zalrebex.zangi.core.util.Logger;

public class ForwardHistoryFragment extends ListFragment {

    private static final String TAG = ForwardHistoryFragment.class.getSimpleName();

    private ImageLoader imageLoader;
    private ForwardHistoryAdapter forwardAdapter;
    private AdapterView.OnItemLongClickListener itemLongClickListener;
    private AdapterView.OnItemClickListener itemClickListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        imageLoader = ImageLoader.create(getActivity(), getListItemHeight(), R.drawable.chat_default_avatar);
        itemClickListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The message is read from the arguments on each click; a value of another type
                // under that key makes the cast throw, and a missing one reaches forward as null.
                forward((ZangiMessage) getArguments().getSerializable("com.zalrebex.wisp.SERIALIZABLE_OBJECT"), forwardAdapter.getItem(position));
            }
        };
    }

    /**
     * Sends a copy of the message (the chat's long-pressed one) to the chat picked, then opens that chat in
     * place of this list.
     */
    private void forward(ZangiMessage message, Conversation conversation) {
        MessageService messaging = MainApp.getInstance().getMessagingService();
        ZangiMessage copy = new ZangiMessage();
        copy.setTo(conversation.getJid());
        copy.setChat(conversation.getJid());
        // The sender is the stored identity username, or null if the configuration has none.
        copy.setFrom(MainApp.getInstance().getConfigurationService().getString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", null));
        copy.setGroup(conversation.isGroup());
        copy.setIncoming(false);
        copy.setMsgTypeByInt(message.getMsgTypeOrdinal());
        copy.setMsg(message.getMsg());
        copy.setMsgInfo(message.getMsgInfo());
        copy.setFilePath(message.getFilePath());
        long time = System.currentTimeMillis();
        copy.setTime(time);
        // The id is built from the send time, so a copy sent at 1700000000000 ms gets
        // "msgId1700000000000".
        copy.setMsgId("msgId" + time);
        Logger.d(TAG, "forward " + message.getMsgId() + " to " + conversation.getJid());
        // File messages go through sendAudioFile whatever their file type; other messages are
        // stored locally before sendMessage is called.
        if (copy.isFileMessage()) {
            messaging.sendAudioFile(copy);
        } else {
            messaging.saveMessageLocally(copy);
            messaging.sendMessage(copy);
        }
        // The chosen chat is made current before the conversation screen is shown, and finish()
        // then removes this list so Back does not return to it.
        messaging.setCurrentConversation(conversation);
        MainApp.getInstance().getScreenService().showActivity(ConversationFragment.class, null, getActivity(), false);
        getActivity().finish();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.recent_list_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getListView().setOnItemClickListener(itemClickListener);
        getListView().setOnItemLongClickListener(itemLongClickListener);
        // The adapter is created here, after onCreate built the click listener; the listener reads
        // forwardAdapter only when clicked, by which point it is set.
        forwardAdapter = new ForwardHistoryAdapter(this, getActivity());
        setListAdapter(forwardAdapter);
    }

    /**
     * Resolves the theme's preferred list item height and converts it to pixels with the display
     * metrics; for example 64dp at density 2.0 gives 128, with any fraction cut off by the int
     * cast.
     */
    private int getListItemHeight() {
        TypedValue typedValue = new TypedValue();
        getActivity().getTheme().resolveAttribute(android.R.attr.listPreferredItemHeight, typedValue, true);
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return (int) typedValue.getDimension(metrics);
    }

    public ImageLoader getImageLoader() {
        return imageLoader;
    }
}
