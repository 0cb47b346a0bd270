// Stand-in for WebRTC's RtpReceiver (the native WebRTC engine can't run on a JVM): the receiver of
// the remote audio track, handed to PeerConnection.Observer.onAddTrack.
package org.webrtc;

public class RtpReceiver {
    /**
     * This class has no track() getter, unlike WebRTC's.
     */
    private final AudioTrack track;

    RtpReceiver(AudioTrack track) {
        this.track = track;
    }

    @Override
    public String toString() {
        return "RtpReceiver{" + track + "}";
    }
}
