package com.torletro.stubs.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Server stand-in, module "groupbulletin", the calls of an open topic (its topics and options
 * come from GroupBulletinModule): fetch a topic with its posts and its poll options, vote and
 * unvote with a comment per option (403 once the topic is closed), post (400 once closed), like,
 * mute, close or reopen and delete (the creator only), report to the group's admin. Each change
 * is pushed to every member as a "bulletin.*" event carrying the topic (and the post or option)
 * as that member sees it, so the app can store it before its screens hear of it.
 */
class GroupBulletinActionsModule extends GroupBulletinModule {
    /** What the calls below add to a topic. */
    static class Actions {
        boolean closed;
        final Set<String> likers = new LinkedHashSet<>();
        final Set<String> muters = new LinkedHashSet<>();
        final Set<String> reporters = new LinkedHashSet<>();
        final List<JSONObject> posts = new ArrayList<>();
    }

    final Map<String, Actions> actions = new HashMap<>();
    /** Per option, each voter's comment. */
    final Map<String, Map<String, String>> optionComments = new HashMap<>();

    @Override
    public Reply call(Call call) throws Exception {
        State.User user = call.user();
        switch (call.method) {
            case "getTopic": {
                Topic topic = topic(call, user);
                JSONObject json = topicJson(call.server, topic, user.userId);
                return Reply.result(json.put("posts", new JSONArray(actions(topic).posts)));
            }
            case "getPollOptions": {
                Topic topic = topic(call, user);
                JSONArray results = new JSONArray();
                for (Option option : topic.options) {
                    results.put(optionJson(option, user.userId));
                }
                return Reply.result(results);
            }
            case "castVote": {
                Option option = option(call, user);
                Topic topic = topics.get(option.topicId);
                if (actions(topic).closed) {
                    throw new Failure(403, "TopicClosed");
                }
                boolean voted = Boolean.parseBoolean(call.need("isVoted"));
                if (voted) {
                    option.voters.add(user.userId);
                } else {
                    option.voters.remove(user.userId);
                }
                pushEach(call.server, voted ? "bulletin.poll.option.casted" : "bulletin.poll.option.uncasted", topic, option,
                        null, user.userId);
                return Reply.result(optionJson(option, user.userId));
            }
            case "updateOptionComment": {
                Option option = option(call, user);
                Map<String, String> comments = optionComments.computeIfAbsent(option.optionId, id -> new HashMap<>());
                comments.put(user.userId, call.params.getOrDefault("comment", ""));
                pushEach(call.server, "bulletin.poll.option.comment.updated", topics.get(option.topicId), option, null,
                        user.userId);
                return Reply.result(optionJson(option, user.userId));
            }
            case "createPost": {
                Topic topic = topic(call, user);
                if (actions(topic).closed) {
                    throw new Failure(400, "TopicClosed");
                }
                String components = call.params.get("components");
                JSONObject post = new JSONObject().put("postId", Long.parseLong(call.server.state.newId()))
                        .put("topicId", Long.parseLong(topic.topicId)).put("creatorId", user.userId)
                        .put("description", call.params.getOrDefault("description", ""))
                        .put("createdTime", System.currentTimeMillis() / 1000)
                        .put("components", new JSONArray(components == null || components.isEmpty() ? "[]" : components));
                actions(topic).posts.add(post);
                pushEach(call.server, "bulletin.post.created", topic, null, post, user.userId);
                return Reply.result(post);
            }
            case "likeTopic": {
                Topic topic = topic(call, user);
                boolean like = Boolean.parseBoolean(call.need("isLike"));
                if (like) {
                    actions(topic).likers.add(user.userId);
                } else {
                    actions(topic).likers.remove(user.userId);
                }
                pushEach(call.server, like ? "bulletin.topic.liked" : "bulletin.topic.unliked", topic, null, null, user.userId);
                return Reply.ok(new JSONObject().put("likeCount", actions(topic).likers.size()).put("isLike", like));
            }
            case "updateNotification": {
                Topic topic = topic(call, user);
                if (Boolean.parseBoolean(call.need("isDisabled"))) {
                    actions(topic).muters.add(user.userId);
                } else {
                    actions(topic).muters.remove(user.userId);
                }
                return Reply.ok(new JSONObject());
            }
            case "closeTopic": {
                Topic topic = ownTopic(call, user);
                boolean closed = Boolean.parseBoolean(call.need("isClosed"));
                actions(topic).closed = closed;
                pushEach(call.server, closed ? "bulletin.topic.closed" : "bulletin.topic.reopened", topic, null, null,
                        user.userId);
                return Reply.ok(new JSONObject());
            }
            case "deleteTopic": {
                Topic topic = ownTopic(call, user);
                topics.remove(topic.topicId);
                pushEach(call.server, "bulletin.topic.deleted", topic, null, null, user.userId);
                return Reply.ok(new JSONObject());
            }
            case "reportToAdmin": {
                actions(topic(call, user)).reporters.add(user.userId);
                return Reply.ok(new JSONObject());
            }
            default:
                return super.call(call);
        }
    }

    Actions actions(Topic topic) {
        return actions.computeIfAbsent(topic.topicId, id -> new Actions());
    }

    /** The topic of the call, if the user created it; 403 otherwise. */
    private Topic ownTopic(Call call, State.User user) throws Failure {
        Topic topic = topic(call, user);
        if (!topic.creatorId.equals(user.userId)) {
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

    /** The topic as the user sees it: counts, the user's like and mute, whether it is closed. */
    JSONObject topicJson(Server server, Topic topic, String userId) throws JSONException {
        Actions a = actions(topic);
        return topic.toJson(server.state, server.baseUrl).put("commentCount", a.posts.size())
                .put("likeCount", a.likers.size()).put("isLike", a.likers.contains(userId))
                .put("isClosed", a.closed).put("isDisabled", a.muters.contains(userId));
    }

    /** The option as the user sees it, with each voter's comment: [{"userId", "comment"}]. */
    JSONObject optionJson(Option option, String userId) throws JSONException {
        Map<String, String> comments = optionComments.getOrDefault(option.optionId, Collections.emptyMap());
        JSONArray voters = new JSONArray();
        for (String voter : option.voters) {
            voters.put(new JSONObject().put("userId", voter).put("comment", comments.getOrDefault(voter, "")));
        }
        return option.toJson(userId).put("comments", voters);
    }

    /** One event per member of the topic's group (the actor too), with the items as that member sees them. */
    private void pushEach(Server server, String eventType, Topic topic, Option option, JSONObject post, String actorId)
            throws JSONException {
        for (String member : server.state.groups.get(topic.groupId).members) {
            Map<String, String> event = new HashMap<>();
            event.put("eventType", eventType);
            event.put("groupId", topic.groupId);
            event.put("topicId", topic.topicId);
            if (topics.containsKey(topic.topicId)) { // a deleted topic is not stored again
                event.put("topic", topicJson(server, topic, member).toString());
            }
            if (option != null) {
                event.put("pollOptionId", option.optionId);
                event.put("pollOption", optionJson(option, member).toString());
            }
            if (post != null) {
                event.put("postId", String.valueOf(post.getLong("postId")));
                event.put("post", post.toString());
            }
            server.push(event, actorId, Collections.singletonList(member));
        }
    }
}
