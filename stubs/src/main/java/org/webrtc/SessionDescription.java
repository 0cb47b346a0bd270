// Stand-in for WebRTC's SessionDescription (part of the native WebRTC engine's Java API, which
// can't run on a JVM): an SDP text with its type.
package org.webrtc;

public class SessionDescription {
    /**
     * Only OFFER and ANSWER exist here, while WebRTC's own Type also has PRANSWER.
     */
    public enum Type { OFFER, ANSWER }

    public final Type type;
    public final String description;

    public SessionDescription(Type type, String description) {
        this.type = type;
        this.description = description;
    }

    @Override
    public String toString() {
        return "SessionDescription{" + type + ", " + description + "}";
    }
}
