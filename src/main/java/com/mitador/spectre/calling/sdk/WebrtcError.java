/*
 * Error codes for WebRTC failures, including audio-recording faults that the factory reports as
 * fatal device errors.
 */
package com.mitador.spectre.calling.sdk;

public enum  WebrtcError {
    WEBRTC_PEER_CONNECTION_UNAVAILABLE,
    WEBRTC_AUDIO_RECORD_START_EXCEPTION,
    WEBRTC_AUDIO_RECORD_START_STATE_MISMATCH,
    WEBRTC_AUDIO_RECORD_UNKNOWN_ERROR,
    WEBRTC_AUDIO_RECORD_INIT_ERROR,
    WEBRTC_AUDIO_RECORD_ERROR,
    WEBRTC_SDP_CREATE_ERROR,
    WEBRTC_SDP_SET_ERROR,
    WEBRTC_FACTORY_UNAVAILABLE,
}
