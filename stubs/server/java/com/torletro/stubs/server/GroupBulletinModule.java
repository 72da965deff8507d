package com.torletro.stubs.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Server stand-in, module "groupbulletin": the topics of a group's bulletin (plain topics, polls,
 * group orders) and their poll options, for the group's members: list and create topics and
 * options; fetch a topic with its posts and its poll options, vote and unvote with a comment per
 * option (403 once the topic is closed), post (400 once closed), like, mute, close or reopen and
 * delete (the creator, or any member of a Small group), report to the group's admin. Each change
 * is pushed to every member as a "bulletin.*" event with groupId, topicId and the topic (and the
 * post or option) as that member sees it, so the app can store it before its screens hear of it.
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
        boolean closed;
        final Set<String> likers = new LinkedHashSet<>();
        final Set<String> muters = new LinkedHashSet<>();
        final Set<String> reporters = new LinkedHashSet<>();
        final List<JSONObject> posts = new ArrayList<>();

        /**
         * The topic as the user sees it: counts, the user's like and mute, whether it is closed.
         * Media components carry the media's data under "media".
         */
        JSONObject toJson(State state, String baseUrl, String userId) throws JSONException {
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
                    .put("components", withMedia).put("commentCount", posts.size()).put("likeCount", likers.size())
                    .put("isLike", likers.contains(userId)).put("isClosed", closed).put("isDisabled", muters.contains(userId));
        }
    }

    static class Option {
        String optionId;
        String topicId;
        int optionOrder;
        String optionDescription;
        final Set<String> voters = new LinkedHashSet<>();
        /** Each user's comment on the option. */
        final Map<String, String> comments = new HashMap<>();

        JSONObject toJson(String userId) throws JSONException {
            return new JSONObject().put("optionId", Long.parseLong(optionId)).put("topicId", Long.parseLong(topicId))
                    .put("optionOrder", optionOrder).put("optionDescription", optionDescription)
                    .put("voteCount", voters.size()).put("isVoted", voters.contains(userId));
        }

        /** The option as the user sees it, with each voter's comment: [{"userId", "comment"}]. */
        JSONObject toJsonWithComments(String userId) throws JSONException {
            JSONArray voterComments = new JSONArray();
            for (String voter : voters) {
                voterComments.put(new JSONObject().put("userId", voter).put("comment", comments.getOrDefault(voter, "")));
            }
            return toJson(userId).put("comments", voterComments);
        }
    }

    @Override
    public Reply call(Call call) throws Exception {
        Server server = call.server;
        State state = server.state;
        State.User user = call.user();
        switch (call.method) {
            case "listTopic": {
                State.Group group = memberGroup(state, call.need("groupId"), user);
                List<JSONObject> results = new ArrayList<>();
                List<Topic> newestFirst = new ArrayList<>(topics.values());
                Collections.reverse(newestFirst);
                for (Topic topic : newestFirst) {
                    if (topic.groupId.equals(group.groupId)) {
                        results.add(topic.toJson(state, server.baseUrl, user.userId));
                    }
                }
                return Reply.list(results);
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
                topic.components = components(call);
                topics.put(topic.topicId, topic);
                push(server, "bulletin.topic.created", topic, null, null, user.userId);
                return Reply.result(topic.toJson(state, server.baseUrl, user.userId));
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
            case "getTopic": {
                Topic topic = topic(call, user);
                return Reply.result(topic.toJson(state, server.baseUrl, user.userId).put("posts", new JSONArray(topic.posts)));
            }
            case "getPollOptions": {
                JSONArray results = new JSONArray();
                for (Option option : topic(call, user).options) {
                    results.put(option.toJsonWithComments(user.userId));
                }
                return Reply.result(results);
            }
            case "castVote": {
                Option option = option(call, user);
                Topic topic = topics.get(option.topicId);
                if (topic.closed) {
                    throw new Failure(403, "TopicClosed");
                }
                boolean voted = Boolean.parseBoolean(call.need("isVoted"));
                if (voted) {
                    option.voters.add(user.userId);
                } else {
                    option.voters.remove(user.userId);
                }
                push(server, voted ? "bulletin.poll.option.casted" : "bulletin.poll.option.uncasted", topic, option, null,
                        user.userId);
                return Reply.result(option.toJsonWithComments(user.userId));
            }
            case "updateOptionComment": {
                Option option = option(call, user);
                option.comments.put(user.userId, call.params.getOrDefault("comment", ""));
                push(server, "bulletin.poll.option.comment.updated", topics.get(option.topicId), option, null, user.userId);
                return Reply.result(option.toJsonWithComments(user.userId));
            }
            case "createPost": {
                Topic topic = topic(call, user);
                if (topic.closed) {
                    throw new Failure(400, "TopicClosed");
                }
                JSONObject post = new JSONObject().put("postId", Long.parseLong(state.newId()))
                        .put("topicId", Long.parseLong(topic.topicId)).put("creatorId", user.userId)
                        .put("description", call.params.getOrDefault("description", ""))
                        .put("createdTime", System.currentTimeMillis() / 1000).put("components", components(call));
                topic.posts.add(post);
                push(server, "bulletin.post.created", topic, null, post, user.userId);
                return Reply.result(post);
            }
            case "likeTopic": {
                Topic topic = topic(call, user);
                boolean like = Boolean.parseBoolean(call.need("isLike"));
                if (like) {
                    topic.likers.add(user.userId);
                } else {
                    topic.likers.remove(user.userId);
                }
                push(server, like ? "bulletin.topic.liked" : "bulletin.topic.unliked", topic, null, null, user.userId);
                return Reply.ok(new JSONObject().put("likeCount", topic.likers.size()).put("isLike", like));
            }
            case "updateNotification": {
                Topic topic = topic(call, user);
                if (Boolean.parseBoolean(call.need("isDisabled"))) {
                    topic.muters.add(user.userId);
                } else {
                    topic.muters.remove(user.userId);
                }
                return Reply.ok(new JSONObject());
            }
            case "closeTopic": {
                Topic topic = ownTopic(call, user);
                topic.closed = Boolean.parseBoolean(call.need("isClosed"));
                push(server, topic.closed ? "bulletin.topic.closed" : "bulletin.topic.reopened", topic, null, null,
                        user.userId);
                return Reply.ok(new JSONObject());
            }
            case "deleteTopic": {
                Topic topic = ownTopic(call, user);
                topics.remove(topic.topicId);
                push(server, "bulletin.topic.deleted", topic, null, null, user.userId);
                return Reply.ok(new JSONObject());
            }
            case "reportToAdmin": {
                topic(call, user).reporters.add(user.userId);
                return Reply.ok(new JSONObject());
            }
            default:
                throw new Failure(404, "NoSuchCall");
        }
    }

    /** The call's "components" (JSON text), none when absent. */
    private static JSONArray components(Call call) throws JSONException {
        String components = call.params.get("components");
        return new JSONArray(components == null || components.isEmpty() ? "[]" : components);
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
    private Topic topic(Call call, State.User user) throws Failure {
        Topic topic = topics.get(call.need("topicId"));
        if (topic == null) {
            throw new Failure(404, "NoSuchTopic");
        }
        memberGroup(call.server.state, topic.groupId, user);
        return topic;
    }

    /** The topic of the call, if the user created it or its group is a Small one; 403 otherwise. */
    private Topic ownTopic(Call call, State.User user) throws Failure {
        Topic topic = topic(call, user);
        if (!topic.creatorId.equals(user.userId) && !"Small".equals(call.server.state.groups.get(topic.groupId).type)) {
            throw new Failure(403, "NotTheCreator");
        }
        return topic;
    }

    /** The call's "optionId", if the user is a member of its topic's group. */
    private Option option(Call call, State.User user) throws Failure {
        String optionId = call.need("optionId");
        for (Topic topic : topics.values()) {
            for (Option option : topic.options) {
                if (option.optionId.equals(optionId)) {
                    memberGroup(call.server.state, topic.groupId, user);
                    return option;
                }
            }
        }
        throw new Failure(404, "NoSuchOption");
    }

    /** One event per member of the topic's group (the actor too), with the items as that member sees them. */
    private void push(Server server, String eventType, Topic topic, Option option, JSONObject post, String actorId)
            throws JSONException {
        for (String member : server.state.groups.get(topic.groupId).members) {
            Map<String, String> event = new HashMap<>();
            event.put("eventType", eventType);
            event.put("groupId", topic.groupId);
            event.put("topicId", topic.topicId);
            if (topics.containsKey(topic.topicId)) { // a deleted topic is not stored again
                event.put("topic", topic.toJson(server.state, server.baseUrl, member).toString());
            }
            if (option != null) {
                event.put("pollOptionId", option.optionId);
                event.put("pollOption", option.toJsonWithComments(member).toString());
            }
            if (post != null) {
                event.put("postId", String.valueOf(post.getLong("postId")));
                event.put("post", post.toString());
            }
            server.push(event, actorId, Collections.singletonList(member));
        }
    }
}
