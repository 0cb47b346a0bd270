// Stand-in for WebRTC's voiceengine WebRtcAudioManager (with the vendor's mute members); the real
// one drives native audio devices, which can't run on a JVM. The settings are only stored.
package org.webrtc.voiceengine;

public class WebRtcAudioManager {
    private static volatile boolean blacklistDeviceForOpenSLESUsage;
    private static volatile boolean speakerMute;
    private static volatile boolean microphoneMute;

    public static void setBlacklistDeviceForOpenSLESUsage(boolean enable) {
        blacklistDeviceForOpenSLESUsage = enable;
    }

    public static void setSpeakerMute(boolean mute) {
        speakerMute = mute;
    }

    public static void setMicrophoneMute(boolean mute) {
        microphoneMute = mute;
    }
}
