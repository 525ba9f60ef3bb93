/*
 * Previews one video and sends it as a video message to the current conversation. onCreateView
 * takes the video from the VideoEntry in the screen bundle, or else from the first URI stored on
 * ZangiImagesGalleryFragmentActivity. addVideoMessage wraps it in a ZangiMessage, then
 * showVideoPreview sets up the player. The player shows a poster frame as its background until
 * play is pressed, and the poster comes back when playback ends. The send button fills the message
 * from the description field and the conversation, sends it and finishes the activity.
 */
package com.zalrebex.wisp.screens.sms.gallery;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.VideoView;

import com.zalrebex.wisp.MainApp;
import com.zalrebex.wisp.R;
import com.zalrebex.wisp.screens.BaseScreenFragment;
import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;

import java.util.ArrayList;

public class VideoPreviewFragment extends BaseScreenFragment {

    private VideoView videoView;
    private Button playButton;
    private ImageView sendButton;
    private EditText descriptionField;

    private ArrayList<ZangiMessage> messages = new ArrayList<ZangiMessage>();
    private ZangiMessage videoMessage;

    private LinearLayout loadingLayout;
    VideoFilesFoldersFragment.VideoEntry selectedVideo;
    private Conversation chat;
    private MediaController mediaController;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.video_preview_fragment, null);
        // VideoThumbnailFragment stores the tapped entry under this same key. When it is absent
        // the activity's URI list is used instead.
        selectedVideo = getScreenBundle().getParcelable("com.zalrebex.wisp.ZANGI_GALLERY_VIDEO_OBJECT_PATH");
        chat = MainApp.getInstance().getMessagingService().getCurrentConversation();
        videoView = (VideoView) view.findViewById(R.id.picker_video_view);
        playButton = (Button) view.findViewById(R.id.play_button_video_view);
        sendButton = (ImageView) view.findViewById(R.id.video_send_button);
        loadingLayout = (LinearLayout) view.findViewById(R.id.wating_trans_layout);
        descriptionField = (EditText) view.findViewById(R.id.video_desc);

        sendButton.setOnClickListener(sendClickListener);

        if (selectedVideo != null) {
            addVideoMessage(selectedVideo.path);
        } else {
            // On this path the activity's URI list must hold at least one entry.
            String pickerVideoPath = ZangiImagesGalleryFragmentActivity.getUriArray().get(0);
            addVideoMessage(pickerVideoPath);
        }

        return view;
    }

    /**
     * With a VideoEntry the poster is the MediaStore thumbnail for its id. Without one the poster
     * is generated from the file path.
     */
    private void showVideoPreview(String filePath) {
        mediaController = new MediaController(getActivity());

        final Bitmap poster;
        if (selectedVideo != null) {
            ContentResolver resolver = getActivity().getContentResolver();
            poster = MediaStore.Video.Thumbnails.getThumbnail(resolver, selectedVideo.id, MediaStore.Video.Thumbnails.MINI_KIND, null);
        } else {
            poster = ThumbnailUtils.createVideoThumbnail(filePath, MediaStore.Video.Thumbnails.MINI_KIND);
        }
        final Drawable drawable = new BitmapDrawable(getResources(), poster);

        // setBackground exists only from API 16, so older devices use setBackgroundDrawable; the
        // same branch is repeated in the listeners below.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN){
            videoView.setBackgroundDrawable(drawable) ;
        } else {
            videoView.setBackground(drawable);
        }

        // When playback ends the poster is restored, the controller is detached and the play
        // button shown again.
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer video) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    videoView.setBackgroundDrawable(drawable);
                } else {
                    videoView.setBackground(drawable);
                }
                videoView.setMediaController(null);
                playButton.setVisibility(View.VISIBLE);
            }
        });

        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

            public void onPrepared(MediaPlayer player) {

            }
        });
        videoView.setVideoPath(filePath);
        // The background is cleared so the poster does not cover the video. The controller is
        // attached only for playback, and the button hides.
        playButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    videoView.setBackgroundDrawable(null);
                } else {
                    videoView.setBackground(null);
                }
                videoView.setMediaController(mediaController);
                playButton.setVisibility(View.GONE);
                videoView.start();
            }
        });

        // Shows the play button whenever the view is not already playing at this point.
        if (!videoView.isPlaying()) {
            playButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds the single video message, with an id of "msgId" plus the current millisecond count,
     * and then sets up the preview for the same path.
     */
    private void addVideoMessage(String uri){
        videoMessage = new ZangiMessage();
        videoMessage.setFilePath(uri);
        long time = System.currentTimeMillis();
        videoMessage.setTime(time);
        videoMessage.setMsgId("msgId" + String.valueOf(time));
        videoMessage.setMsgTypeByInt(ZangiMessage.MessageType.VIDEO.ordinal());
        messages.add(videoMessage);
        showVideoPreview(uri);
    }

    private View.OnClickListener sendClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            loadingLayout.setVisibility(View.VISIBLE);
            // The background step is empty, so sending runs in onPostExecute on the main thread.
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

                    // Each message gets the current text of the description field. With no
                    // conversation nothing is sent and the activity stays open.
                    if (chat != null) {
                        for (int i = 0; i < messages.size(); i++) {
                            ZangiMessage m = messages.get(i);
                            m.setMsg(descriptionField.getText().toString());
                            m.setTo(chat.getJid());
                            m.setChat(chat.getJid());
                            m.setIncoming(false);
                            m.setGroup(chat.isGroup());
                            MainApp.getInstance().getMessagingService().sendVideoFile(m);
                        }
                        getActivity().finish();
                    }
                }
            }.execute();
        }
    };
}
