package com.zalrebex.zangi.core.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Base64;

import com.zalrebex.zangi.core.messaging.service.DataManager;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;

/**
 * Prepares the app's folders on the device's storage and the images it sends.
 */
public class AppInitializer {
    private static final String TAG = AppInitializer.class.getSimpleName();
    /**
     * The longest side, in pixels, of an image the app sends or keeps.
     */
    public static final int IMAGE_MAX_SIZE = 1280;
    private static final int THUMB_SIZE = 96;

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

    public static boolean canWriteExternalStorage() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * The image at path, scaled down by a power of two until its longest side is at most maxSize;
     * null when it cannot be read.
     */
    public static Bitmap decodeBitmap(String path, int maxSize) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inJustDecodeBounds = false;
        options.inSampleSize = 1;
        while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > maxSize) {
            options.inSampleSize *= 2;
        }
        return BitmapFactory.decodeFile(path, options);
    }

    public static void saveBitmap(String path, Bitmap bitmap) throws IOException {
        if (bitmap == null) {
            throw new IOException("no image to save at " + path);
        }
        try (OutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
        }
    }

    /**
     * Writes the image at path, scaled to IMAGE_MAX_SIZE, as a JPEG named name in the temp folder.
     */
    public static Boolean compressImage(Context context, String path, String name) {
        try {
            saveBitmap(DataManager.tempDir + name, decodeBitmap(path, IMAGE_MAX_SIZE));
            return Boolean.TRUE;
        } catch (IOException e) {
            Logger.error(TAG, "cannot compress " + path + ": " + e.getMessage());
            return Boolean.FALSE;
        }
    }

    /**
     * The file name in the audio recordings folder (audio) or the temp folder, created when missing.
     */
    public static File createMediaFile(String name, boolean audio) throws IOException {
        File file = new File(audio ? DataManager.audioRecordDir : DataManager.tempDir, name);
        file.createNewFile();
        return file;
    }

    /**
     * The thumbnail sent with an image or video message, a base64 JPEG: from the image's
     * compressed copy, or the video's thumbnail. Null when there is none.
     */
    public static String createThumbInfo(ZangiMessage message) throws IOException {
        if (message.getMsgType() == ZangiMessage.MessageType.VIDEO) {
            File thumb = new File(message.getThumbPath());
            return thumb.isFile() ? Base64.encodeToString(Files.readAllBytes(thumb.toPath()), Base64.NO_WRAP) : null;
        }
        Bitmap bitmap = decodeBitmap(message.getTmpFilePath(), THUMB_SIZE);
        if (bitmap == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 60, out);
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    /**
     * A chat background by its file name in the backgrounds folder (or a full path the user chose): the
     * small copy of the thumbnails folder, shown at once, or the picture itself. Null when it is missing.
     */
    public static Bitmap loadBackground(String name, boolean thumbnail) {
        if (name == null || name.isEmpty()) {
            return null;
        }
        File file = name.startsWith("/") ? new File(name) : new File(thumbnail ? DataManager.thumbsDir : DataManager.backgroundsDir, name);
        if (thumbnail && !file.exists()) {
            file = name.startsWith("/") ? file : new File(DataManager.backgroundsDir, name);
        }
        if (!file.exists()) {
            return null;
        }
        return decodeBitmap(file.getAbsolutePath(), thumbnail ? IMAGE_MAX_SIZE / 4 : IMAGE_MAX_SIZE);
    }
}
