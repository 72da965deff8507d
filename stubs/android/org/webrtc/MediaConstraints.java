/*
 * Only mandatory pairs; WebRTC's class also lists optional ones.
 */
package org.webrtc;

import java.util.LinkedList;
import java.util.List;

/** Stand-in for the WebRTC engine's MediaConstraints (see PeerConnection): key/value options. */
public class MediaConstraints {
    public static class KeyValuePair {
        private final String key;
        private final String value;

        public KeyValuePair(String key, String value) {
            this.key = key;
            this.value = value;
        }

        public String getKey() {
            return key;
        }

        public String getValue() {
            return value;
        }
    }

    public final List<KeyValuePair> mandatory = new LinkedList<KeyValuePair>();
}
