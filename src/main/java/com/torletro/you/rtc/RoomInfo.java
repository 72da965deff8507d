/*
 * Keeps what the constructor gets in public final fields, with no checks and no logic of its own.
 */
package com.torletro.you.rtc;

import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;

import java.util.List;

/** A call's room: ICE servers, the side, constraints, and an offer and candidates it already holds. */
public class RoomInfo {
    /**
     * This list and the candidates list are stored as given, without a copy, so later changes made
     * by the caller show here.
     */
    public final List<PeerConnection.IceServer> iceServers;
    public final boolean initiator;
    /**
     * PeerConnectionClient.createPeerConnection reads iceServers, pcConstraints and
     * audioConstraints from this object.
     */
    public final MediaConstraints pcConstraints;
    public final MediaConstraints videoConstraints;
    /**
     * The constraints for the audio source behind the local audio track.
     */
    public final MediaConstraints audioConstraints;
    public final String roomUrl;
    public final String clientId;
    public final SessionDescription offer;
    public final List<IceCandidate> candidates;

    public RoomInfo(List<PeerConnection.IceServer> iceServers, boolean initiator, MediaConstraints pcConstraints,
                    MediaConstraints videoConstraints, MediaConstraints audioConstraints, String roomUrl,
                    String clientId, SessionDescription offer, List<IceCandidate> candidates) {
        this.iceServers = iceServers;
        this.initiator = initiator;
        this.pcConstraints = pcConstraints;
        this.videoConstraints = videoConstraints;
        this.audioConstraints = audioConstraints;
        this.roomUrl = roomUrl;
        this.clientId = clientId;
        this.offer = offer;
        this.candidates = candidates;
    }
}
