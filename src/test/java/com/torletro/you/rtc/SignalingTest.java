/*
 * Tests RTCSignaler without a server. The listener's callbacks and the signaler's message sender
 * both add to one queue, heard, so next() reads events in the order they happened. connect builds
 * a signaler for group 7 and connects it with the given ICE server JSON. Incoming signals go
 * through onSignalMessage as JSON whose payload fields are Base64 text. The last test checks
 * PeerConnectionClient.preferCodec on a two-section SDP.
 */
package com.torletro.you.rtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.android.vending.billing.util.Base64;
import com.torletro.you.database.MessageObj;
import com.torletro.you.friends.Group;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SignalingTest {
    /**
     * Holds room info, remote SDPs, candidates, errors prefixed with "error: ", and outgoing
     * messages, in arrival order.
     */
    final BlockingQueue<Object> heard = new LinkedBlockingQueue<>();
    final CallStateListener listener = new CallStateListener() {
        @Override
        public void onRoomConnected(RoomInfo roomInfo) {
            heard.add(roomInfo);
        }

        @Override
        public void onRemoteSessionDescription(SessionDescription sdp) {
            heard.add(sdp);
        }

        @Override
        public void onRemoteIceCandidate(String id, IceCandidate candidate) {
            heard.add(candidate);
        }

        // Adds nothing, so an open channel cannot be mistaken for another event.
        @Override
        public void onChannelOpen() {
        }

        @Override
        public void onPeerError(String error) {
            heard.add("error: " + error);
        }
    };

    RTCSignaler connect(boolean initiator, String iceServers) {
        Group group = new Group();
        group.groupId = 7;
        // The second argument queues each message the signaler sends, so tests can inspect it.
        RTCSignaler signaler = new RTCSignaler(listener, (msg, peerId) -> heard.add(msg), "1", "2", "call", group);
        signaler.connect("2", initiator, iceServers);
        return signaler;
    }

    /**
     * Waits up to 5 s; returns null when nothing arrived.
     */
    Object next() throws InterruptedException {
        return heard.poll(5, TimeUnit.SECONDS);
    }

    /**
     * Builds {"eventType": ..., "msg": {field: Base64(text)}}, the shape onSignalMessage reads.
     */
    static String wire(String eventType, String field, String text) throws Exception {
        JSONObject msg = new JSONObject().put(field, Base64.encode(text.getBytes("UTF-8")));
        return new JSONObject().put("eventType", eventType).put("msg", msg).toString();
    }

    @Test
    public void iceServersComeFromTheCallInfoWithCredentialsWhenBothAreGiven() throws Exception {
        // Four entries: a STUN server, a TURN server with un and ps, a TURN server with un only,
        // and one with no connectionString.
        connect(true, "[{\"connectionString\":\"stun:127.0.0.1:3478\"},"
                + "{\"connectionString\":\"turn:127.0.0.1:3478\",\"un\":\"u\",\"ps\":\"p\"},"
                + "{\"connectionString\":\"turn:127.0.0.1:80\",\"un\":\"u\"},{\"un\":\"x\"}]");
        RoomInfo room = (RoomInfo) next();
        // Three servers are kept, so the entry without a connectionString is dropped.
        assertEquals(3, room.iceServers.size());
        assertEquals("u", room.iceServers.get(1).username);
        // With un but no ps, no credentials are used, so the username is empty.
        assertEquals("", room.iceServers.get(2).username);
        assertTrue(room.initiator);
        // With no ICE server JSON, the signaler falls back to a list of five servers.
        connect(false, null);
        assertEquals(5, ((RoomInfo) next()).iceServers.size());
    }

    @Test
    public void signalsTravelAsBase64AndOnlyTheFirstMisfitIsReported() throws Exception {
        RTCSignaler signaler = connect(true, "[]");
        // Skips the RoomInfo from connect.
        next();
        String candidate = "candidate:1 1 udp 2122260223 127.0.0.1 50000 typ host generation 0";
        signaler.sendCandidate(new IceCandidate("audio", 0, candidate));
        MessageObj sent = (MessageObj) next();
        assertEquals(MessageObj.MessageType.RTC, sent.getMessageType());
        assertEquals("client.rtc.candidate", sent.getField("eventType"));
        // The label is the candidate's line index, 0, sent as text.
        assertEquals("0", sent.getField("label"));
        assertEquals(candidate, new String(Base64.decode(sent.getField("candidate")), "UTF-8"));

        // An answer is accepted because this signaler is the initiator.
        signaler.onSignalMessage(wire("answer", "sdp", "v=0\r\n"));
        SessionDescription answer = (SessionDescription) next();
        assertEquals(SessionDescription.Type.ANSWER, answer.type);
        assertEquals("v=0\r\n", answer.description);
        // An offer to the initiator is a misfit and is reported as an error.
        signaler.onSignalMessage(wire("offer", "sdp", "v=0\r\n"));
        assertTrue(((String) next()).startsWith("error: Received offer for call receiver"));
        // After that error, an empty message must produce nothing within 500 ms.
        signaler.onSignalMessage("{}");
        assertNull(heard.poll(500, TimeUnit.MILLISECONDS));
    }

    @Test
    public void preferCodecPutsTheCodecFirstInItsOwnSectionOnly() {
        // The audio section lists payloads 0, 103 and 111; the video section lists only 100.
        String sdp = "v=0\r\nm=audio 9 RTP/SAVPF 0 103 111\r\na=rtpmap:0 PCMU/8000\r\na=rtpmap:103 ISAC/16000\r\n"
                + "a=rtpmap:111 opus/48000/2\r\nm=video 9 RTP/SAVPF 100\r\na=rtpmap:100 VP8/90000\r\n";
        // Opus moves to the front of the audio m-line, and nothing else changes.
        assertEquals(sdp.replace("SAVPF 0 103 111", "SAVPF 111 0 103"), PeerConnectionClient.preferCodec(sdp, "opus", true));
        // With the third argument true, VP8, which appears only in the video section, leaves the
        // SDP unchanged.
        assertEquals(sdp, PeerConnectionClient.preferCodec(sdp, "VP8", true));
        // A codec absent from the SDP leaves it unchanged.
        assertEquals(sdp, PeerConnectionClient.preferCodec(sdp, "G722", true));
    }
}
