// Stand-in for WebRTC's PeerConnectionFactory (the real one builds native peer connections, which
// can't run on a JVM). It makes the fake PeerConnection, streams, sources and tracks; the
// process-wide initialisers have nothing to do here.
package org.webrtc;

import android.content.Context;

public class PeerConnectionFactory {
    /** Factory options; the app passes null, and the stand-in has none to honour. */
    public static class Options {
    }

    private volatile boolean disposed;

    public PeerConnectionFactory(Options options) {
    }

    public static void initializeInternalTracer() {
    }

    public static void shutdownInternalTracer() {
    }

    public static void initializeFieldTrials(String fieldTrialsInitString) {
    }

    public static void initializeAndroidGlobals(Context context, boolean videoHwAcceleration) {
    }

    public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration rtcConfig,
                                               MediaConstraints constraints,
                                               PeerConnection.Observer observer) {
        // rtcConfig and constraints are ignored here, whereas WebRTC's uses them and returns null
        // when the native side fails.
        checkNotDisposed();
        return new PeerConnection(observer);
    }

    public MediaStream createLocalMediaStream(String label) {
        checkNotDisposed();
        return new MediaStream(label);
    }

    public AudioSource createAudioSource(MediaConstraints constraints) {
        checkNotDisposed();
        return new AudioSource();
    }

    public AudioTrack createAudioTrack(String id, AudioSource source) {
        checkNotDisposed();
        // The source is ignored, so this track carries no audio from it.
        return new AudioTrack(id);
    }

    public void dispose() {
        disposed = true;
    }

    private void checkNotDisposed() {
        if (disposed) {
            throw new IllegalStateException("PeerConnectionFactory has been disposed");
        }
    }
}
