package org.webrtc;

/** Stand-in for the WebRTC engine's StatsReport (see PeerConnection.getStats): named values of one object. */
public class StatsReport {
    public static class Value {
        public final String name;
        public final String value;

        public Value(String name, String value) {
            this.name = name;
            this.value = value;
        }
    }

    /**
     * WebRTC's also carries a timestamp.
     */
    public final String id;
    public final String type;
    public final Value[] values;

    public StatsReport(String id, String type, Value[] values) {
        this.id = id;
        this.type = type;
        this.values = values;
    }
}
