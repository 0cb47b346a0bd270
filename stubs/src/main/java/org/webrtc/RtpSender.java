// Stand-in for WebRTC's RtpSender (the native WebRTC engine can't run on a JVM): the sender of one
// local audio track, with its DTMF sender.
package org.webrtc;

public class RtpSender {
    /**
     * This class has no track() or id(), unlike WebRTC's sender.
     */
    final AudioTrack track;
    private final DtmfSender dtmfSender = new DtmfSender();

    RtpSender(AudioTrack track) {
        this.track = track;
    }

    public DtmfSender dtmf() {
        return dtmfSender;
    }

    @Override
    public String toString() {
        return "RtpSender{" + track + "}";
    }
}
