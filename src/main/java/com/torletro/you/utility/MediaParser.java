package com.torletro.you.utility;

import android.util.Log;

import com.torletro.you.bulletin.BulletinManager;
import com.torletro.you.bulletin.TopicCommentObj;
import com.torletro.you.database.CloudMedia;
import com.torletro.you.database.PollOptionObj;
import com.torletro.you.database.TopicObj;
import com.torletro.you.friends.Friend;
import com.torletro.you.friends.Group;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns the server's JSON into the app's models. A reply body holds its object under "result";
 * times are in seconds. Each parse returns null for a null object.
 */
public class MediaParser {
    private static final String TAG = "MediaParser";

    /** The object a reply body holds under "result" (or the body itself without one); null if it is not JSON. */
    public static JSONObject parseJson(String body) {
        try {
            JSONObject json = new JSONObject(body);
            JSONObject result = json.optJSONObject("result");
            // A body without a "result" object, or with a non-object "result", is returned whole.
            return result != null ? result : json;
        } catch (JSONException | NullPointerException e) {
            // A null body also lands here.
            Log.e(TAG, "[parseJson] not JSON: " + body);
            return null;
        }
    }

    public static JSONObject toJson(String body) {
        return parseJson(body);
    }

    /** {"userId", "id", "displayName", "userType", "avatarUrl", "isHidden"} */
    public static Friend parseFriend(JSONObject json) {
        if (json == null) return null;
        Friend friend = new Friend();
        // optLong gives 0 when the field is absent or not a number.
        friend.userId = json.optLong("userId");
        // The null fallback keeps absent text fields null, since optString alone would give "".
        friend.id = json.optString("id", null);
        friend.displayName = json.optString("displayName", null);
        friend.userType = json.optString("userType", null);
        friend.avatarUrl = json.optString("avatarUrl", null);
        friend.hidden = json.optBoolean("isHidden");
        return friend;
    }

    /** {"groupId", "chatId", "userId", "jid", "displayName", "avatarUrl", "albumId", "type", "isModerated"} */
    public static Group parseGroup(JSONObject json) {
        if (json == null) return null;
        Group group = new Group();
        group.groupId = json.optLong("groupId");
        group.chatId = json.optLong("chatId");
        group.userId = json.optString("userId", null);
        group.jid = json.optString("jid", null);
        group.displayName = json.optString("displayName", null);
        group.avatarUrl = json.optString("avatarUrl", null);
        group.albumId = json.optString("albumId", null);
        group.type = json.optString("type", null);
        group.moderated = json.optBoolean("isModerated");
        return group;
    }

    /**
     * {"topicId", "topicType", "title", "description", "creatorId", "createdTime", "commentCount",
     * "likeCount", "isLike", "isClosed", "isStuck", "isDisabled", "metadata", "components"}.
     * metadata (an object or its JSON text) holds "poll.multiple.choose" and "isDinBenDon"; a group
     * order's type is "DinBenDon".
     */
    public static TopicObj parseTopic(JSONObject json, long groupId) {
        if (json == null) return null;
        // Never null here. Absent or unreadable metadata reads as empty, so the optBoolean calls
        // give false.
        JSONObject metadata = object(json, "metadata");
        // The isDinBenDon flag takes priority over topicType.
        String type = metadata.optBoolean("isDinBenDon") ? "DinBenDon" : json.optString("topicType", null);
        TopicObj topic = new TopicObj(json.optLong("topicId"), groupId, type, json.optString("title", null),
                json.optString("description", ""), json.optString("creatorId", null), json.optLong("createdTime") * 1000);
        topic.multiSelect = metadata.optBoolean("poll.multiple.choose");
        topic.setCommentCount(json.optInt("commentCount"));
        topic.setLikeCount(json.optInt("likeCount"));
        topic.setLiked(json.optBoolean("isLike"));
        topic.stuck = json.optBoolean("isStuck");
        topic.closed = json.optBoolean("isClosed");
        topic.notificationMuted = json.optBoolean("isDisabled");
        topic.getAttachments().addAll(BulletinManager.parseComponents(json.opt("components")));
        return topic;
    }

    /** A reply body holding {"optionId", "topicId", "optionOrder", "optionDescription", "voteCount", "isVoted", "comments"}. */
    public static PollOptionObj parsePollOption(String body) {
        // Unlike the other parses, this takes the whole body and unwraps "result" itself.
        JSONObject json = parseJson(body);
        if (json == null) return null;
        PollOptionObj option = new PollOptionObj(json.optLong("optionId"), json.optLong("topicId"),
                json.optInt("optionOrder"), json.optString("optionDescription", ""));
        option.voteCount = json.optInt("voteCount");
        option.selected = json.optBoolean("isVoted");
        Object comments = json.opt("comments");
        // The comments are kept as raw JSON text, not parsed.
        option.comments = comments == null ? null : comments.toString();
        return option;
    }

    /** {"postId", "topicId", "creatorId", "description", "createdTime", "components"} */
    public static TopicCommentObj parseTopicComment(JSONObject json) {
        if (json == null) return null;
        TopicCommentObj comment = new TopicCommentObj(json.optLong("postId"), json.optLong("topicId"),
                json.optString("creatorId", null), json.optString("description", ""), json.optLong("createdTime") * 1000);
        comment.getAttachments().addAll(BulletinManager.parseComponents(json.opt("components")));
        return comment;
    }

    /** {"mediaId", "width", "height", "original": file info, "thumbnail": file info}, in the given album. */
    public static CloudMedia parseMedia(String albumId, JSONObject json) {
        if (json == null) return null;
        CloudMedia media = new CloudMedia(json.optLong("mediaId"), albumId, json.optInt("width"), json.optInt("height"));
        parseFileInfo(json.optJSONObject("original"), media.getLocalInfo());
        parseFileInfo(json.optJSONObject("thumbnail"), media.getThumbInfo());
        return media;
    }

    /** Reads {"url", "localPath", "hash", "duration" (ms)} into info; an absent object leaves it empty. */
    public static void parseFileInfo(JSONObject json, CloudMedia.FileInfo info) {
        // A null object leaves every field of info as it was.
        if (json != null) {
            info.url = json.optString("url", null);
            info.localPath = json.optString("localPath", null);
            info.hash = json.optString("hash", null);
            info.duration = json.optLong("duration");
        }
    }

    public static JSONObject toJson(CloudMedia.FileInfo info) {
        try {
            // org.json's put drops a key whose value is null. Null fields are therefore absent
            // from the JSON, and parseFileInfo reads them back as null.
            return new JSONObject().put("url", info.url).put("localPath", info.localPath).put("hash", info.hash)
                    .put("duration", info.duration);
        } catch (JSONException e) {
            // put is not expected to fail here. Wrapping it as unchecked spares callers a catch.
            throw new IllegalStateException(e);
        }
    }

    /** A member that is an object or the JSON text of one; an empty object when absent or unreadable. */
    private static JSONObject object(JSONObject json, String name) {
        Object value = json.opt(name);
        // A nested object is used as it is. Any other value is parsed again from its text.
        if (value instanceof JSONObject) return (JSONObject) value;
        try {
            return value == null ? new JSONObject() : new JSONObject(value.toString());
        } catch (JSONException e) {
            return new JSONObject();
        }
    }
}
