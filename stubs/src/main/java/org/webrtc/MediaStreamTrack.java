// Stand-in for WebRTC's MediaStreamTrack (the native WebRTC engine can't run on a JVM): a track id
// and its enabled flag. It is the type of getStats' second argument, and AudioTrack extends it.
package org.webrtc;

public class MediaStreamTrack {
    final String id;
    private volatile boolean enabled = true;

    MediaStreamTrack(String id) {
        this.id = id;
    }

    /** Stores the flag; a disabled local track reports silence in the stats. */
    public boolean setEnabled(boolean enable) {
        enabled = enable;
        // Always returns true here, while WebRTC's returns the native track's result.
        return true;
    }

    boolean isEnabled() {
        return enabled;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{" + id + (enabled ? "" : ", disabled") + "}";
    }
}
