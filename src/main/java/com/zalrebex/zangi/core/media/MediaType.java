package com.zalrebex.zangi.core.media;

/**
 * The media of a session: an audio call, or a call with video.
 */
public enum MediaType {
    AudioVideo,
    Video;

    public static boolean isCallType(MediaType mediaType) {
        return mediaType == AudioVideo || mediaType == Video;
    }
}
