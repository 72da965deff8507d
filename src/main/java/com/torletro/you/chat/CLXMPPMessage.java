package com.torletro.you.chat;

import com.torletro.you.database.MessageObj;

import org.jivesoftware.smack.packet.Message;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * A message as it travels over XMPP: the content is the body; id, group, type and send time are
 * packet properties, and the server adds the sender's user id ("senderId"). A message whose
 * type is one of the chat's kinds is kept and shown; any other (RTC signals, the server's pushed
 * events) carries a JSON object with an "eventType" and goes to the EventBus.
 */
public class CLXMPPMessage {
    final ChatMessage chatMessage;
    private final Set<MessageObj.MessageType> chatTypes;

    CLXMPPMessage(ChatMessage chatMessage) {
        this.chatMessage = chatMessage;
        // Each message builds its own set of chat types.
        this.chatTypes = new ChatTypes();
    }

    boolean isChatMessage() {
        // A missing or unknown type is null, which is never a member, so such a message is handled
        // as an event.
        return chatTypes.contains(chatMessage.getMessageType());
    }

    /** The event's fields, the content's members as text; null when the content is no JSON object. */
    Map<String, String> getEventData() {
        // getString turns numbers and booleans into text. A nested object or array comes back as
        // its JSON text.
        try {
            JSONObject json = new JSONObject(chatMessage.getContent());
            Map<String, String> data = new HashMap<>();
            for (Iterator<String> names = json.keys(); names.hasNext(); ) {
                String name = names.next();
                data.put(name, json.getString(name));
            }
            return data;
        } catch (JSONException | NullPointerException e) {
            return null;
        }
    }

    static Message toPacket(MessageObj message, String to) {
        Message packet = new Message(to, Message.Type.chat);
        packet.setBody(message.getContent());
        // fromPacket reads back these same property names. Renaming one on either side breaks the
        // other.
        packet.setProperty("messageId", message.getMessageId());
        packet.setProperty("groupId", message.getGroupId());
        // name() here pairs with valueOf in fromPacket, which needs the exact constant name.
        packet.setProperty("messageType", message.getMessageType().name());
        // Milliseconds since the epoch, as a long. fromPacket accepts the value only as a Long.
        packet.setProperty("sendTime", message.getSendTime().getTime());
        return packet;
    }

    static CLXMPPMessage fromPacket(Message packet) {
        Object id = packet.getProperty("messageId");
        Object type = packet.getProperty("messageType");
        Object sendTime = packet.getProperty("sendTime");
        MessageObj.MessageType messageType = null;
        try {
            messageType = type == null ? null : MessageObj.MessageType.valueOf(type.toString());
        } catch (IllegalArgumentException unknown) {
            // a kind this version does not know: handled as an event
        }
        // Without a messageId property, the packet id is used. A missing or non-Long sendTime
        // gives the time of receipt.
        MessageObj message = new MessageObj(id != null ? id.toString() : packet.getPacketID(),
                (String) packet.getProperty("groupId"), messageType, packet.getBody(), 0,
                sendTime instanceof Long ? new Date((Long) sendTime) : new Date());
        // The sender is null when the server added no "senderId".
        return new CLXMPPMessage(new ChatMessage(message, (String) packet.getProperty("senderId")));
    }

    /**
     * Fixed set of message types, filled once by the constructor. A type that is not added here is
     * never a member, so contains() is false for it. Adding a type twice has no effect.
     */
    private static class ChatTypes extends HashSet<MessageObj.MessageType> {
        ChatTypes() {
            add(MessageObj.MessageType.Text);
            add(MessageObj.MessageType.AnimSticker);
            add(MessageObj.MessageType.AnimPngSticker);
            add(MessageObj.MessageType.Sticker);
            add(MessageObj.MessageType.Photo);
            add(MessageObj.MessageType.Comment);
            add(MessageObj.MessageType.CreateMedia);
            add(MessageObj.MessageType.DeleteMedia);
            add(MessageObj.MessageType.Audio);
            add(MessageObj.MessageType.CommentUpdate);
            add(MessageObj.MessageType.PhotoNote);
            add(MessageObj.MessageType.NewVersion);
            add(MessageObj.MessageType.UserContact);
            add(MessageObj.MessageType.StickerTypeUnknown);
            add(MessageObj.MessageType.AnnouncementType01);
            add(MessageObj.MessageType.AnnouncementType02);
            add(MessageObj.MessageType.AnnouncementType03);
            add(MessageObj.MessageType.Video);
            add(MessageObj.MessageType.File);
            add(MessageObj.MessageType.ShareLocation);
            add(MessageObj.MessageType.Call);
            add(MessageObj.MessageType.Poll);
            add(MessageObj.MessageType.PollPost);
            add(MessageObj.MessageType.ReportToAdmin);
            add(MessageObj.MessageType.ReplyText);
            add(MessageObj.MessageType.VideoDelete);
        }
    }
}
