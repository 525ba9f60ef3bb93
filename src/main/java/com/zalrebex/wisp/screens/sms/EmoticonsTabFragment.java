/*
 * Shows a grid of emoticons and writes the tapped one into the chat's message input, or deletes
 * from that input. A grid tap builds a SpannableString of the smile's code, attaches an
 * EmoticonSpan carrying its drawable, and puts it at the input's cursor or over its selection. The
 * delete button sends a DEL key event to the same input. The hosting activity must implement
 * ChatHost, because every input lookup casts it.
 */
package com.zalrebex.wisp.screens.sms;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;

import com.zalrebex.wisp.R;
import com.zalrebex.wisp.adapter.SmileImageAdapter;
import com.zalrebex.wisp.extended.EmoticonSpan;
import com.zalrebex.wisp.model.SmileItem;
import com.zalrebex.wisp.screens.BaseScreenFragment;
import com.zalrebex.wisp.screens.ChatHost;
import com.zalrebex.wisp.utils.SmileProvider;

public class EmoticonsTabFragment extends BaseScreenFragment {

    private static final String TAG = EmoticonsTabFragment.class.getSimpleName();
    private SmileImageAdapter smileAdapter;


    public EmoticonsTabFragment() {
        setScreenTag(TAG);
        setScreenType(ScreenType.SMILE_GRID);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.smile_grid_fragment, container, false);

        ImageView deleteButton  = (ImageView)root.findViewById(R.id.delete_button);
        // Kept in a field because the grid click listener reads the tapped item back from this
        // adapter by position.
        smileAdapter = new SmileImageAdapter(getActivity(), new SmileProvider());
        GridView smileGrid = (GridView)root.findViewById(R.id.chat_smile_grid);
        smileGrid.setOnItemClickListener(smileClickListener);
        // With transcript mode disabled, the grid does not jump to the bottom when its data
        // changes.
        smileGrid.setTranscriptMode(GridView.TRANSCRIPT_MODE_DISABLED);
        smileGrid.setAdapter(smileAdapter);
        deleteButton.setOnClickListener(deleteClickListener);
        return root;
    }


    private View.OnClickListener deleteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A single key-down event is enough for the input to act as if backspace were pressed
            // at its cursor.
            getChatFragment().messageInput.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));

        }
    };

    private AdapterView.OnItemClickListener smileClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

            EditText  messageInput = getChatFragment().messageInput;

            SmileItem smile =  (SmileItem)smileAdapter.getItem(position);
            // The text itself stays the smile's code, so the message content holds the code while
            // the span draws the icon over it.
            SpannableString emoticon = new SpannableString(smile.getCode());
            Drawable icon  = getResources().getDrawable(smile.getIconResId());
            // A freshly loaded drawable has empty bounds; setting them to its intrinsic size gives
            // it an area to draw in.
            icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
            // The span covers the whole code, and EXCLUSIVE_EXCLUSIVE keeps text typed at either
            // edge outside it.
            emoticon.setSpan(new EmoticonSpan(icon, smile.getCode()), 0, smile.getCode().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            int start = messageInput.getSelectionStart();
            int end = messageInput.getSelectionEnd();

            // A negative start means the input has no cursor, so the emoticon goes at the end of
            // the text.
            if (start < 0) {
                messageInput.append(emoticon);
            } else {
                // The selection can run backwards, for example start 7 and end 3, so min and max
                // give the range 3 to 7 that is replaced.
                messageInput.getText().replace(Math.min(start, end), Math.max(start, end), emoticon, 0, emoticon.length());
            }

        }
    };

    /**
     * Throws ClassCastException if the activity does not implement ChatHost.
     */
    private ConversationFragment getChatFragment() {
        return ((ChatHost)getActivity()).getChatFragment();
    }



}
