package com.torletro.you.bulletin;

import com.torletro.you.AppDataManager;
import com.torletro.you.database.PollOptionObj;
import com.torletro.you.database.TopicObj;
import com.torletro.you.utility.MediaParser;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The components JSON of topics and comments: an array of {"type", "value"}, value being the
 * media or sticker id. A component from the server may carry the media's data under "media".
 */
public class BulletinManager {

    /**
     * Only type and refId are written. An empty list gives "[]".
     */
    public static String buildComponents(List<? extends BulletinAttachment> attachments) {
        JSONArray components = new JSONArray();
        try {
            for (BulletinAttachment attachment : attachments) {
                components.put(new JSONObject().put("type", attachment.type).put("value", attachment.refId));
            }
        } catch (JSONException e) {
            // Not expected to happen: the names are fixed, and the values are a String and a long.
            throw new IllegalStateException(e);
        }
        return components.toString();
    }

    /**
     * Gives exactly the same text as buildComponents.
     */
    public static String buildComponentsJson(List<? extends BulletinAttachment> attachments) {
        return buildComponents(attachments);
    }

    /** The attachments of a components array or its JSON text; none for null or unreadable text. */
    public static List<BulletinAttachment> parseComponents(Object components) {
        List<BulletinAttachment> attachments = new ArrayList<>();
        try {
            JSONArray array = components instanceof JSONArray ? (JSONArray) components
                    : new JSONArray(String.valueOf(components));
            for (int i = 0; i < array.length(); i++) {
                // An element that is not an object throws and ends parsing. The attachments read
                // before it are still returned.
                JSONObject component = array.getJSONObject(i);
                // A missing type gives "" and a missing value gives 0.
                BulletinAttachment attachment = new BulletinAttachment(component.optString("type"), component.optLong("value"));
                JSONObject media = component.optJSONObject("media");
                if (media != null) {
                    // A media object without an "albumId" gives a null album id.
                    attachment.media = MediaParser.parseMedia(media.optString("albumId", null), media);
                }
                attachments.add(attachment);
            }
        } catch (JSONException e) {
            // no components
        }
        return attachments;
    }

    /**
     * Stores the topic a received bulletin event carries ("topic", its JSON, with "groupId"), and
     * the post ("post") or poll option ("pollOption") it carries, so the screens that hear the
     * event find them in their tables.
     */
    public static void saveEventTopic(Map<String, String> event) {
        String topic = event.get("topic");
        // The topic is saved only together with a groupId. A groupId that is not a number throws
        // NumberFormatException to the caller.
        if (topic != null && event.get("groupId") != null) {
            AppDataManager.topicDao().insert(MediaParser.parseTopic(MediaParser.parseJson(topic),
                    Long.parseLong(event.get("groupId"))), TopicObj.getAllFields());
        }
        if (event.get("post") != null) {
            AppDataManager.getCommentDao().insertComment(MediaParser.parseTopicComment(MediaParser.parseJson(event.get("post"))),
                    TopicCommentObj.getUpdateColumns());
        }
        if (event.get("pollOption") != null) {
            // The poll option is passed as text, unlike the topic and the post, which are parsed
            // to JSON first.
            AppDataManager.pollOptionDao().insert(MediaParser.parsePollOption(event.get("pollOption")), PollOptionObj.COLUMNS);
        }
    }

    /** Called when a topic's screen closes; nothing is kept here per topic. */
    public static void clearTopic(long topicId) {
    }
}
