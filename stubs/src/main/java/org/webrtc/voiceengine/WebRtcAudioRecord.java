// Stand-in for WebRTC's voiceengine WebRtcAudioRecord (with the vendor's setAudioSource); the real
// one records the microphone for the native engine, which can't run on a JVM. No recording happens
// here, so the stored error callback is never called.
package org.webrtc.voiceengine;

public class WebRtcAudioRecord {
    public enum AudioRecordStartErrorCode {
        AUDIO_RECORD_START_EXCEPTION,
        AUDIO_RECORD_START_STATE_MISMATCH
    }

    public interface WebRtcAudioRecordErrorCallback {
        void onWebRtcAudioRecordInitError(String errorMessage);

        void onWebRtcAudioRecordStartError(AudioRecordStartErrorCode errorCode, String errorMessage);

        void onWebRtcAudioRecordError(String errorMessage);
    }

    private static volatile WebRtcAudioRecordErrorCallback errorCallback;
    private static volatile int audioSource;

    public static void setErrorCallback(WebRtcAudioRecordErrorCallback callback) {
        errorCallback = callback;
    }

    public static void setAudioSource(int source) {
        audioSource = source;
    }
}
