package com.torletro.stubs.server;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Server stand-in, modules "friend" and "invite": friends, friend invitations (sent, received,
 * accepted, declined, cancelled) and finding a user by public id. Each change pushes its event
 * ("friend.friend.created", "invite.friend.*") to the other user, with the acting user as sender;
 * an add tells both users, each with the other as sender.
 */
class FriendModule implements Module {
    @Override
    public Reply call(Call call) throws Exception {
        State state = call.server.state;
        State.User self = call.user();
        switch (call.method) {
            case "listFriends": {
                List<JSONObject> friends = new ArrayList<>();
                for (String userId : state.friendsOf(self.userId)) {
                    friends.add(state.users.get(userId).toJson().put("isHidden", false));
                }
                return Reply.list(friends);
            }
            case "add": {
                State.User other = user(state, call.need("userId"));
                // Adding yourself is answered, and changes nothing. Each of the two hears of the
                // other; an invitation between them is settled: accepted for its inviter,
                // withdrawn for its invitee.
                if (other != self && state.friendsOf(self.userId).add(other.userId)) {
                    state.friendsOf(other.userId).add(self.userId);
                    push(call, "friend.friend.created", self, other);
                    push(call, "friend.friend.created", other, self);
                    for (State.Invitation invitation : new ArrayList<>(state.invitations.values())) {
                        State.User inviter = state.users.get(invitation.inviterId);
                        State.User invitee = state.users.get(invitation.inviteeId);
                        if ((inviter == self && invitee == other) || (inviter == other && invitee == self)) {
                            state.invitations.remove(invitation.inviteId);
                            push(call, "invite.friend.accepted", invitee, inviter);
                            push(call, "invite.friend.canceled", inviter, invitee);
                        }
                    }
                }
                return Reply.ok(new JSONObject());
            }
            case "invite":
                return invite(call, self, byIdOrPublicId(state, call.need("invitee")));
            case "inviteFriend":
                return invite(call, self, user(state, call.need("inviteeId")));
            case "listSelfInvitations":
            case "listSentInvitations": {
                boolean received = call.method.equals("listSelfInvitations");
                List<JSONObject> invitations = new ArrayList<>();
                for (State.Invitation invitation : state.invitations.values()) {
                    if ((received ? invitation.inviteeId : invitation.inviterId).equals(self.userId)) {
                        State.User other = state.users.get(received ? invitation.inviterId : invitation.inviteeId);
                        invitations.add(other.toJson().put("inviteId", invitation.inviteId));
                    }
                }
                return Reply.list(invitations);
            }
            case "acceptInvitations":
            case "declineInvitations": {
                State.Invitation invitation = invitation(state, call, self.userId, true);
                State.User inviter = state.users.get(invitation.inviterId);
                if (call.method.equals("acceptInvitations")) {
                    state.friendsOf(self.userId).add(inviter.userId);
                    state.friendsOf(inviter.userId).add(self.userId);
                    push(call, "invite.friend.accepted", self, inviter);
                    push(call, "friend.friend.created", self, inviter);
                } else {
                    push(call, "invite.friend.denied", self, inviter);
                }
                return Reply.ok(new JSONObject());
            }
            case "cancelInvitations": {
                State.Invitation invitation = invitation(state, call, self.userId, false);
                push(call, "invite.friend.canceled", self, state.users.get(invitation.inviteeId));
                return Reply.ok(new JSONObject());
            }
            case "friendInfoViaPublicID": {
                String publicId = call.need("publicId");
                for (State.User user : state.users.values()) {
                    if (publicId.equals(user.publicId)) {
                        return Reply.result(user.toJson());
                    }
                }
                throw new Failure(404, "NoSuchUser");
            }
            default:
                throw new Failure(404, "NoSuchCall");
        }
    }

    /** A new invitation from self, unless the two are already friends or one is pending; 400 for yourself. */
    private static Reply invite(Call call, State.User self, State.User invitee) throws Exception {
        State state = call.server.state;
        if (invitee == self) {
            throw new Failure(400, "InviteYourself");
        }
        if (state.friendsOf(self.userId).contains(invitee.userId)) {
            throw new Failure(409, "AlreadyFriends");
        }
        for (State.Invitation invitation : state.invitations.values()) {
            if (invitation.inviterId.equals(self.userId) && invitation.inviteeId.equals(invitee.userId)) {
                return Reply.ok(new JSONObject().put("inviteId", invitation.inviteId));
            }
        }
        State.Invitation invitation = new State.Invitation();
        invitation.inviteId = state.newId();
        invitation.inviterId = self.userId;
        invitation.inviteeId = invitee.userId;
        state.invitations.put(invitation.inviteId, invitation);
        push(call, "invite.friend.created", self, invitee);
        return Reply.ok(new JSONObject().put("inviteId", invitation.inviteId));
    }

    /** Takes out the invitation "inviteId" that the user received (or sent); 404 for any other. */
    private static State.Invitation invitation(State state, Call call, String userId, boolean received) throws Failure {
        State.Invitation invitation = state.invitations.get(call.need("inviteId"));
        if (invitation == null || !(received ? invitation.inviteeId : invitation.inviterId).equals(userId)) {
            throw new Failure(404, "NoSuchInvitation");
        }
        return state.invitations.remove(invitation.inviteId);
    }

    private static State.User user(State state, String userId) throws Failure {
        State.User user = state.users.get(userId);
        if (user == null) {
            throw new Failure(404, "NoSuchUser");
        }
        return user;
    }

    private static State.User byIdOrPublicId(State state, String invitee) throws Failure {
        for (State.User user : state.users.values()) {
            if (invitee.equals(user.publicId)) {
                return user;
            }
        }
        return user(state, invitee);
    }

    private static void push(Call call, String eventType, State.User actor, State.User to) {
        Map<String, String> event = new HashMap<>();
        event.put("eventType", eventType);
        event.put("userId", actor.userId);
        call.server.push(event, actor.userId, Collections.singletonList(to.userId));
    }
}
