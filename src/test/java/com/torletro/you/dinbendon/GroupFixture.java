package com.torletro.you.dinbendon;

import com.torletro.stubs.server.Server;
import com.torletro.stubs.server.State;
import com.torletro.you.TestServer;
import com.torletro.you.activity.ulauncher.ULauncherActivity;
import com.torletro.you.chat.ChatConnectionManager;
import com.torletro.you.friends.ApiClient;
import com.torletro.you.friends.Group;

import org.json.JSONObject;
import org.robolectric.android.controller.ActivityController;

/**
 * The server stand-in with a group of two members and its album: Ann, the app's user, who opens
 * the app (its launcher signs her in to chat, so that the group's events reach the app, and its
 * friends tab loads her groups), and Bob. The group is the one the app keeps.
 */
public class GroupFixture {
    public final Server server;
    public final State.User ann;
    public final State.User bob;
    public final Group group;
    private final ActivityController<ULauncherActivity> launcher;

    public GroupFixture() throws Exception {
        server = TestServer.start();
        // Bob signs up before Ann. Each sign-up returns a token, and that token keys the user in
        // state.tokens.
        bob = server.state.tokens.get(TestServer.signUp(server));
        ann = server.state.tokens.get(TestServer.signUp(server));
        State.Group members = new State.Group();
        members.groupId = server.state.newId();
        members.displayName = "Lunch club";
        members.members.add(ann.userId);
        members.members.add(bob.userId);
        server.state.groups.put(members.groupId, members);
        // The album is made after the group is registered, and it carries the group's id.
        members.albumId = server.state.newAlbum(null, "Group", null, members.groupId).albumId;
        // Ann's launcher starts only once the group exists, so her friends tab loads it and
        // keptGroup can find it.
        launcher = TestServer.launch(ann);
        group = TestServer.keptGroup(members.groupId);
        // Waits for Ann's chat sign-in, so events from Bob's later posts reach the app.
        TestServer.waitFor(() -> ChatConnectionManager.getInstance().isConnected());
    }

    /** Bob posts an order to the group as the order screen does; its topic id. */
    public String bobPostsOrder(String description) throws Exception {
        return new JSONObject(new ApiClient().callApi("groupbulletin", "createTopic", TestServer.params("token", bob.token,
                "groupId", String.valueOf(group.groupId), "description", description, "components", "[]",
                "topicType", "Poll", "metadata", "{\"poll.multiple.choose\":false,\"isDinBenDon\":true}")).second)
                .getJSONObject("result").getString("topicId");
    }

    /** Bob deletes his order. */
    public void bobDeletesOrder(String topicId) {
        new ApiClient().callApi("groupbulletin", "deleteTopic", TestServer.params("token", bob.token, "topicId", topicId));
    }

    /** The reply of a groupbulletin call the app's user makes. */
    public JSONObject call(String method, String... nameValues) throws Exception {
        // Appends the token pair after the caller's pairs, e.g. ("topicId", "7") becomes
        // ("topicId", "7", "token", <Ann's token>).
        String[] params = java.util.Arrays.copyOf(nameValues, nameValues.length + 2);
        params[nameValues.length] = "token";
        params[nameValues.length + 1] = ann.token;
        return new JSONObject(new ApiClient().callApi("groupbulletin", method, TestServer.params(params)).second);
    }

    public void close() {
        // Closes in reverse of setup: launcher, then chat, then server.
        launcher.pause().stop().destroy();
        ChatConnectionManager.getInstance().disconnect();
        server.stop();
    }
}
