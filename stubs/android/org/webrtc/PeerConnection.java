/*
 * Keeps the whole session in Java fields that executor tasks and synchronized methods share, where
 * the WebRTC class forwards each call to a native peer connection.
 */
package org.webrtc;

import java.net.InetAddress;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

/**
 * Stand-in for the WebRTC engine (libjingle's org.webrtc.PeerConnection), whose served build needs
 * Android's native libraries. A plain engine that lets the program's calls run on this machine:
 * an offer has an audio section (an audio track added, or OfferToReceiveAudio) and a video section
 * (OfferToReceiveVideo) with the codecs below; an answer takes the offer's sections and codecs;
 * setting the local description gathers one host candidate per section on this machine's loopback
 * address (nothing listens on it); ICE is reported connected once both descriptions and a remote
 * candidate are set. It sends no media and contacts none of the ICE servers it is given.
 * Callbacks come on the factory's signalling thread.
 */
public class PeerConnection {
    public static class IceServer {
        public final String uri;
        public final String username;
        public final String password;

        public IceServer(String uri) {
            this(uri, "", "");
        }

        public IceServer(String uri, String username, String password) {
            this.uri = uri;
            this.username = username;
            this.password = password;
        }

        @Override
        public String toString() {
            return uri + "[" + username + ":" + password + "]";
        }
    }

    /**
     * Lacks COMPLETED, which WebRTC's enum has between CONNECTED and FAILED.
     */
    public enum IceConnectionState { NEW, CHECKING, CONNECTED, FAILED, DISCONNECTED, CLOSED }

    /**
     * Only two callbacks; WebRTC's Observer also reports signalling, gathering, stream and data
     * channel changes.
     */
    public interface Observer {
        void onIceConnectionChange(IceConnectionState newState);

        void onIceCandidate(IceCandidate candidate);
    }

    private static final String[] AUDIO_CODECS = {"111 opus/48000/2", "103 ISAC/16000", "9 G722/8000",
            "0 PCMU/8000", "8 PCMA/8000", "126 telephone-event/8000"};
    private static final String[] VIDEO_CODECS = {"100 VP8/90000", "107 H264/90000"};
    private static final SecureRandom random = new SecureRandom();

    private final Executor signalingThread;
    private final Observer observer;
    private final String ufrag = Long.toString(random.nextLong() & Long.MAX_VALUE, 36);
    private final int port = 49152 + random.nextInt(16384);
    /** Local audio track id to its SSRC. */
    private final Map<String, Long> ssrcs = new LinkedHashMap<String, Long>();
    private String streamLabel;
    private SessionDescription localDescription;
    private SessionDescription remoteDescription;
    private final List<IceCandidate> remoteCandidates = new ArrayList<IceCandidate>();
    private IceConnectionState iceConnectionState = IceConnectionState.NEW;
    private boolean closed;

    /**
     * The ICE server list is ignored, while WebRTC uses it to gather server-reflexive and relay
     * candidates.
     */
    PeerConnection(Executor signalingThread, List<IceServer> iceServers, Observer observer) {
        this.signalingThread = signalingThread;
        this.observer = observer;
    }

    public synchronized boolean addStream(MediaStream stream) {
        streamLabel = stream.label();
        for (AudioTrack track : stream.audioTracks) {
            ssrcs.put(track.id(), random.nextInt(Integer.MAX_VALUE) + 1L);
        }
        return true;
    }

    /**
     * The codec lists are fixed arrays rather than what an engine supports, and only mandatory
     * constraints are read.
     */
    public void createOffer(final SdpObserver sdpObserver, final MediaConstraints constraints) {
        signalingThread.execute(new Runnable() {
            @Override
            public void run() {
                StringBuilder sdp = header();
                if (!ssrcs.isEmpty() || asks(constraints, "OfferToReceiveAudio")) {
                    section(sdp, "audio", AUDIO_CODECS);
                }
                if (asks(constraints, "OfferToReceiveVideo")) {
                    section(sdp, "video", VIDEO_CODECS);
                }
                sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, sdp.toString()));
            }
        });
    }

    public void createAnswer(final SdpObserver sdpObserver, MediaConstraints constraints) {
        signalingThread.execute(new Runnable() {
            @Override
            public void run() {
                SessionDescription offer = remoteDescription;
                if (offer == null || offer.type != SessionDescription.Type.OFFER) {
                    sdpObserver.onCreateFailure("CreateAnswer can't be called before SetRemoteDescription with an offer.");
                    return;
                }
                StringBuilder sdp = header();
                for (List<String> section : sections(offer.description)) {
                    String[] mLine = section.get(0).split(" ");
                    List<String> codecs = new ArrayList<String>();
                    for (int i = 3; i < mLine.length; i++) {
                        String name = attribute(section, "a=rtpmap:" + mLine[i] + " ");
                        if (name != null) {
                            codecs.add(mLine[i] + " " + name);
                        }
                    }
                    section(sdp, mLine[0].substring(2), codecs.toArray(new String[0]));
                }
                sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, sdp.toString()));
            }
        });
    }

    public void setLocalDescription(final SdpObserver sdpObserver, final SessionDescription sdp) {
        signalingThread.execute(new Runnable() {
            @Override
            public void run() {
                if (closed) {
                    sdpObserver.onSetFailure("closed");
                    return;
                }
                localDescription = sdp;
                sdpObserver.onSetSuccess();
                // Candidates go out synchronously right after onSetSuccess and share one port;
                // WebRTC gathers in the background on its network interfaces and also reports
                // gathering state.
                String address = InetAddress.getLoopbackAddress().getHostAddress();
                List<List<String>> sections = sections(sdp.description);
                for (int i = 0; i < sections.size(); i++) {
                    observer.onIceCandidate(new IceCandidate(attribute(sections.get(i), "a=mid:"), i,
                            "candidate:" + (i + 1) + " 1 udp 2122260223 " + address + " " + port + " typ host generation 0"));
                }
                checkConnected();
            }
        });
    }

    public void setRemoteDescription(final SdpObserver sdpObserver, final SessionDescription sdp) {
        signalingThread.execute(new Runnable() {
            @Override
            public void run() {
                // Only the leading v=0 is checked, where WebRTC parses the whole description and
                // rejects malformed lines.
                if (closed || !sdp.description.startsWith("v=0")) {
                    sdpObserver.onSetFailure(closed ? "closed" : "Failed to parse SessionDescription.");
                    return;
                }
                remoteDescription = sdp;
                sdpObserver.onSetSuccess();
                checkConnected();
            }
        });
    }

    /** False for a candidate that can't be parsed, or before the remote description is set. */
    public synchronized boolean addIceCandidate(IceCandidate candidate) {
        // Only the candidate: prefix is checked; the candidate's mid and line index are not
        // matched against the remote description as WebRTC does.
        if (closed || remoteDescription == null || !candidate.sdp.startsWith("candidate:")) {
            return false;
        }
        remoteCandidates.add(candidate);
        signalingThread.execute(new Runnable() {
            @Override
            public void run() {
                checkConnected();
            }
        });
        return true;
    }

    /**
     * One report per local and remote track (SSRC, track id; no media flows, so no bytes) and, once
     * connected, the candidate pair in use.
     */
    public boolean getStats(final StatsObserver statsObserver, final MediaStreamTrack track) {
        if (closed) {
            return false;
        }
        signalingThread.execute(new Runnable() {
            @Override
            public void run() {
                List<StatsReport> reports = new ArrayList<StatsReport>();
                for (Map.Entry<String, Long> local : ssrcs.entrySet()) {
                    if (track == null || track.id().equals(local.getKey())) {
                        reports.add(ssrcReport(local.getValue(), local.getKey(), "send", "Sent"));
                    }
                }
                if (remoteDescription != null) {
                    for (List<String> section : sections(remoteDescription.description)) {
                        for (String line : section) {
                            String[] ssrc = line.startsWith("a=ssrc:") ? line.substring(7).split(" ") : null;
                            if (ssrc != null && ssrc.length == 3 && (track == null || track.id().equals(ssrc[2]))) {
                                reports.add(ssrcReport(Long.parseLong(ssrc[0]), ssrc[2], "recv", "Received"));
                            }
                        }
                    }
                }
                if (iceConnectionState == IceConnectionState.CONNECTED) {
                    String[] remote = remoteCandidates.get(0).sdp.split(" ");
                    reports.add(new StatsReport("Conn-audio-1-0", "googCandidatePair", new StatsReport.Value[] {
                            new StatsReport.Value("googActiveConnection", "true"),
                            new StatsReport.Value("googLocalAddress", InetAddress.getLoopbackAddress().getHostAddress() + ":" + port),
                            new StatsReport.Value("googRemoteAddress", remote[4] + ":" + remote[5]),
                            new StatsReport.Value("googTransportType", "udp")}));
                }
                statsObserver.onComplete(reports.toArray(new StatsReport[0]));
            }
        });
        return true;
    }

    /**
     * Only flags change: tasks already queued still run, where WebRTC's dispose frees the native
     * connection.
     */
    public synchronized void dispose() {
        closed = true;
        iceConnectionState = IceConnectionState.CLOSED;
    }

    /**
     * CHECKING and CONNECTED are reported back to back with no connectivity checks, and the state
     * never moves on to FAILED or DISCONNECTED.
     */
    private synchronized void checkConnected() {
        if (!closed && iceConnectionState == IceConnectionState.NEW && localDescription != null
                && remoteDescription != null && !remoteCandidates.isEmpty()) {
            iceConnectionState = IceConnectionState.CHECKING;
            observer.onIceConnectionChange(iceConnectionState);
            iceConnectionState = IceConnectionState.CONNECTED;
            observer.onIceConnectionChange(iceConnectionState);
        }
    }

    private static StatsReport ssrcReport(long ssrc, String trackId, String direction, String counted) {
        return new StatsReport("ssrc_" + ssrc + "_" + direction, "ssrc", new StatsReport.Value[] {
                new StatsReport.Value("ssrc", String.valueOf(ssrc)),
                new StatsReport.Value("googTrackId", trackId),
                new StatsReport.Value("bytes" + counted, "0"),
                new StatsReport.Value("packets" + counted, "0")});
    }

    private static boolean asks(MediaConstraints constraints, String key) {
        for (MediaConstraints.KeyValuePair pair : constraints.mandatory) {
            if (pair.getKey().equals(key)) {
                return Boolean.parseBoolean(pair.getValue());
            }
        }
        return false;
    }

    private StringBuilder header() {
        return new StringBuilder("v=0\r\no=- ").append(random.nextLong() & Long.MAX_VALUE)
                .append(" 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
    }

    /** One media section; codecs are "payload name/clock[/channels]". */
    private void section(StringBuilder sdp, String media, String[] codecs) {
        sdp.append("m=").append(media).append(" 9 UDP/TLS/RTP/SAVPF");
        for (String codec : codecs) {
            sdp.append(' ').append(codec.split(" ")[0]);
        }
        boolean sends = media.equals("audio") && !ssrcs.isEmpty();
        sdp.append("\r\nc=IN IP4 0.0.0.0\r\na=ice-ufrag:").append(ufrag).append("\r\na=ice-pwd:").append(ufrag).append(ufrag)
                .append("\r\na=mid:").append(media).append(sends ? "\r\na=sendrecv" : "\r\na=recvonly").append("\r\na=rtcp-mux\r\n");
        for (String codec : codecs) {
            sdp.append("a=rtpmap:").append(codec).append("\r\n");
        }
        if (sends) {
            for (Map.Entry<String, Long> track : ssrcs.entrySet()) {
                sdp.append("a=ssrc:").append(track.getValue()).append(" msid:").append(streamLabel).append(' ')
                        .append(track.getKey()).append("\r\n");
            }
        }
    }

    /** The media sections of an SDP, each a list of its lines starting with the "m=" line. */
    private static List<List<String>> sections(String sdp) {
        List<List<String>> sections = new ArrayList<List<String>>();
        for (String line : sdp.split("\r\n")) {
            if (line.startsWith("m=")) {
                sections.add(new ArrayList<String>());
            }
            if (!sections.isEmpty()) {
                sections.get(sections.size() - 1).add(line);
            }
        }
        return sections;
    }

    private static String attribute(List<String> section, String prefix) {
        for (String line : section) {
            if (line.startsWith(prefix)) {
                return line.substring(prefix.length());
            }
        }
        return null;
    }
}
