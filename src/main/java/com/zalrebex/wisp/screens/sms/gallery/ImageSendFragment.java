/*
 * Previews the images picked in the gallery and sends each one as an image message to the current
 * conversation. onCreateView turns each URI from ZangiImagesGalleryFragmentActivity into a
 * ZangiMessage, a card in the horizontal strip and an item in the grid adapter. As a result,
 * messages, selectedUris, messagePositions and the strip's children share one index order. A
 * card's close button removes its entry from all of these at the same index. The send button fills
 * each message from its card's description and the conversation before handing it to the messaging
 * service. On destroy the thumbnail files are deleted and the remaining URI list is written back
 * to the activity.
 */
package com.zalrebex.wisp.screens.sms.gallery;

import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.zalrebex.wisp.MainApp;
import com.zalrebex.wisp.R;
import com.zalrebex.wisp.ZangiMainApplication;
import com.zalrebex.wisp.adapter.ThumbnailGridAdapter;
import com.zalrebex.wisp.extended.scrollview.CenterLockHorizontalScrollview;
import com.zalrebex.wisp.extended.scrollview.CustomListAdapter;
import com.zalrebex.wisp.utils.ScreenUtils;
import com.zalrebex.wisp.utils.ViewUtils;
import com.zalrebex.wisp.screens.BaseScreenFragment;
import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;

import java.io.File;
import java.util.ArrayList;

public class ImageSendFragment extends BaseScreenFragment {

    /**
     * One message per loaded image, in the same order as selectedUris and the strip's cards.
     */
    private ArrayList<ZangiMessage> messages = new ArrayList<ZangiMessage>();
    /**
     * Card ids in strip order. A close button finds its card's current index here, because ids
     * stay fixed while indices shift after removals.
     */
    private ArrayList<Integer> messagePositions = new ArrayList<Integer>();

    private GridView imageGrid;
    private LinearLayout thumbnailContainer;
    private LinearLayout sendingLayout;
    private CenterLockHorizontalScrollview thumbnailScroller;

    private ThumbnailGridAdapter thumbnailAdapter;
    private Conversation chat;
    /**
     * Taken from the activity in onCreateView, trimmed by close buttons and written back in
     * onDestroy.
     */
    ArrayList<String> selectedUris;
    private static String screenTag = ImageSendFragment.class.getCanonicalName();

    public ImageSendFragment() {
        setScreenType(ScreenType.IMAGE_SEND_FRAGMENT);
        setScreenTag(screenTag);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.image_file_send_fragment, null);
        thumbnailScroller = (CenterLockHorizontalScrollview) view.findViewById(R.id.horizontal_scroll_tumbnail);
        // The scroller adapter receives the messages list before loadImages adds to it.
        CustomListAdapter customAdapter = new CustomListAdapter(getActivity(), messages);
        thumbnailScroller.setAdapter(getActivity(), customAdapter);
        imageGrid = (GridView) view.findViewById(R.id.image_gride_view);
        thumbnailContainer = (LinearLayout) view.findViewById(R.id.tumbnails_horizontal_scroll_view_pager);
        sendingLayout = (LinearLayout) view.findViewById(R.id.sending_trans_layout);
        selectedUris= ZangiImagesGalleryFragmentActivity.getUriArray();
        Button sendButton = (Button) view.findViewById(R.id.send_image_button);

        // Must run after thumbnailContainer is found, since each image gets a card added to it.
        loadImages(selectedUris);
        imageGrid.setOnItemClickListener(itemClickListener);

        // Null when there is no current conversation, and then the send step sends nothing.
        chat = MainApp.getInstance().getMessagingService().getCurrentConversation();

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendingLayout.setVisibility(View.VISIBLE);
                sendMessages();
                // When the activity has no static instance, it is finished right after the send
                // task is started.
                if (ZangiImagesGalleryFragmentActivity.sInstance == null) {
                    getActivity().finish();
                }
            }
        });
       return view;
    }

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Taps do nothing when only one image is loaded. A message with a thumbnail is focused
            // and centred in the strip. One without a thumbnail restarts the activity with
            // STATE_PHOTO_ALBUMS.
            if(messages.size() > 1) {
                if(messages.get(position).getThumbnail(ZangiMainApplication.getContext()) != null) {
                    clearThumbnailFocus();
                    thumbnailAdapter.updateItem(position);
                    thumbnailScroller.setCenter(position);
                } else {
                    Intent intent = new Intent(getActivity(), ZangiImagesGalleryFragmentActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    getScreenBundle().putInt("com.zalrebex.wisp.ZANGI_GALLERY_STATE", ZangiImagesGalleryFragmentActivity.STATE_PHOTO_ALBUMS);
                    getActivity().startActivity(intent);
                }
            }
        }
    };

    /**
     * The background step is empty, so all the sending runs in onPostExecute on the main thread
     * after the task completes.
     */
    private void sendMessages() {

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                backgroundWork(params);
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                finishSending(result);
            }

            protected Void backgroundWork(Void... params) {
                return null;
            }

            protected void finishSending(Void result) {
                super.onPostExecute(result);

                if (chat != null) {
                    // Grid taps are blocked while the messages are being sent.
                    imageGrid.setEnabled(false);
                    for (int i = 0; i < messages.size(); i++) {
                        ZangiMessage m = messages.get(i);

                        String description = "";
                        // The description is read from child 1 of the card at the same index,
                        // which is the EditText added by createThumbnailView. A message without a
                        // thumbnail or without a card is sent with an empty text.
                        if (m.getThumbnail(ZangiMainApplication.getContext()) != null && thumbnailContainer.getChildAt(i) != null) {
                            description = ((EditText)((LinearLayout)thumbnailContainer.getChildAt(i)).getChildAt(1)).getText().toString();
                        }
                        m.setMsg(description);
                        m.setTo(chat.getJid());
                        m.setChat(chat.getJid());
                        m.setIncoming(false);
                        m.setGroup(chat.isGroup());
                        MainApp.getInstance().getMessagingService().sendImage(m);
                    }
                    // Once every message is handed off, the strip is emptied and the activity is
                    // restarted with STATE_SENT.
                    thumbnailContainer.removeAllViews();
                    Intent intent = new Intent(getActivity(), ZangiImagesGalleryFragmentActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    getScreenBundle().putInt("com.zalrebex.wisp.ZANGI_GALLERY_STATE", ZangiImagesGalleryFragmentActivity.STATE_SENT);
                    getActivity().startActivity(intent);
                }
            }
        }.execute();
    }

    /**
     * A null list adds nothing and leaves thumbnailAdapter unset. Each message id is "msgId"
     * followed by the current millisecond count plus the image's index, so images loaded in the
     * same millisecond get ids of their own.
     */
    private void loadImages(ArrayList<String> selectedUris) {
        if (selectedUris != null) {
            ZangiMessage m;
            for (int i = 0; i < selectedUris.size(); i++) {
                String uri = selectedUris.get(i);
                m  = new ZangiMessage();
                m.setFilePath(uri);
                long time = System.currentTimeMillis();
                m.setTime(time);
                m.setMsgId("msgId" + String.valueOf(time + i));
                m.setMsgTypeByInt(ZangiMessage.MessageType.IMAGE.ordinal());
                // The card id is the index i, which createThumbnailView also records in
                // messagePositions.
                thumbnailContainer.addView(createThumbnailView(m, i));
                messages.add(m);
            }

            // The grid adapter is built only after all messages are added.
            thumbnailAdapter = new ThumbnailGridAdapter(getActivity(), messages);
            imageGrid.setAdapter(thumbnailAdapter);
        }
    }

    /**
     * Builds a card from a RelativeLayout that holds the preview and a 32dp close button, above a
     * description EditText. That EditText is the card's child at index 1, which
     * clearThumbnailFocus and the send step rely on. The id argument becomes the card's view id
     * and is appended to messagePositions.
     */
    private LinearLayout createThumbnailView(final ZangiMessage m, int id){

        final LinearLayout card = new LinearLayout(getActivity());
        final RelativeLayout layout = new RelativeLayout(getActivity());
        ImageView previewImageView = new ImageView(getActivity());
        ImageView closeTabImage = new ImageView(getActivity());
        EditText descriptionEditText = new EditText(getActivity());
        ViewUtils.prepareEditText(descriptionEditText);
        card.setId(id);
        card.setOrientation(LinearLayout.VERTICAL);
        messagePositions.add(id);
        card.setClickable(true);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1);
        layoutParams.gravity = Gravity.CENTER;
        layoutParams.setMargins(ScreenUtils.dpToPx(3), 0, ScreenUtils.dpToPx(3), 0);
        int width = ScreenUtils.getScreenWidth(getActivity());
        RelativeLayout.LayoutParams previewImageViewParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

        closeTabImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finds the card's current index by its id, then removes the strip view, the
                // message and the URI at that index. The item before it becomes the centre, or
                // index 0 when the first card is closed; for example, closing index 2 centres
                // index 1.
                for (int index = 0; index < messagePositions.size(); index++) {
                    if (messagePositions.get(index) == card.getId()) {
                        int centerPosition;
                        if (index == 0) {
                            centerPosition = index;
                        } else {
                            centerPosition = index - 1;
                        }
                        thumbnailContainer.removeView(thumbnailContainer.getChildAt(index));
                        messages.remove(index);
                        selectedUris.remove(index);
                        thumbnailAdapter.updateItem(centerPosition);
                        clearThumbnailFocus();
                        // For a centre of 0 the scroller is given -1.
                        thumbnailScroller.setCenter((centerPosition == 0) ? centerPosition - 1 : centerPosition);

                        // The size is checked before this card's id is removed, so the full
                        // adapter update runs when the strip held 10 cards.
                        if (messagePositions.size() == 10) {
                            thumbnailAdapter.updateAdapter();
                        } else {
                            thumbnailAdapter.notifyDataSetChanged();
                        }
                        messagePositions.remove(index);

                        // Closing the last card empties the strip and finishes the activity.
                        if(messagePositions.size() == 0) {
                            thumbnailContainer.removeAllViews();
                            getActivity().finish();
                        }
                    }
                }
            }
        });

        RelativeLayout.LayoutParams closeTabImageParams = new RelativeLayout.LayoutParams(ScreenUtils.dpToPx(32), ScreenUtils.dpToPx(32));
        closeTabImageParams.setMargins(ScreenUtils.dpToPx(5), ScreenUtils.dpToPx(5), 0, 0);
        closeTabImage.setBackgroundResource(R.drawable.close_tab);
        closeTabImage.setLayoutParams(closeTabImageParams);

        layout.setLayoutParams(layoutParams);
        // The field spans the screen width minus 16dp.
        LinearLayout.LayoutParams descriptionEditTextParam = new LinearLayout.LayoutParams(width - ScreenUtils.dpToPx(16), LinearLayout.LayoutParams.WRAP_CONTENT);
        descriptionEditText.setHint(getResources().getString(R.string.file_picker_desc));
        descriptionEditText.setHintTextColor(Color.parseColor("#CCCCCC"));
        descriptionEditText.setTextColor(Color.parseColor("#D9000000"));
        descriptionEditText.setLayoutParams(descriptionEditTextParam);
        // The later setFocusableInTouchMode(true) makes the field focusable again, so a touch can
        // focus it.
        descriptionEditText.setFocusable(false);
        descriptionEditText.setFocusableInTouchMode(true);
        descriptionEditText.setMaxLines(2);
        // Descriptions are capped at 140 characters and shown in at most two lines.
        descriptionEditText.setFilters(new InputFilter[] {new InputFilter.LengthFilter(140)});
        descriptionEditText.setBackgroundResource(0);
        previewImageView.setBackgroundColor(Color.parseColor("#CCCCCC"));
        previewImageView.setImageBitmap(m.getThumbnail(getActivity()));
        previewImageView.setLayoutParams(previewImageViewParams);
        layout.addView(previewImageView);
        layout.addView(closeTabImage);
        card.addView(layout);
        card.addView(descriptionEditText);
        card.setLayoutParams(layoutParams);

        return card;
    }

    /**
     * Covers one card per message and skips missing cards. It relies on child 1 being the
     * description field.
     */
    private void clearThumbnailFocus() {
        for (int i = 0; i < messages.size(); i++) {
            ViewGroup card = (LinearLayout) thumbnailContainer.getChildAt(i);
            if (card != null) {
                EditText description = (EditText)card.getChildAt(1);
                if (description != null) {
                    description.clearFocus();
                }
            }
        }
    }

    /**
     * Deletes each message's thumbnail file on a new thread, working on a copy of the list made
     * inside that thread. A null or empty list starts no thread.
     */
    private void deleteThumbnailFiles(final ArrayList<ZangiMessage> messages) {
        if (messages != null && !messages.isEmpty()) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    final ArrayList<ZangiMessage> copyFromList = new ArrayList<ZangiMessage>(messages);
                    File file;
                    for (ZangiMessage message : copyFromList) {
                        // The path comes from getThumbPath, and the result of delete is ignored.
                        file = new File(message.getThumbPath());
                        file.delete();
                    }
                }
            }).start();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Thumbnails are removed, the views released, and then the trimmed URI list is stored back
        // on the activity.
        deleteThumbnailFiles(messages);
        releaseViews(thumbnailContainer);
        ZangiImagesGalleryFragmentActivity.setUriArray(selectedUris);
    }
}
