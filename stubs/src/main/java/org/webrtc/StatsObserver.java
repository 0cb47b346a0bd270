// Stand-in for WebRTC's StatsObserver (the native WebRTC engine can't run on a JVM): receives the
// reports of PeerConnection.getStats.
package org.webrtc;

public interface StatsObserver {
    void onComplete(StatsReport[] reports);
}
