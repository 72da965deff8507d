/*
 * Drives the call screen end to end against the local test server. Ann is the app's signed-in chat
 * user, and Bob is a Peer: his own XMPP client that sends and reads the JSON messages the app
 * exchanges. Outgoing calls start from the chat menu, and incoming ones start from an "RTC" invite
 * that makes the app start RTCActivity. Tests then trade Base64 SDP offers, answers and candidates
 * and watch the "Call" status messages: normal, timeout, busy and reject. The await helper idles
 * the main looper between checks, because Robolectric runs posted work only when the looper is
 * idled.
 */
package com.torletro.you.rtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.android.vending.billing.util.Base64;
import com.torletro.U.R;
import com.torletro.stubs.server.Server;
import com.torletro.stubs.server.State;
import com.torletro.you.FriendManager;
import com.torletro.you.Globals;
import com.torletro.you.TestServer;
import com.torletro.you.activity.ChatDialogActivity;
import com.torletro.you.chat.ChatConnectionManager;
import com.torletro.you.chat.MessageStore;
import com.torletro.you.database.MessageObj;
import com.torletro.you.friends.Group;
import com.torletro.you.friends.UserInfo;
import com.torletro.you.utility.CLUtility;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.webrtc.VideoRendererGui;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class RTCActivityTest {
    /**
     * A minimal audio SDP that offers PCMU (payload 0) and opus (111); its a=ssrc line gives the
     * media the track id ARDAMSa0.
     */
    static final String OFFER = "v=0\r\no=- 7 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\nm=audio 9 UDP/TLS/RTP/SAVPF 0 111\r\n"
            + "a=mid:audio\r\na=sendrecv\r\na=rtpmap:0 PCMU/8000\r\na=rtpmap:111 opus/48000/2\r\na=ssrc:42 msid:ARDAMS ARDAMSa0\r\n";
    /**
     * The answer keeps only opus: "SAVPF 0 111" becomes "SAVPF 111".
     */
    static final String ANSWER = OFFER.replace("SAVPF 0 111", "SAVPF 111");
    /**
     * A host candidate on loopback; like the SDPs, it is sent Base64-encoded.
     */
    static final String CANDIDATE = "candidate:1 1 udp 2122260223 127.0.0.1 50000 typ host generation 0";

    /**
     * The Robolectric application, used for granting permissions, reading system services and
     * picking up started activities.
     */
    Application app = RuntimeEnvironment.getApplication();
    Server server;
    State.User ann;
    Peer bob;
    /** Ann's one-to-one chat with Bob. */
    Group chat;
    /**
     * Kept as fields so tearDown can destroy whatever screens a test built; each stays null when
     * the test built none.
     */
    ActivityController<RTCActivity> controller;
    ActivityController<ChatDialogActivity> chatScreen;

    @Before
    public void setUp() throws Exception {
        server = TestServer.start();
        // The first account signed up becomes Bob's; his Peer connection is made only after Ann's
        // chat is authenticated.
        State.User peer = server.state.tokens.get(TestServer.signUp(server));
        ann = server.state.tokens.get(TestServer.signUp(server));
        // The app's saved user info carries only Ann's id.
        UserInfo me = new UserInfo();
        me.userId = ann.userId;
        CLUtility.saveUserInfo(app, me);
        // Grants the microphone permission voice calls need, so no permission prompt is involved.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        chat = chatWith(peer, "Bob");
        // Signs Ann's chat connection in; tests that need it offline disconnect it or drop it
        // afterwards.
        ChatConnectionManager.getInstance().authenticate(ann.tempId, ann.token, false, null);
        bob = new Peer(server, peer);
    }

    @After
    public void tearDown() {
        // Each screen is walked back through pause, stop and destroy before the chat connection
        // and the server go away.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        if (chatScreen != null) {
            chatScreen.pause().stop().destroy();
        }
        // Bob's client is closed before the server it talks to is stopped.
        bob.close();
        ChatConnectionManager.getInstance().disconnect();
        server.stop();
    }

    /** A chat of Ann's with the user, on the server and as the app holds it. */
    Group chatWith(State.User user, String name) {
        State.Group members = new State.Group();
        // not the server's next id: the chat's messages stay apart from other tests' chats in MessageStore
        members.groupId = String.valueOf(1000000 + (long) (Math.random() * 1e9));
        members.members.add(ann.userId);
        members.members.add(user.userId);
        server.state.groups.put(members.groupId, members);
        Group group = new Group();
        // groupId and chatId are the same number, so messages Bob sends with chat.chatId carry the
        // server group's id.
        group.groupId = group.chatId = Long.parseLong(members.groupId);
        // The other member's id, which the app uses to look the contact up.
        group.userId = user.userId;
        group.displayName = name;
        return group;
    }

    /** Ann opens her chat with Bob; it fetches Bob's info from the server when the app has none, and keeps it. */
    ChatDialogActivity openChat() {
        // The chat is passed as the "Group" extra; setup() runs create, start and resume.
        chatScreen = Robolectric.buildActivity(ChatDialogActivity.class,
                new Intent(app, ChatDialogActivity.class).putExtra("Group", chat)).setup();
        return chatScreen.get();
    }

    /** Ann picks the free call in the menu of her chat with Bob; the call screen opens from what it starts. */
    RTCActivity call() {
        openChat().findViewById(R.id.chatMenuBtn).performClick();
        // The chat menu opens as a dialog, so the free-call item is found on the latest dialog.
        ShadowDialog.getLatestDialog().findViewById(R.id.chatMenuFreeCall).performClick();
        // Robolectric only records the started intent, so the test builds the call screen from it.
        controller = Robolectric.buildActivity(RTCActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        return controller.get();
    }

    /** Bob calls Ann, who has her chat with him open. */
    RTCActivity incomingCall(String callId, String callType) throws Exception {
        // Set on the server record before the chat fetches Bob's info, so the screens show "Bob".
        bob.user.displayName = "Bob";
        openChat();
        // Waits until the app has stored Bob as a friend, so the incoming call has a name to show.
        await(() -> FriendManager.getInstance().getFriend(bob.user.userId) != null);
        return ring(callId, callType);
    }

    /** Bob's invite in his chat with Ann: the call screen opens from the intent the chat connection starts. */
    RTCActivity ring(String callId, String callType) throws Exception {
        // The invite names Bob as caller and Ann as callee, inside their shared chat.
        bob.send(chat.chatId, "RTC", "eventType", "client.rtc.invite", "callerId", bob.user.userId,
                "calleeId", ann.userId, "callId", callId, "callType", callType);
        // A one-element array lets the lambda hand the found intent back out.
        final Intent[] started = new Intent[1];
        // The assignment inside the condition keeps the first non-null intent and ends the wait.
        await(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
        controller = Robolectric.buildActivity(RTCActivity.class, started[0]).setup();
        return controller.get();
    }

    /** Runs the main thread until the condition holds, for 10 s at most. */
    static void await(Callable<Boolean> condition) throws Exception {
        // 500 rounds with a 20 ms sleep each come to about 10 s; each round idles the main looper
        // so posted work runs.
        for (int i = 0; i < 500; i++) {
            if (condition.call()) {
                return;
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        fail("timed out");
    }

    /**
     * SDPs and candidates travel as Base64 of their UTF-8 text.
     */
    static String decode(String base64) throws Exception {
        return new String(Base64.decode(base64), "UTF-8");
    }

    static String text(RTCActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void callIsAcceptedConnectsAndHangUpSendsOneNormalStatusWithDuration() throws Exception {
        // The debug setting makes the screen show send statistics, which are checked below; it is
        // removed at the end of the test.
        Globals.settings.edit().putBoolean("voiceCallDebug", true).commit();
        final RTCActivity screen = call();
        JSONObject invite = bob.next("RTC", "client.rtc.invite");
        // Ann places the call, so she is the caller and Bob is the callee.
        assertEquals(ann.userId, invite.getString("callerId"));
        assertEquals(bob.user.userId, invite.getString("calleeId"));
        assertEquals("voice", invite.getString("callType"));
        String callId = invite.getString("callId");
        await(() -> "Calling…".equals(text(screen, R.id.status))); // set once the call setup task ends

        // Bob accepts; as the caller, Ann then sends the offer and her candidates.
        bob.send(chat.chatId, "RTC", "eventType", "client.rtc.accept", "callerId", ann.userId,
                "calleeId", bob.user.userId, "callId", callId);
        JSONObject offer = bob.next("RTC", "client.rtc.offer");
        assertEquals(callId, offer.getString("callId"));
        // The trailing space after 111 shows opus is listed first, with other payloads after it.
        assertTrue(decode(offer.getString("sdp")).contains("m=audio 9 UDP/TLS/RTP/SAVPF 111 "));
        JSONObject candidate = bob.next("RTC", "client.rtc.candidate");
        // The candidate's id is the media section's mid, "audio".
        assertEquals("audio", candidate.getString("id"));
        assertTrue(decode(candidate.getString("candidate")).endsWith("typ host generation 0"));

        // Bob's answer and candidate complete the exchange, so the connection can come up.
        bob.send(chat.chatId, "RTC", "eventType", "client.rtc.answer", "callId", callId,
                "sdp", Base64.encode(ANSWER.getBytes("UTF-8")));
        bob.send(chat.chatId, "RTC", "eventType", "client.rtc.candidate", "callId", callId, "id", "audio",
                "label", "0", "candidate", Base64.encode(CANDIDATE.getBytes("UTF-8")));
        await(() -> screen.connected);
        Thread.sleep(1100); // the call timer reads the wall clock
        // Advancing the looper by one second runs the timer's next tick; with 1.1 s of wall time
        // passed, it shows "00:01".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("00:01", text(screen, R.id.status));
        await(() -> text(screen, R.id.send_stat).contains("TrackId=ARDAMSa0"));

        // Hanging up must produce exactly one "Call" status: normal, with the call id and a
        // duration covering the 1.1 s slept while connected.
        screen.findViewById(R.id.button_disconnect).performClick();
        JSONObject hangUp = bob.next("Call", null);
        assertEquals("normal", hangUp.getString("status"));
        assertEquals(callId, hangUp.getString("callId"));
        assertTrue(hangUp.getLong("duration") >= 1100);
        // A second status within one second would fail here.
        assertNull(bob.next("Call", null, 1000));
        Globals.settings.edit().remove("voiceCallDebug").commit();
    }

    @Test
    public void unansweredCallSendsTimeoutAfterAMinuteAndTellsNoAnswer() throws Exception {
        RTCActivity screen = call();
        String callId = bob.next("RTC", "client.rtc.invite").getString("callId");
        // Advancing 59 s of looper time must not yet send the timeout; the next second reaches 60
        // s and must send it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
        assertNull(bob.next("Call", null, 500));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        JSONObject status = bob.next("Call", null);
        assertEquals("timeout", status.getString("status"));
        assertEquals(callId, status.getString("callId"));
        // The screen finishes and starts the error screen, which names the callee from the chat's
        // displayName.
        await(screen::isFinishing);

        Intent error = shadowOf(app).getNextStartedActivity();
        assertEquals(RTCErrorActivity.class.getName(), error.getComponent().getClassName());
        RTCErrorActivity errorScreen = Robolectric.buildActivity(RTCErrorActivity.class, error).setup().get();
        assertEquals("Bob", ((TextView) errorScreen.findViewById(R.id.name)).getText().toString());
        assertEquals("No answer.", ((TextView) errorScreen.findViewById(R.id.message)).getText().toString());
    }

    @Test
    public void secondCallerGetsBusy() throws Exception {
        RTCActivity screen = call();
        bob.next("RTC", "client.rtc.invite");
        // Carl gets his own account, chat with Ann and client, so his invite arrives while Ann's
        // call to Bob is still ringing.
        State.User carl = server.state.tokens.get(TestServer.signUp(server));
        Group carlsChat = chatWith(carl, "Carl");
        Peer carlsPhone = new Peer(server, carl);
        try {
            carlsPhone.send(carlsChat.chatId, "RTC", "eventType", "client.rtc.invite", "callerId", carl.userId,
                    "calleeId", ann.userId, "callId", "call-2", "callType", "voice");
            final Intent[] started = new Intent[1];
            await(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
            controller.newIntent(started[0]); // the running call screen is singleTask
            // Carl must get a busy status with his own call id and the caller and callee ids of
            // his invite.
            JSONObject busy = carlsPhone.next("Call", null);
            assertEquals("busy", busy.getString("status"));
            assertEquals("call-2", busy.getString("callId"));
            assertEquals(carl.userId, busy.getString("callerId"));
            assertEquals(ann.userId, busy.getString("calleeId"));
            // The busy reply must leave Ann's first call running.
            assertFalse(screen.isFinishing());
        } finally {
            // Carl's client is closed even when an assertion fails.
            carlsPhone.close();
        }
    }

    @Test
    public void incomingCallIsAnsweredAndEndsWhenThePeerHangsUp() throws Exception {
        final RTCActivity screen = incomingCall("call-1", "voice");
        // An incoming call shows the caller's name, an "Incoming call" status and the chat button.
        assertEquals("Bob", text(screen, R.id.name));
        assertEquals("Incoming call", text(screen, R.id.status));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.button_chat).getVisibility());
        // The test waits for the screen's audio manager before pressing buttons.
        await(() -> screen.audioManager != null);

        // Accepting makes Ann the callee, so Bob sends the offer and Ann replies with an answer.
        screen.findViewById(R.id.button_accept).performClick();
        JSONObject accept = bob.next("RTC", "client.rtc.accept");
        assertEquals("call-1", accept.getString("callId"));
        assertEquals(ann.userId, accept.getString("calleeId"));
        bob.send(chat.chatId, "RTC", "eventType", "client.rtc.offer", "callId", "call-1",
                "sdp", Base64.encode(OFFER.getBytes("UTF-8")));
        bob.send(chat.chatId, "RTC", "eventType", "client.rtc.candidate", "callId", "call-1", "id", "audio",
                "label", "0", "candidate", Base64.encode(CANDIDATE.getBytes("UTF-8")));
        JSONObject answer = bob.next("RTC", "client.rtc.answer");
        // Ann's answer lists opus (111) before PCMU (0), though the offer listed them the other
        // way round.
        assertTrue(decode(answer.getString("sdp")).contains("m=audio 9 UDP/TLS/RTP/SAVPF 111 0\r\n"));
        await(() -> screen.connected);

        // Bob hangs up with a normal status; the screen must finish and send its own normal status
        // back.
        bob.send(chat.chatId, "Call", "callerId", bob.user.userId, "calleeId", ann.userId, "callId", "call-1",
                "status", "normal", "duration", 5000, "callType", "voice");
        await(screen::isFinishing);
        assertEquals("normal", bob.next("Call", null).getString("status"));
    }

    @Test
    public void vibratingCallShowsTheControlsAndGoesDarkAtTheEar() throws Exception {
        AudioManager audio = app.getSystemService(AudioManager.class);
        // In vibrate mode, the incoming call is expected to vibrate.
        audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        // The proximity sensor, with a maximum range of 5, is registered before the screen opens
        // so the screen can find it.
        Sensor proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
        shadowOf(proximity).setMaximumRange(5);
        SensorManager sensors = app.getSystemService(SensorManager.class);
        shadowOf(sensors).addSensor(proximity);
        final RTCActivity screen = incomingCall("call-4", "video");
        await(() -> screen.audioManager != null);
        assertTrue(shadowOf(app.getSystemService(Vibrator.class)).isVibrating());

        View speaker = screen.findViewById(R.id.speaker);
        // Each tap toggles the speakerphone: on, then off again.
        speaker.performClick();
        assertTrue(audio.isSpeakerphoneOn());
        speaker.performClick();
        assertFalse(audio.isSpeakerphoneOn());
        screen.findViewById(R.id.button_scaling_mode).performClick();
        assertEquals(VideoRendererGui.ScalingType.SCALE_ASPECT_FIT, screen.scalingType);

        // A reading of 0, below the maximum range, counts as at the ear: the black overlay shows
        // and the menu bar hides.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(proximity)
                .setValues(new float[] {0}).setTimestamp(1).build());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.screenoff).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.menubar).getVisibility());
        // A reading of 5, equal to the maximum range, counts as away from the ear and removes the
        // overlay.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(proximity)
                .setValues(new float[] {5}).setTimestamp(2).build());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, screen.findViewById(R.id.screenoff).getVisibility());
        // Restores the ringer mode for later tests.
        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
    }

    @Test
    public void declineWithTextSendsRejectAndTheTextThenOpensTheChat() throws Exception {
        final RTCActivity screen = incomingCall("call-3", "voice");
        await(() -> screen.audioManager != null);
        screen.findViewById(R.id.button_chat).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        // Declining sends the reject status first, then the chosen text as a "Text" message.
        assertEquals("reject", bob.next("Call", null).getString("status"));
        assertEquals("I am in a meeting", bob.next("Text", null).getString("text"));
        await(screen::isFinishing);
        // After declining, the screen opens the chat with Bob, passing the same chat id.
        Intent chatScreen = shadowOf(app).getNextStartedActivity();
        assertEquals(ChatDialogActivity.class.getName(), chatScreen.getComponent().getClassName());
        assertEquals(chat.chatId, ((Group) chatScreen.getParcelableExtra("Group")).chatId);

        // Ann leaves a draft in that chat; it is kept as her chat with Bob, so his next call rings as his.
        ActivityController<ChatDialogActivity> opened = Robolectric.buildActivity(ChatDialogActivity.class, chatScreen).setup();
        ((EditText) opened.get().findViewById(R.id.chatInputEdit)).setText("call you later");
        opened.pause().stop().destroy();
        // Waits until the chat is stored under its chat id, so the next invite can be matched to
        // Bob.
        await(() -> FriendManager.getGroupDao().getGroupByChatId(chat.chatId) != null);
        // The old call screen is destroyed before ring() reuses the controller field.
        controller.pause().stop().destroy();
        RTCActivity again = ring("call-5", "voice");
        assertEquals("Bob", text(again, R.id.name));
        assertEquals("Incoming call", text(again, R.id.status));
        assertFalse(again.isFinishing());
    }

    /** Ann's chat connection is lost: the same user signs in elsewhere. Returns that other sign-in. */
    XMPPConnection dropAnnsChat() throws Exception {
        // A second sign-in with Ann's credentials, using the resource "U".
        ConnectionConfiguration config = new ConnectionConfiguration("127.0.0.1", 15223, server.relay.domain);
        config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
        XMPPConnection elsewhere = new XMPPConnection(config);
        elsewhere.connect();
        elsewhere.login(ann.tempId, ann.token, "U");
        // Returns only after the app's connection reports it is lost.
        await(() -> !ChatConnectionManager.getInstance().isConnected());
        return elsewhere;
    }

    @Test
    public void offlineScreenWarnsAndSendsTheAcceptOnceTheChatIsBack() throws Exception {
        final RTCActivity screen = incomingCall("call-5", "voice");
        await(() -> screen.audioManager != null);
        XMPPConnection elsewhere = dropAnnsChat();
        // While the chat is down, the call screen shows its warning.
        await(() -> screen.findViewById(R.id.warning).getVisibility() == View.VISIBLE);
        screen.findViewById(R.id.button_accept).performClick();
        // An accept pressed while offline must not reach Bob.
        assertNull(bob.next("RTC", "client.rtc.accept", 1000));

        // Once Ann signs in again, the held accept must go out and the warning must clear.
        ChatConnectionManager.getInstance().authenticate(ann.tempId, ann.token, false, null);
        assertEquals("call-5", bob.next("RTC", "client.rtc.accept").getString("callId"));
        await(() -> screen.findViewById(R.id.warning).getVisibility() == View.GONE);
        // Closes the other sign-in.
        elsewhere.disconnect();
    }

    @Test
    public void offlineTextReplyIsKeptAndTheScreenCloses() throws Exception {
        final RTCActivity screen = incomingCall("call-6", "voice");
        await(() -> screen.audioManager != null);
        // Drops Ann's chat, then closes the other sign-in at once, so the app stays offline.
        dropAnnsChat().disconnect();
        screen.findViewById(R.id.button_chat).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Item 0 is expected to be "Can't talk right now".
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        await(() -> {
            // Offline, the reply is expected to be kept as the latest message to Bob.
            List<MessageObj> kept = MessageStore.getInstance().getMessages(bob.user.userId);
            return kept.get(kept.size() - 1).getContent().equals("Can't talk right now");
        });
        assertTrue(screen.isFinishing());
    }

    @Test
    public void callWithoutChatConnectionEndsAtOnceAndTellsSo() throws Exception {
        // Without a chat connection, starting a call must end the screen at once.
        ChatConnectionManager.getInstance().disconnect();
        RTCActivity screen = call();
        assertTrue(screen.isFinishing());
        // Destroyed here and nulled so tearDown does not destroy it a second time.
        controller.pause().stop().destroy();
        controller = null;
        Intent error = shadowOf(app).getNextStartedActivity();
        // The error screen is started with the UNABLE_MAKE_CALL type.
        assertEquals(RTCErrorActivity.ErrorType.UNABLE_MAKE_CALL.toString(), error.getStringExtra("type"));
        // No RTC message may reach Bob.
        assertNull(bob.next("RTC", null, 500));
    }
}
