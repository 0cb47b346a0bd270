// Stand-in for WebRTC's AudioTrack (the native WebRTC engine can't run on a JVM): a track that
// keeps its enabled (mute) flag.
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {
    AudioTrack(String id) {
        super(id);
    }
}
