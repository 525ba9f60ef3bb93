/*
 * Stand-in for VideoCompressor, the app's outside video compressor, which cannot be had here: no served
 * package compresses video. It makes the copy to upload the way the upload expects, but copies the
 * source file unchanged instead of re-encoding it.
 */
package com.zalrebex.zangi.core.util.video;

import android.os.Environment;

import com.zalrebex.zangi.core.util.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class VideoCompressor {

    private static final String TAG = VideoCompressor.class.getCanonicalName();

    /** The qualities known here: the source as it is, and the copy a message sends. */
    private static final int QUALITY_SOURCE = 0;
    private static final int QUALITY_MESSAGE = 1;

    private static VideoCompressor instance;

    private VideoCompressor() {
    }

    public static synchronized VideoCompressor getInstance() {
        if (instance == null) {
            instance = new VideoCompressor();
        }
        return instance;
    }

    /** True when external storage, where the copies are written, cannot be written to. */
    public boolean isExternalStorageDisabled() {
        return !Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** Fills in the source and the qualities: a message always sends a copy of the source. */
    public void readMediaInfo(Media media, String path) {
        media.filePath = path;
        media.originalQuality = QUALITY_SOURCE;
        media.resultQuality = QUALITY_MESSAGE;
    }

    /** The encoder's settings: the file the copy is written to. */
    public File createEncoderConfig(Media media) {
        return new File(media.tmpFilePath);
    }

    /** Writes the copy to upload; false when the source cannot be read or the copy cannot be written. */
    public boolean convert(Media media) {
        File source = new File(media.filePath);
        File target = media.encoderConfig;
        try {
            File folder = target.getParentFile();
            if (folder != null && !folder.isDirectory() && !folder.mkdirs()) {
                throw new IOException("cannot create " + folder);
            }
            try (InputStream in = new FileInputStream(source);
                    OutputStream out = new FileOutputStream(target)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            }
            Logger.debug(TAG, "Video copied to " + target + " (" + target.length() + " bytes)");
            return true;
        } catch (IOException e) {
            Logger.exception(TAG, "Video copy failed: " + source + " -> " + target, e);
            target.delete();
            return false;
        }
    }
}
