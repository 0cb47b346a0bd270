// Stand-in for WebRTC's voiceengine WebRtcAudioUtils (the real one picks native audio effects,
// which can't run on a JVM). The switches are only stored.
package org.webrtc.voiceengine;

public class WebRtcAudioUtils {
    /**
     * WebRtcAudioUtils offers useWebRtcBased getters for these flags, but this stub has none, so
     * nothing reads them.
     */
    private static volatile boolean webRtcBasedAcousticEchoCanceler;
    private static volatile boolean webRtcBasedAutomaticGainControl;
    private static volatile boolean webRtcBasedNoiseSuppressor;

    public static void setWebRtcBasedAcousticEchoCanceler(boolean enable) {
        webRtcBasedAcousticEchoCanceler = enable;
    }

    public static void setWebRtcBasedAutomaticGainControl(boolean enable) {
        webRtcBasedAutomaticGainControl = enable;
    }

    public static void setWebRtcBasedNoiseSuppressor(boolean enable) {
        webRtcBasedNoiseSuppressor = enable;
    }
}
