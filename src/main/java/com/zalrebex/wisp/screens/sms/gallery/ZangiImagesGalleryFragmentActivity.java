package com.zalrebex.wisp.screens.sms.gallery;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zalrebex.wisp.MainApp;
import com.zalrebex.wisp.R;
import com.zalrebex.wisp.screens.BaseScreenFragment;
import com.zalrebex.wisp.screens.sms.FilePickerActivity;
import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.model.sms.ZangiFileInfo;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.util.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The gallery the chat and the profile screens open. What it shows is the state the opener left in
 * the screen bundle under ZANGI_GALLERY_STATE: photo albums (0), one album's photos (1), the chosen
 * photos to send (2), sent (3, it closes), a photo chosen for a profile (4, it returns the photo),
 * a file picked in FilePickerActivity (5), audio files (6), video folders (7), one folder's videos (8)
 * and one video to send (9).
 * The gallery's screens reopen it with a new state; the photos chosen are kept here between them.
 */
public class ZangiImagesGalleryFragmentActivity extends AppCompatActivity {
    private static final String TAG = ZangiImagesGalleryFragmentActivity.class.getSimpleName();

    private static final String GALLERY_STATE = "com.zalrebex.wisp.ZANGI_GALLERY_STATE";
    private static final String PHOTO_URI = "com.zalrebex.wisp.PHOTO_URI";

    public static final int STATE_PHOTO_ALBUMS = 0;
    public static final int STATE_PHOTO_THUMBNAILS = 1;
    public static final int STATE_IMAGE_SEND = 2;
    public static final int STATE_SENT = 3;
    public static final int STATE_PROFILE_PHOTO = 4;
    public static final int STATE_FILES = 5;
    public static final int STATE_AUDIO = 6;
    public static final int STATE_VIDEO_FOLDERS = 7;
    public static final int STATE_VIDEO_THUMBNAILS = 8;
    public static final int STATE_VIDEO_PREVIEW = 9;

    public static ZangiImagesGalleryFragmentActivity sInstance;

    private static ArrayList<String> uriArray = new ArrayList<String>();
    private static ArrayList<String> selectedImageId = new ArrayList<String>();
    private static ArrayList<Integer> selectedImagePosition = new ArrayList<Integer>();

    /** The request for the file to send (state 5), picked in FilePickerActivity. */
    private static final int REQUEST_FILE = 5;

    private ListView fileList;
    /** The paths behind the audio list's rows. */
    private final List<String> filePaths = new ArrayList<String>();

    /** The paths of the photos chosen so far, in the order chosen. */
    public static ArrayList<String> getUriArray() {
        return uriArray;
    }

    public static void setUriArray(ArrayList<String> uris) {
        uriArray = uris != null ? uris : new ArrayList<String>();
    }

    public static ArrayList<String> getSelectedImageId() {
        return selectedImageId;
    }

    public static void setSelectedImageId(ArrayList<String> ids) {
        selectedImageId = ids != null ? ids : new ArrayList<String>();
    }

    /** The grid positions of the photos chosen so far. */
    public static ArrayList<Integer> getSelectedImagePosition() {
        return selectedImagePosition;
    }

    public static void setSelectedImagePosition(ArrayList<Integer> positions) {
        selectedImagePosition = positions != null ? positions : new ArrayList<Integer>();
    }

    private static void clearSelection() {
        uriArray = new ArrayList<String>();
        selectedImageId = new ArrayList<String>();
        selectedImagePosition = new ArrayList<Integer>();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.zangi_gallery_activity);
        sInstance = this;
        fileList = (ListView) findViewById(R.id.gallery_file_list);
        if (savedInstanceState == null) {
            // A gallery opened anew starts with nothing chosen.
            clearSelection();
            showState(getState());
        } else if (getState() == STATE_AUDIO) {
            // The fragments come back by themselves; the audio list is filled again.
            showState(getState());
        }
    }

    /**
     * The gallery's own screens reopen it (it is single-top) with the next state. The first
     * intent is kept: its extras (IS_FROM_MY_ACCOUNT) stay the screens' arguments.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        showState(getState());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (sInstance == this) {
            sInstance = null;
        }
    }

    /** The file picked to send (state 5) comes back as FILE_PATH; without one the gallery closes. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_FILE) {
            return;
        }
        String path = resultCode == Activity.RESULT_OK && data != null ? data.getStringExtra("com.zalrebex.wisp.FILE_PATH") : null;
        if (path != null) {
            sendFile(path);
        } else {
            finish();
        }
    }

    private static int getState() {
        return BaseScreenFragment.getScreenBundle().getInt(GALLERY_STATE, STATE_PHOTO_ALBUMS);
    }

    private void showState(int state) {
        Logger.d(TAG, "showState " + state);
        switch (state) {
            case STATE_PHOTO_ALBUMS:
                setTitle(R.string.photo_galery);
                showFragment(new GalleryFoldersFragment(), false);
                break;
            case STATE_PHOTO_THUMBNAILS:
                showFragment(new GalleryThumbnailFragment(), true);
                break;
            case STATE_IMAGE_SEND:
                showFragment(new ImageSendFragment(), true);
                break;
            case STATE_SENT:
                clearSelection();
                finish();
                break;
            case STATE_PROFILE_PHOTO:
                returnPhoto();
                break;
            case STATE_FILES:
                setTitle(R.string.file_title);
                startActivityForResult(new Intent(this, FilePickerActivity.class), REQUEST_FILE);
                break;
            case STATE_AUDIO:
                setTitle(R.string.audio_title);
                showAudioFiles();
                break;
            case STATE_VIDEO_FOLDERS:
                setTitle(R.string.vieo_galery);
                showFragment(new VideoFilesFoldersFragment(), false);
                break;
            case STATE_VIDEO_THUMBNAILS:
                showFragment(new VideoThumbnailFragment(), true);
                break;
            case STATE_VIDEO_PREVIEW:
                showFragment(new VideoPreviewFragment(), true);
                break;
            default:
                Logger.e(TAG, "Unknown gallery state " + state);
                finish();
                break;
        }
    }

    /**
     * Shows the screen with the first intent's extras as its arguments. A screen reached from
     * another goes on the back stack, so Back returns to it; a first screen starts the stack anew.
     */
    private void showFragment(Fragment fragment, boolean addToBackStack) {
        fileList.setVisibility(View.GONE);
        Bundle extras = getIntent().getExtras();
        fragment.setArguments(extras != null ? new Bundle(extras) : new Bundle());
        FragmentManager manager = getSupportFragmentManager();
        if (!addToBackStack) {
            manager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        android.support.v4.app.FragmentTransaction transaction = manager.beginTransaction()
                .replace(R.id.gallery_fragment_container, fragment);
        if (addToBackStack && manager.findFragmentById(R.id.gallery_fragment_container) != null) {
            transaction.addToBackStack(null);
        }
        transaction.commitAllowingStateLoss();
    }

    /** The photo chosen for a profile goes back to the opener as PHOTO_URI. */
    private void returnPhoto() {
        if (!uriArray.isEmpty()) {
            Intent result = new Intent();
            result.putExtra(PHOTO_URI, uriArray.get(0));
            setResult(Activity.RESULT_OK, result);
        } else {
            setResult(Activity.RESULT_CANCELED);
        }
        clearSelection();
        finish();
    }

    /** Lists the audio files the device's media store knows, by title. */
    private void showAudioFiles() {
        List<String> names = new ArrayList<String>();
        filePaths.clear();
        String[] projection = {MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.DATA};
        Cursor cursor = null;
        try {
            cursor = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, null, null,
                    MediaStore.Audio.Media.TITLE);
            while (cursor != null && cursor.moveToNext()) {
                String path = cursor.getString(1);
                if (path != null) {
                    names.add(cursor.getString(0));
                    filePaths.add(path);
                }
            }
        } catch (RuntimeException e) {
            Logger.e(TAG, "Cannot read the audio files: " + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        showList(names);
    }

    private void showList(List<String> names) {
        fileList.setVisibility(View.VISIBLE);
        fileList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
        fileList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                sendFile(filePaths.get(position));
            }
        });
    }

    /** Sends the file to the open chat as a file message, then closes the gallery. */
    private void sendFile(String path) {
        Conversation chat = MainApp.getInstance().getMessagingService().getCurrentConversation();
        if (chat != null) {
            ZangiMessage message = new ZangiMessage();
            message.setFilePath(path);
            long time = System.currentTimeMillis();
            message.setTime(time);
            message.setMsgId("msgId" + String.valueOf(time));
            message.setMsgTypeByInt(ZangiMessage.MessageType.FILE.ordinal());
            // the receiver names the downloaded file after the name given here (ZangiFileInfo)
            ZangiFileInfo info = new ZangiFileInfo();
            info.setFullFileName(new File(path).getName());
            try {
                message.setMsgInfo(new ObjectMapper().writeValueAsString(info));
            } catch (JsonProcessingException e) {
                Logger.e(TAG, "Cannot describe " + path + ": " + e.getMessage());
            }
            message.setTo(chat.getJid());
            message.setChat(chat.getJid());
            message.setIncoming(false);
            message.setGroup(chat.isGroup());
            MainApp.getInstance().getMessagingService().sendAudioFile(message);
        } else {
            Logger.e(TAG, "No open chat to send " + path + " to");
        }
        finish();
    }
}
