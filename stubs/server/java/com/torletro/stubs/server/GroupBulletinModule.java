package com.torletro.stubs.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Server stand-in, module "groupbulletin": the topics of a group's bulletin (plain topics, polls,
 * group orders) and their poll options, for the group's members. A change is pushed to every
 * member as a "bulletin.*" event with groupId, topicId and the topic's JSON ("topic"), so the
 * app can store the topic before its screens hear of it.
 */
class GroupBulletinModule implements Module {
    final Map<String, Topic> topics = new LinkedHashMap<>();

    static class Topic {
        String topicId;
        String groupId;
        String topicType;
        String title;
        String description;
        String creatorId;
        String metadata;
        JSONArray components;
        long createdTime = System.currentTimeMillis() / 1000;
        final List<Option> options = new ArrayList<>();

        /** Media components carry the media's data under "media". */
        JSONObject toJson(State state, String baseUrl) throws JSONException {
            JSONArray withMedia = new JSONArray();
            for (int i = 0; i < components.length(); i++) {
                JSONObject component = new JSONObject(components.getJSONObject(i).toString());
                State.Media media = state.media.get(component.optString("value"));
                if (media != null && !"Sticker".equals(component.optString("type"))) {
                    component.put("media", media.toJson(baseUrl));
                }
                withMedia.put(component);
            }
            return new JSONObject().put("topicId", Long.parseLong(topicId)).put("groupId", groupId)
                    .put("topicType", topicType).put("title", title).put("description", description)
                    .put("creatorId", creatorId).put("createdTime", createdTime).put("metadata", metadata)
                    .put("components", withMedia).put("commentCount", 0).put("likeCount", 0);
        }
    }

    static class Option {
        String optionId;
        String topicId;
        int optionOrder;
        String optionDescription;
        final Set<String> voters = new LinkedHashSet<>();

        JSONObject toJson(String userId) throws JSONException {
            return new JSONObject().put("optionId", Long.parseLong(optionId)).put("topicId", Long.parseLong(topicId))
                    .put("optionOrder", optionOrder).put("optionDescription", optionDescription)
                    .put("voteCount", voters.size()).put("isVoted", voters.contains(userId));
        }
    }

    @Override
    public Reply call(Call call) throws Exception {
        State state = call.server.state;
        State.User user = call.user();
        switch (call.method) {
            case "listTopic": {
                State.Group group = memberGroup(state, call.need("groupId"), user);
                JSONArray results = new JSONArray();
                List<Topic> newestFirst = new ArrayList<>(topics.values());
                for (int i = newestFirst.size() - 1; i >= 0; i--) {
                    if (newestFirst.get(i).groupId.equals(group.groupId)) {
                        results.put(topicJson(call.server, newestFirst.get(i), user.userId));
                    }
                }
                return Reply.ok(new JSONObject().put("totalSize", results.length()).put("results", results));
            }
            case "createTopic": {
                State.Group group = memberGroup(state, call.need("groupId"), user);
                Topic topic = new Topic();
                topic.topicId = state.newId();
                topic.groupId = group.groupId;
                topic.topicType = call.need("topicType");
                topic.title = call.params.get("title");
                topic.description = call.params.getOrDefault("description", "");
                topic.creatorId = user.userId;
                topic.metadata = call.params.getOrDefault("metadata", "{}");
                String components = call.params.get("components");
                topic.components = new JSONArray(components == null || components.isEmpty() ? "[]" : components);
                topics.put(topic.topicId, topic);
                push(call.server, "bulletin.topic.created", topic, user.userId);
                return Reply.result(topic.toJson(state, call.server.baseUrl));
            }
            case "createPollOption": {
                Topic topic = topic(call, user);
                Option option = new Option();
                option.optionId = state.newId();
                option.topicId = topic.topicId;
                option.optionOrder = Integer.parseInt(call.need("optionOrder"));
                option.optionDescription = call.need("optionDescription");
                topic.options.add(option);
                return Reply.result(option.toJson(user.userId));
            }
            default:
                throw new Failure(404, "NoSuchCall");
        }
    }

    /** The topic as the user sees it. */
    JSONObject topicJson(Server server, Topic topic, String userId) throws JSONException {
        return topic.toJson(server.state, server.baseUrl);
    }

    /** The group, if the user is one of its members: 404 for no such group, 403 for a stranger. */
    static State.Group memberGroup(State state, String groupId, State.User user) throws Failure {
        State.Group group = state.groups.get(groupId);
        if (group == null) {
            throw new Failure(404, "NoSuchGroup");
        }
        if (!group.members.contains(user.userId)) {
            throw new Failure(403, "NotAMember");
        }
        return group;
    }

    /** The call's "topicId", if the user is a member of its group. */
    Topic topic(Call call, State.User user) throws Failure {
        Topic topic = topics.get(call.need("topicId"));
        if (topic == null) {
            throw new Failure(404, "NoSuchTopic");
        }
        memberGroup(call.server.state, topic.groupId, user);
        return topic;
    }

    /** Tells every member of the topic's group, the actor too. */
    static void push(Server server, String eventType, Topic topic, String actorId) throws JSONException {
        Map<String, String> event = new HashMap<>();
        event.put("eventType", eventType);
        event.put("groupId", topic.groupId);
        event.put("topicId", topic.topicId);
        event.put("topic", topic.toJson(server.state, server.baseUrl).toString());
        server.push(event, actorId, server.state.groups.get(topic.groupId).members);
    }
}
