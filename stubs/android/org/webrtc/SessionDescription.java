package org.webrtc;

import java.util.Locale;

/** Stand-in for the WebRTC engine's SessionDescription (see PeerConnection): an offer or answer SDP. */
public class SessionDescription {
    public enum Type {
        /**
         * WebRTC's also has PRANSWER.
         */
        OFFER, ANSWER;

        public static Type fromCanonicalForm(String canonical) {
            return valueOf(canonical.toUpperCase(Locale.US));
        }
    }

    public final Type type;
    public final String description;

    public SessionDescription(Type type, String description) {
        this.type = type;
        this.description = description;
    }
}
