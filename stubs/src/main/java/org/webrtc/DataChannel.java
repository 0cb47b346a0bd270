// Stand-in for WebRTC's DataChannel (the native WebRTC engine can't run on a JVM). The app only
// names the type in PeerConnection.Observer.onDataChannel; the fake connection never opens one.
package org.webrtc;

public class DataChannel {
    private DataChannel() {
    }
}
