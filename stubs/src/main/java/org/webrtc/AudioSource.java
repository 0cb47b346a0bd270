// Stand-in for WebRTC's AudioSource (the real one wraps the native microphone capture, which
// can't run on a JVM). Nothing to release here.
package org.webrtc;

public class AudioSource {
    private boolean disposed;

    AudioSource() {
    }

    public void dispose() {
        disposed = true;
    }
}
