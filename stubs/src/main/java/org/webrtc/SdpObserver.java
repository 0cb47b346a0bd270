// Stand-in for WebRTC's SdpObserver (the native WebRTC engine can't run on a JVM): the callbacks
// of createOffer/createAnswer and setLocalDescription/setRemoteDescription.
package org.webrtc;

public interface SdpObserver {
    void onCreateSuccess(SessionDescription sdp);

    void onSetSuccess();

    void onCreateFailure(String error);

    void onSetFailure(String error);
}
