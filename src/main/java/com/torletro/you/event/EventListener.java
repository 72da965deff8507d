package com.torletro.you.event;

import com.torletro.you.chat.ChatContext;
import com.torletro.you.chat.ChatMessage;

import java.util.Map;

/**
 * Hears the events the EventBus publishes: a message (null for an event made on this device) and
 * the event's fields ("eventType", "userId", "groupId", "topicId", ...). The bus calls
 * onEvent(ChatMessage, Map); the other forms the screens implement are reached from it in turn.
 */
public interface EventListener {
    /** @return whether the listener handled the event */
    default boolean onEvent(ChatMessage message, Map<String, String> event) {
        // The cast picks the ChatContext overload. Without it, this call would resolve to itself
        // and recurse.
        return onEvent((ChatContext) message, event);
    }

    default boolean onEvent(ChatContext context, Map<String, String> event) {
        // The event map must not be null. Only events that EventObj.of maps count as handled; for
        // any other this returns false.
        EventObj eventObj = EventObj.of(event);
        if (eventObj == null) {
            return false;
        }
        handleEvent(eventObj);
        return true;
    }

    /**
     * Reached only for events that EventObj.of maps. It does nothing by default.
     */
    default void handleEvent(EventObj event) {
    }

    /** A bulletin event as the topic screen takes it: what changed, its topic and the item's id. */
    class EventObj {
        public enum EventName {
            POLL_COMMENT_EDITED, POLL_COMMENT_UPDATED, POLL_OPT_UPDATED, TOPIC_UPDATED, COMMENT_ADDED, COMMENT_UPDATED
        }

        public final EventName eventName;
        public final String topicId;
        /** The post's id, or the poll option's for the POLL_ names. */
        public final String data;

        EventObj(EventName eventName, String topicId, String data) {
            this.eventName = eventName;
            this.topicId = topicId;
            this.data = data;
        }

        /** The bulletin events that change a shown topic; null for any other. */
        static EventObj of(Map<String, String> event) {
            // A missing "eventType" gives null. The poll events return at once with pollOptionId
            // as data; the others fall through to the shared return with postId. A missing key
            // leaves topicId or data null.
            String type = event.get("eventType");
            EventName name;
            if ("bulletin.post.created".equals(type)) {
                name = EventName.COMMENT_UPDATED;
            } else if ("bulletin.post.liked".equals(type) || "bulletin.post.unliked".equals(type)) {
                name = EventName.COMMENT_ADDED;
            } else if ("bulletin.post.deleted".equals(type) || "bulletin.topic.closed".equals(type)
                    || "bulletin.topic.reopened".equals(type) || "bulletin.topic.liked".equals(type)
                    || "bulletin.topic.unliked".equals(type)) {
                name = EventName.TOPIC_UPDATED;
            } else if ("bulletin.poll.option.casted".equals(type) || "bulletin.poll.option.uncasted".equals(type)) {
                return new EventObj(EventName.POLL_OPT_UPDATED, event.get("topicId"), event.get("pollOptionId"));
            } else if ("bulletin.poll.option.comment.updated".equals(type)) {
                return new EventObj(EventName.POLL_COMMENT_UPDATED, event.get("topicId"), event.get("pollOptionId"));
            } else {
                return null;
            }
            return new EventObj(name, event.get("topicId"), event.get("postId"));
        }
    }
}
