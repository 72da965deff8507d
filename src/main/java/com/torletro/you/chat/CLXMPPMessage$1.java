package com.torletro.you.chat;

import com.torletro.you.database.MessageObj;

import java.util.HashSet;

/**
 * Fixed set of message types, filled once by the constructor. A type that is not added here is
 * never a member, so contains() is false for it. Adding a type twice has no effect.
 */
class CLXMPPMessage$1 extends HashSet<MessageObj.MessageType> {
    final ChatMessage val$chatMessage;

    /**
     * The set's contents are the same whatever chatMessage is passed.
     */
    CLXMPPMessage$1(ChatMessage chatMessage) {
        this.val$chatMessage = chatMessage;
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
