package com.torletro.stubs.server;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Server stand-in, module "group": the groups a user is a member of, one group's info, and
 * leaving a group (pushed to the members who stay as "group.member.leaved").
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
                        groups.add(group.toJson());
                    }
                }
                return FriendModule.list(groups);
            }
            case "groupInfo":
                return Reply.result(group(state, call, self).toJson());
            case "leave": {
                State.Group group = group(state, call, self);
                group.members.remove(self.userId);
                Map<String, String> event = new HashMap<>();
                event.put("eventType", "group.member.leaved");
                event.put("groupId", group.groupId);
                event.put("userId", self.userId);
                call.server.push(event, self.userId, group.members);
                return Reply.ok(new JSONObject());
            }
            default:
                throw new Failure(404, "NoSuchCall");
        }
    }

    /** The group "groupId" if the user is a member, else 404. */
    private static State.Group group(State state, Call call, State.User self) throws Failure {
        State.Group group = state.groups.get(call.need("groupId"));
        if (group == null || !group.members.contains(self.userId)) {
            throw new Failure(404, "NoSuchGroup");
        }
        return group;
    }
}
