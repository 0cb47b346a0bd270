// Stand-in for WebRTC's MediaStream (the native WebRTC engine can't run on a JVM): a stream id and
// its audio tracks.
package org.webrtc;

import java.util.concurrent.CopyOnWriteArrayList;

public class MediaStream {
    final String id;
    /**
     * Holds audio tracks only, while WebRTC's stream also has video track lists.
     */
    final CopyOnWriteArrayList<AudioTrack> audioTracks = new CopyOnWriteArrayList<>();

    MediaStream(String id) {
        this.id = id;
    }

    public boolean addTrack(AudioTrack track) {
        return audioTracks.addIfAbsent(track);
    }

    public boolean removeTrack(AudioTrack track) {
        return audioTracks.remove(track);
    }

    @Override
    public String toString() {
        return "MediaStream{" + id + ", audio tracks: " + audioTracks + "}";
    }
}
