/*
 * Callbacks through which an owner receives stats, close and error events for an RwPeerConnection.
 */
package com.mitador.spectre.calling.sdk;

public interface WebrtcProtocolDelegate {
    void onWebrtcStatsReady(RwPeerConnection pc);

    void onPeerConnectionClosed(RwPeerConnection pc);

    void onWebrtcError(RwPeerConnection pc, WebrtcError error);
}
