package com.torletro.you.rtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.android.vending.billing.util.Base64;
import com.torletro.U.R;
import com.torletro.stubs.server.Server;
import com.torletro.stubs.server.State;
import com.torletro.you.TestServer;
import com.torletro.you.chat.ChatConnectionManager;
import com.torletro.you.friends.Group;
import com.torletro.you.friends.UserInfo;
import com.torletro.you.utility.CLUtility;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class RTCActivityTest {
    static final String ANSWER = "v=0\r\no=- 7 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\nm=audio 9 UDP/TLS/RTP/SAVPF 111\r\n"
            + "a=mid:audio\r\na=sendrecv\r\na=rtpmap:111 opus/48000/2\r\na=ssrc:42 msid:ARDAMS ARDAMSa0\r\n";
    static final String CANDIDATE = "candidate:1 1 udp 2122260223 127.0.0.1 50000 typ host generation 0";

    Server server;
    State.User ann;
    Peer bob;
    /** Ann's one-to-one chat with Bob. */
    Group chat;

    @Before
    public void setUp() throws Exception {
        server = TestServer.start();
        State.User peer = server.state.tokens.get(TestServer.signUp(server));
        ann = server.state.tokens.get(TestServer.signUp(server));
        Application app = RuntimeEnvironment.getApplication();
        UserInfo me = new UserInfo();
        me.userId = ann.userId;
        CLUtility.saveUserInfo(app, me);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        chat = chatWith(peer, "Bob");
        ChatConnectionManager.getInstance().authenticate(ann.tempId, ann.token, false, null);
        bob = new Peer(server, peer);
    }

    @After
    public void tearDown() {
        bob.close();
        ChatConnectionManager.getInstance().disconnect();
        server.stop();
    }

    /** A chat of Ann's with the user, on the server and as the app holds it. */
    Group chatWith(State.User user, String name) {
        State.Group members = new State.Group();
        members.groupId = server.state.newId();
        members.members.add(ann.userId);
        members.members.add(user.userId);
        server.state.groups.put(members.groupId, members);
        Group group = new Group();
        group.groupId = group.chatId = Long.parseLong(members.groupId);
        group.userId = user.userId;
        group.displayName = name;
        return group;
    }

    ActivityController<RTCActivity> call(boolean initiator, String callId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RTCActivity.class)
                .putExtra("GROUP", chat).putExtra("INITIATOR", initiator).putExtra("VOICE_ONLY", true)
                .putExtra("CALLID", callId);
        return Robolectric.buildActivity(RTCActivity.class, intent).setup();
    }

    static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(condition.call());
    }

    static String decode(String base64) throws Exception {
        return new String(Base64.decode(base64), "UTF-8");
    }

    @Test
    public void callIsAcceptedConnectsAndHangUpSendsOneNormalStatusWithDuration() throws Exception {
        final RTCActivity screen = call(true, null).get();
        JSONObject invite = bob.next("RTC", "client.rtc.invite");
        assertEquals(ann.userId, invite.getString("callerId"));
        assertEquals(bob.user.userId, invite.getString("calleeId"));
        assertEquals("voice", invite.getString("callType"));
        String callId = invite.getString("callId");
        final TextView status = screen.findViewById(R.id.status);
        assertEquals("Calling…", status.getText().toString());

        bob.send(chat.chatId, "RTC", "eventType", "client.rtc.accept", "callerId", ann.userId,
                "calleeId", bob.user.userId, "callId", callId);
        JSONObject offer = bob.next("RTC", "client.rtc.offer");
        assertEquals(callId, offer.getString("callId"));
        assertTrue(decode(offer.getString("sdp")).contains("m=audio 9 UDP/TLS/RTP/SAVPF 111 "));
        JSONObject candidate = bob.next("RTC", "client.rtc.candidate");
        assertEquals("audio", candidate.getString("id"));
        assertTrue(decode(candidate.getString("candidate")).endsWith("typ host generation 0"));

        bob.send(chat.chatId, "RTC", "eventType", "client.rtc.answer", "callId", callId,
                "sdp", Base64.encode(ANSWER.getBytes("UTF-8")));
        bob.send(chat.chatId, "RTC", "eventType", "client.rtc.candidate", "callId", callId, "id", "audio",
                "label", "0", "candidate", Base64.encode(CANDIDATE.getBytes("UTF-8")));
        await(() -> screen.connected);
        Thread.sleep(1100); // the call timer reads the wall clock
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("00:01", status.getText().toString());

        screen.findViewById(R.id.button_disconnect).performClick();
        JSONObject hangUp = bob.next("Call", null);
        assertEquals("normal", hangUp.getString("status"));
        assertEquals(callId, hangUp.getString("callId"));
        assertTrue(hangUp.getLong("duration") >= 1100);
        assertNull(bob.next("Call", null, 1000));
    }
}
