package com.torletro.stubs.server;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Server stand-in, module "group": the groups a user is a member of, one group's info, creating
 * a group with the given members (pushed to every member, the creator too, as
 * "group.group.created") and leaving a group (pushed to the members who stay as
 * "group.member.leaved").
 */
class GroupModule implements Module {
    @Override
    public Reply call(Call call) throws Exception {
        State state = call.server.state;
        State.User self = call.user();
        switch (call.method) {
            case "listGroups": {
                List<JSONObject> groups = new ArrayList<>();
                for (State.Group group : state.groups.values()) {
                    if (group.members.contains(self.userId)) {
                        groups.add(group.toJson(call.server.relay.domain));
                    }
                }
                return Reply.list(groups);
            }
            case "groupInfo":
                return Reply.result(GroupBulletinModule.memberGroup(state, call.need("groupId"), self).toJson(call.server.relay.domain));
            case "createGroup": {
                State.Group group = new State.Group();
                group.groupId = state.newId();
                group.displayName = call.need("displayName");
                group.type = call.need("type");
                group.members.add(self.userId);
                for (String userId : call.need("members").split(",")) {
                    if (!state.users.containsKey(userId)) {
                        throw new Failure(404, "NoSuchUser");
                    }
                    group.members.add(userId);
                }
                group.albumId = state.newAlbum(group.displayName, "Group", self.userId, group.groupId).albumId;
                state.groups.put(group.groupId, group);
                push(call, "group.group.created", group, self);
                return Reply.result(group.toJson(call.server.relay.domain));
            }
            case "leave": {
                State.Group group = GroupBulletinModule.memberGroup(state, call.need("groupId"), self);
                group.members.remove(self.userId);
                push(call, "group.member.leaved", group, self);
                return Reply.ok(new JSONObject());
            }
            default:
                throw new Failure(404, "NoSuchCall");
        }
    }

    /** The group's event, with the acting user, to its members. */
    private static void push(Call call, String eventType, State.Group group, State.User self) {
        Map<String, String> event = new HashMap<>();
        event.put("eventType", eventType);
        event.put("groupId", group.groupId);
        event.put("userId", self.userId);
        call.server.push(event, self.userId, group.members);
    }
}
