package com.torletro.stubs.server;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Server stand-in, module "chat": a member recalls messages of a group; the other members get the
 * event "chat.message.recalled" with "groupId" and "messageIds" (comma-separated).
 */
class ChatModule implements Module {
    @Override
    public Reply call(Call call) throws Exception {
        State state = call.server.state;
        State.User user = call.user();
        switch (call.method) {
            case "recallMessages": {
                String groupId = call.need("groupId");
                State.Group group = GroupBulletinModule.memberGroup(state, groupId, user);
                Map<String, String> event = new HashMap<>();
                event.put("eventType", "chat.message.recalled");
                event.put("groupId", groupId);
                event.put("messageIds", call.need("messageIds"));
                List<String> others = new ArrayList<>(group.members);
                others.remove(user.userId);
                call.server.push(event, user.userId, others);
                return Reply.ok(new JSONObject());
            }
            default:
                throw new Failure(404, "NoSuchCall");
        }
    }
}
