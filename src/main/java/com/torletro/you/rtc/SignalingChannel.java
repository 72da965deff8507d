package com.torletro.you.rtc;

import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;

/** The call's signalling: the room, and the offer, answer and candidates exchanged with the peer. */
public interface SignalingChannel {
    /** iceServersJson: [{"connectionString", "un", "ps"}], or null for the default servers. */
    void connect(String roomName, boolean initiator, String iceServersJson);

    void disconnect();

    void sendOffer(SessionDescription sdp);

    void sendAnswer(SessionDescription sdp);

    void sendCandidate(IceCandidate candidate);

    /** A signal from the peer: {"eventType": "offer"/"answer"/"candidate", "msg": {...}}. */
    void onSignalMessage(String json);
}
