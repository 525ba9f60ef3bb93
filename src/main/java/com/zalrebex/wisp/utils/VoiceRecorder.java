package com.zalrebex.wisp.utils;

import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;

import com.zalrebex.zangi.core.messaging.service.DataManager;
import com.zalrebex.zangi.core.util.Logger;

import java.io.File;

/**
 * Records a voice message from the microphone into a file of the audio-record folder.
 */
public class VoiceRecorder {
    private static final String TAG = VoiceRecorder.class.getCanonicalName();

    private MediaRecorder mediaRecorder;
    private String filePath;
    private long startTime;
    private long lastDuration;

    /**
     * Starts a new recording into a new file; the file of the one before stays for its sender.
     */
    public void startRecording() {
        release();
        File dir = new File(DataManager.audioRecordDir);
        if (!dir.exists() && !dir.mkdirs()) {
            Logger.e(TAG, "cannot create " + dir);
        }
        filePath = new File(dir, "voice_" + System.currentTimeMillis() + ".m4a").getAbsolutePath();
        lastDuration = 0;
        try {
            mediaRecorder = new MediaRecorder();
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            mediaRecorder.setOutputFile(filePath);
            mediaRecorder.prepare();
            mediaRecorder.start();
            startTime = System.currentTimeMillis();
        } catch (Exception e) {
            Logger.e(TAG, "recording failed to start: " + e.getMessage());
            release();
        }
    }

    public void stopRecording() {
        if (mediaRecorder != null) {
            lastDuration = System.currentTimeMillis() - startTime;
            try {
                mediaRecorder.stop();
            } catch (RuntimeException e) {
                // stopped right after the start: no valid audio was written
                Logger.e(TAG, "recording failed to stop: " + e.getMessage());
                lastDuration = 0;
            }
            release();
        }
    }

    /**
     * The recorder while it records (its level is drawn by the record button), else null.
     */
    public MediaRecorder getMediaRecorder() {
        return mediaRecorder;
    }

    public String getFilePath() {
        return filePath;
    }

    /**
     * The length in milliseconds of the recording in the file: read from the file, or, for the last
     * recording when the file cannot be read, the time it was recorded for.
     */
    public int getDuration(String path) {
        if (path == null || !new File(path).exists()) {
            return 0;
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            if (duration != null) {
                return Integer.parseInt(duration);
            }
        } catch (RuntimeException e) {
            Logger.e(TAG, "cannot read duration of " + path + ": " + e.getMessage());
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                Logger.e(TAG, e.getMessage());
            }
        }
        return path.equals(filePath) ? (int) lastDuration : 0;
    }

    public void deleteFile(String path) {
        if (path != null && new File(path).delete()) {
            Logger.d(TAG, "deleted " + path);
        }
        if (path != null && path.equals(filePath)) {
            filePath = null;
        }
    }

    /**
     * Frees the microphone; a recording still running is dropped.
     */
    public void release() {
        if (mediaRecorder != null) {
            mediaRecorder.reset();
            mediaRecorder.release();
            mediaRecorder = null;
        }
    }
}
