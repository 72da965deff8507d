package com.torletro.you;

import com.torletro.you.database.CommentDao;
import com.torletro.you.database.FriendDao;
import com.torletro.you.database.GroupAlbumObj;
import com.torletro.you.database.MediaDao;
import com.torletro.you.database.MessageDao;
import com.torletro.you.database.MessageObj;
import com.torletro.you.database.PollOptionDao;
import com.torletro.you.database.StickerDao;
import com.torletro.you.database.TopicDao;
import com.torletro.you.database.TopicObj;
import com.torletro.you.friends.Friend;

import java.util.List;

/**
 * The app's local data, kept in SQLite (DatabaseHelper): messages, bulletin topics with their poll
 * options and comments, media and albums; friends and stickers through FriendManager. Each store
 * is one object, whatever name a caller gets it by.
 */
public class AppDataManager {
    /**
     * Stores are made once at class load. Every getter alias returns the same object, so callers
     * using different names share state.
     */
    private static final AppDataManager instance = new AppDataManager();
    private static final TopicDao topicDao = new TopicDao();
    private static final PollOptionDao pollOptionDao = new PollOptionDao();
    private static final CommentDao commentDao = new CommentDao();
    private static final MediaDao mediaDao = new MediaDao();
    private static final MessageDao messageDao = new MessageDao();

    public static AppDataManager getInstance() {
        return instance;
    }

    public static TopicDao getTopicDao() {
        return topicDao;
    }

    /**
     * Alias of getTopicDao, as is getTopicStore; FriendManager.getTopicDao also returns this one
     * object.
     */
    public static TopicDao topicDao() {
        return getTopicDao();
    }

    public static TopicDao getTopicStore() {
        return getTopicDao();
    }

    public static PollOptionDao getPollOptionStore() {
        return pollOptionDao;
    }

    public static PollOptionDao pollOptionDao() {
        return getPollOptionStore();
    }

    public static CommentDao getCommentDao() {
        return commentDao;
    }

    public static CommentDao getCommentStore() {
        return getCommentDao();
    }

    public static MediaDao getMediaDao() {
        return mediaDao;
    }

    public static MediaDao mediaDao() {
        return getMediaDao();
    }

    public static MediaDao getMediaStore() {
        return getMediaDao();
    }

    public static MessageDao messageDao() {
        return messageDao;
    }

    /**
     * Friends and stickers belong to FriendManager; this hands out its objects rather than stores
     * of its own.
     */
    public static FriendDao getFriendStore() {
        return FriendManager.getFriendDao();
    }

    public static StickerDao getStickerStore() {
        return FriendManager.getStickerHelper();
    }

    /**
     * Passes fields through unchanged to TopicDao.insert.
     */
    public void saveTopic(TopicObj topic, List<String> fields) {
        topicDao.insert(topic, fields);
    }

    /**
     * Same lookup as FriendManager.getFriend.
     */
    public Friend getFriend(String userId) {
        return FriendManager.getInstance().getFriend(userId);
    }

    public void saveMessage(MessageObj message) {
        messageDao.insert(message);
    }

    /** The stored Call message of the call, or null when there is none. */
    public MessageObj findCallRecord(String callId) {
        return messageDao.findCallRecord(callId);
    }

    /** Saves the album under its album id, replacing an earlier copy. */
    public void addAlbum(GroupAlbumObj album) {
        mediaDao.addAlbum(album);
    }
}
