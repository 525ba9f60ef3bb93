/*
 * Changes the background picture of one chat. onCreate turns the number extra into a jid, using a
 * stored zip code, and loads the conversation; without a conversation the screen closes before any
 * listener is set. A picked gallery image is copied into a per-chat file under the app's root
 * folder, and its path is stored on the conversation. Reset stores an empty path instead. Both
 * paths go through saveBackground, which persists the conversation, refreshes the preview and
 * closes the screen.
 */
package com.zalrebex.wisp.screens.sms;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.zalrebex.wisp.MainApp;
import com.zalrebex.wisp.R;
import com.zalrebex.zangi.core.messaging.service.DataManager;
import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.util.AppConstants;
import com.zalrebex.zangi.core.util.Logger;
import com.zalrebex.zangi.core.util.PhoneNumbers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Sets the background picture of the chat with the number in the CHAT_BACKGROUND_NUMBER extra: a
 * picture from the gallery (copied into the app's folder) or the default one.
 */
public class ScreenChooseBackground extends AppCompatActivity {
    private static final String TAG = ScreenChooseBackground.class.getCanonicalName();
    /**
     * Request code for the gallery pick; onActivityResult ignores any other code.
     */
    private static final int PICK_IMAGE = 1;

    private Conversation conversation;
    private ImageView preview;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.choose_background_activity);
        preview = (ImageView) findViewById(R.id.background_preview);
        Button gallery = (Button) findViewById(R.id.background_from_gallery);
        Button reset = (Button) findViewById(R.id.background_default);

        // An empty string is used when no zip code is stored; the value only feeds the
        // number-to-jid conversion below.
        String zipCode = MainApp.getInstance().getConfigurationService().getString("IDENTITY_ZIP_CODE.com.beint.zangi.core.c.b", "");
        String jid = PhoneNumbers.toNumberWithoutPlus(getIntent().getStringExtra(AppConstants.CHAT_BACKGROUND_NUMBER), zipCode);
        conversation = jid == null ? null : MainApp.getInstance().getStorageService().getConversationByJid(jid);
        if (conversation == null) {
            Logger.e(TAG, "no chat for the number");
            finish();
            // The early return keeps the listeners and showPreview from running with a null
            // conversation.
            return;
        }
        showPreview();
        gallery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
                startActivityForResult(intent, PICK_IMAGE);
            }
        });
        reset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveBackground("");
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick, or one with no data URI, leaves the screen open and unchanged.
        if (requestCode != PICK_IMAGE || resultCode != RESULT_OK || data == null || data.getData() == null) {
            return;
        }
        File dir = new File(DataManager.rootDir, "backgrounds");
        // The file is named after the chat's jid, so a new picture overwrites that chat's previous
        // one; the ".jpg" name is used whatever type of image was picked.
        File file = new File(dir, conversation.getJid() + ".jpg");
        try {
            // The result of mkdirs is not checked; if the folder is missing, opening the output
            // stream throws an IOException, which the catch below reports.
            dir.mkdirs();
            copy(data.getData(), file);
            saveBackground(file.getAbsolutePath());
        } catch (IOException | SecurityException e) {
            Logger.e(TAG, "cannot copy the picture: " + e.getMessage());
            Toast.makeText(this, R.string.background_copy_failed, Toast.LENGTH_SHORT).show();
        }
    }

    private void copy(Uri uri, File target) throws IOException {
        // Try-with-resources closes both streams even when the copy throws, and the failure still
        // reaches onActivityResult.
        try (InputStream in = getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(target)) {
            if (in == null) {
                throw new IOException("no data at " + uri);
            }
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
        }
    }

    /**
     * An empty path means the default background, as showPreview shows.
     */
    private void saveBackground(String path) {
        conversation.setBackground(path);
        MainApp.getInstance().getStorageService().updateConversation(conversation);
        showPreview();
        finish();
    }

    private void showPreview() {
        String path = conversation.getBackground();
        // A null path, an empty path or a file that no longer exists all show the default
        // drawable.
        if (path != null && path.length() > 0 && new File(path).exists()) {
            preview.setImageBitmap(BitmapFactory.decodeFile(path));
        } else {
            preview.setImageResource(R.drawable.chat_background_default);
        }
    }
}
