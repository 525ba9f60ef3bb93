package com.zalrebex.zangi.core.util;

import android.content.Context;

import com.zalrebex.zangi.core.messaging.service.DataManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Prepares the app's folders on the device's storage.
 */
public class AppInitializer {
    private static final String TAG = AppInitializer.class.getSimpleName();

    /**
     * Creates every folder the app keeps files in, where missing.
     */
    public static void initialize() {
        String[] dirs = {DataManager.tempDir, DataManager.appFilesDir, DataManager.stickersDir,
                DataManager.audioRecordDir, DataManager.linkThumbDir, DataManager.profilePictureDir,
                DataManager.groupChatDir, DataManager.imagesDir, DataManager.backgroundsDir,
                DataManager.imageStickersDir, DataManager.thumbsDir};
        for (String dir : dirs) {
            File folder = new File(dir);
            if (!folder.isDirectory() && !folder.mkdirs()) {
                Logger.error(TAG, "cannot create " + dir);
            }
        }
    }

    /**
     * The suffix of a sticker group's folder: the screen's dots per inch, as "_320".
     */
    public static String getDensitySuffix(Context context) {
        return "_" + context.getResources().getDisplayMetrics().densityDpi;
    }

    /**
     * Copies the image file into the folder, creating the folder where missing, as name + ".png".
     */
    public static void copyFile(String path, String dir, String name) {
        new File(dir).mkdirs();
        try {
            InputStream in = new FileInputStream(path);
            OutputStream out = new FileOutputStream(new File(dir, name + ".png"));
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            out.close();
            in.close();
        } catch (IOException e) {
            Logger.error(TAG, "cannot copy " + path + ": " + e.getMessage());
        }
    }
}
