/*
 * Takes a photo or a video with the camera app, storing it in a new file, and sends it to the open
 * chat. On a fresh start, onCreate picks the mode, makes a time-stamped file under the app's files
 * folder and launches the camera for a result through a FileProvider URI. capturePath survives
 * recreation through the saved state, so a camera result that arrives after recreation still finds
 * its file. onActivityResult sends a non-empty capture and deletes anything else. send builds an
 * outgoing message for the current conversation and hands it to the messaging service.
 */
package com.zalrebex.wisp.screens.sms;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.widget.Toast;

import com.zalrebex.wisp.MainApp;
import com.zalrebex.wisp.R;
import com.zalrebex.zangi.core.messaging.service.DataManager;
import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.util.Logger;

import java.io.File;

/**
 * Takes a photo, or a video when capture_from_camera is "video", with the device's camera app and
 * sends it to the open chat. The video quality asked for (android.intent.extra.videoQuality) is
 * passed on to the camera. It has no screen of its own: the camera app shows over it.
 */
public class TakePhotoActivity extends Activity {
    private static final String TAG = TakePhotoActivity.class.getSimpleName();

    private static final int REQUEST_CAPTURE = 1;
    /**
     * Saved-state key for capturePath.
     */
    private static final String CAPTURE_PATH = "com.zalrebex.wisp.CAPTURE_PATH";

    public static TakePhotoActivity sInstance;

    private boolean video;
    /** The file the camera writes to. */
    private String capturePath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sInstance = this;
        // Any other value, or no extra at all, means a photo.
        video = "video".equals(getIntent().getStringExtra("capture_from_camera"));
        if (savedInstanceState != null) {
            // The camera is already open; its result comes back to this activity recreated.
            capturePath = savedInstanceState.getString(CAPTURE_PATH);
            return;
        }
        startCapture();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the path for the case where this activity is destroyed while the camera app is in
        // front.
        outState.putString(CAPTURE_PATH, capturePath);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (sInstance == this) {
            sInstance = null;
        }
    }

    private void startCapture() {
        File folder = new File(DataManager.appFilesDir);
        // A failure here is only logged; if the camera then writes nothing, the file's length is
        // 0, and the capture is treated as cancelled.
        if (!folder.isDirectory() && !folder.mkdirs()) {
            Logger.e(TAG, "Cannot create " + folder);
        }
        long time = System.currentTimeMillis();
        // The name comes from the current time in milliseconds; at 123456 it is "IMG_123456.jpg"
        // or "VID_123456.mp4".
        File file = new File(folder, video ? "VID_" + time + ".mp4" : "IMG_" + time + ".jpg");
        capturePath = file.getPath();

        Intent intent = new Intent(video ? MediaStore.ACTION_VIDEO_CAPTURE : MediaStore.ACTION_IMAGE_CAPTURE);
        try {
            // The authority is the package name plus ".fileprovider"; getUriForFile throws
            // IllegalArgumentException for a file outside the provider's paths, and the catch
            // below handles it.
            Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            // These flags let the camera app write into the URI and read it back.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            if (video) {
                // Passes on the caller's quality, or 1 when none was given.
                intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, getIntent().getIntExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1));
            }
            // Without a camera app this throws ActivityNotFoundException.
            startActivityForResult(intent, REQUEST_CAPTURE);
        } catch (RuntimeException e) {
            Logger.e(TAG, "Cannot open the camera: " + e.getMessage());
            Toast.makeText(getApplicationContext(), R.string.camera_error, Toast.LENGTH_LONG).show();
            setResult(Activity.RESULT_CANCELED);
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_CAPTURE) {
            return;
        }
        File file = capturePath != null ? new File(capturePath) : null;
        // File.length is 0 for a missing or empty file, so backing out of the camera or a failed
        // write both take the cancelled branch and delete the file.
        if (resultCode == Activity.RESULT_OK && file != null && file.length() > 0) {
            send(capturePath);
            setResult(Activity.RESULT_OK);
        } else {
            if (file != null) {
                file.delete();
            }
            setResult(Activity.RESULT_CANCELED);
        }
        finish();
    }

    /** Sends the photo or video to the open chat. */
    private void send(String path) {
        Conversation chat = MainApp.getInstance().getMessagingService().getCurrentConversation();
        if (chat == null) {
            Logger.e(TAG, "No open chat to send " + path + " to");
            return;
        }
        ZangiMessage message = new ZangiMessage();
        message.setFilePath(path);
        long time = System.currentTimeMillis();
        message.setTime(time);
        // The id reuses the same millisecond value as the time, for example time 123456 gives
        // "msgId123456".
        message.setMsgId("msgId" + String.valueOf(time));
        // The type is stored as the enum's ordinal.
        message.setMsgTypeByInt(video ? ZangiMessage.MessageType.VIDEO.ordinal() : ZangiMessage.MessageType.IMAGE.ordinal());
        message.setTo(chat.getJid());
        message.setChat(chat.getJid());
        message.setIncoming(false);
        // Both the recipient and the chat are the conversation's jid, and the group flag is copied
        // from it.
        message.setGroup(chat.isGroup());
        if (video) {
            MainApp.getInstance().getMessagingService().sendVideoFile(message);
        } else {
            MainApp.getInstance().getMessagingService().sendImage(message);
        }
    }
}
