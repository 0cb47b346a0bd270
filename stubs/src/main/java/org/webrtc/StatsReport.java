// Stand-in for WebRTC's legacy StatsReport (the native WebRTC engine can't run on a JVM): one
// report of a getStats poll, an id, a type and name/value pairs as text.
package org.webrtc;

public class StatsReport {
    public static class Value {
        public final String name;
        public final String value;

        Value(String name, String value) {
            this.name = name;
            this.value = value;
        }

        @Override
        public String toString() {
            return name + ": " + value;
        }
    }

    /**
     * Unlike WebRTC's StatsReport, this stub has no timestamp field.
     */
    public final String id;
    public final String type;
    public final Value[] values;

    StatsReport(String id, String type, Value[] values) {
        this.id = id;
        this.type = type;
        this.values = values;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("[").append(id).append(' ').append(type);
        for (Value v : values) {
            sb.append(", ").append(v);
        }
        return sb.append(']').toString();
    }
}
