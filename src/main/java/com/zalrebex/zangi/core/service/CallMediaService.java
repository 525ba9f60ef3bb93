package com.zalrebex.zangi.core.service;

import com.zalrebex.zangi.core.media.state.MediaAudioState;
import com.zalrebex.zangi.core.media.state.MediaCameraState;
import com.zalrebex.zangi.core.media.state.MediaVideoState;
import com.zalrebex.zangi.core.service.impl.VoipCallInfo;

public interface CallMediaService extends BaseService {
    void pauseMedia();
    void startMedia();
    void switchCamera();
    void stopMedia();
    /**
     * Mute and speaker are changed by paired methods and read back through isMicrophoneMuted and
     * isSpeakerOn.
     */
    void muteMicrophone();
    void disableSpeaker();
    void unmuteMicrophone();
    void enableSpeaker();
    void resumeMedia();
    void startPreview();
    void startRecording();
    void stopPreview();
    void stopRecording();

    MediaAudioState getAudioState();
    MediaVideoState getVideoState();
    MediaCameraState getCameraState();

    boolean isCameraOn();
    boolean isVideoEnabled();
    boolean isAudioEnabled();

    VoipCallInfo getCallInfo();

    boolean isMicrophoneMuted();
    boolean isSpeakerOn();
    boolean isRecording();

    void setCameraEnabled(boolean enabled);
    /**
     * These setters take plain ints; the interface fixes no range or unit for them.
     */
    void setVolume(int level);
    void setBitrate(int bitrate);
    void setFrameRate(int fps);
    void setMediaMode(int mode);
}
