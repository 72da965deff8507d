package com.torletro.stubs.server;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The server stand-in's data, in memory: users and their tokens, sign-in accounts with their
 * pending codes, albums and media, groups and their members. Calls run one at a time on it.
 */
public class State {
    private static final SecureRandom random = new SecureRandom();
    private long lastId = 1000;

    public final Map<String, User> users = new HashMap<>();
    public final Map<String, User> tokens = new HashMap<>();
    /** Sign-in accounts by account token; phone accounts also by "countryCode phoneNumber". */
    public final Map<String, Account> accounts = new HashMap<>();
    public final Map<String, Account> phones = new HashMap<>();
    /** Codes waiting for a phone ("countryCode phoneNumber" to code). */
    public final Map<String, String> phoneCodes = new HashMap<>();
    /** What the server sent by SMS or e-mail, newest last: {address, code}. */
    public final List<String[]> outbox = new ArrayList<>();
    public final Map<String, Album> albums = new HashMap<>();
    public final Map<String, Media> media = new HashMap<>();
    public final Map<String, Group> groups = new HashMap<>();
    /** Each user's friends (user ids), and the friend invitations not answered yet, by id. */
    public final Map<String, Set<String>> friends = new HashMap<>();
    public final Map<String, Invitation> invitations = new LinkedHashMap<>();

    public String newId() {
        return String.valueOf(++lastId);
    }

    /** A new album, kept in albums; groupId null for a user's own. */
    public Album newAlbum(String albumName, String albumType, String creatorId, String groupId) {
        Album album = new Album();
        album.albumId = newId();
        album.albumName = albumName;
        album.albumType = albumType;
        album.creatorId = creatorId;
        album.groupId = groupId;
        albums.put(album.albumId, album);
        return album;
    }

    public static String randomString(int length) {
        StringBuilder s = new StringBuilder();
        while (s.length() < length) {
            s.append((char) ('a' + random.nextInt(26)));
        }
        return s.toString();
    }

    public static String code() {
        return String.format("%04d", random.nextInt(10000));
    }

    /** The last code sent to an address (phone "countryCode phoneNumber" or e-mail). */
    public String lastCode(String address) {
        for (int i = outbox.size() - 1; i >= 0; i--) {
            if (outbox.get(i)[0].equals(address)) {
                return outbox.get(i)[1];
            }
        }
        return null;
    }

    public static class User {
        public String userId;
        /** XMPP user name; the password is the user's newest token. */
        public String tempId;
        public String token;
        public String displayName = "";
        public String publicId = "";
        public String avatarUrl = "";
        public String userType = "Normal";
        public Account account;

        /** What another user sees ("result" of user.userInfo with a userId). */
        public JSONObject toJson() throws JSONException {
            return new JSONObject().put("userId", Long.parseLong(userId)).put("id", userId)
                    .put("displayName", displayName).put("avatarUrl", avatarUrl)
                    .put("userType", userType).put("publicId", publicId);
        }
    }

    public static class Account {
        public String accountToken;
        public String source;
        public String phone;
        public String email;
        public String emailCode;
        public boolean emailVerified;
        public User user;
    }

    public static class Album {
        public String albumId;
        public String albumName;
        public String albumType;
        public String creatorId;
        /** The group whose album it is, null for a user's own. */
        public String groupId;
        public long lastModified = System.currentTimeMillis() / 1000;
        public final List<Media> media = new ArrayList<>();

        public JSONObject toJson() throws JSONException {
            return new JSONObject().put("albumId", albumId).put("albumName", albumName)
                    .put("albumType", albumType).put("creatorId", creatorId)
                    .put("lastModified", lastModified).put("numberOfMedia", media.size());
        }
    }

    public static class Media {
        public String mediaId;
        public String albumId;
        public String type;
        public String fileName;
        public String creatorId;
        public String hash;
        public String duration;
        public long createdTime = System.currentTimeMillis() / 1000;
        public byte[] data;

        /** The file is served at "url"; the thumbnail is the file itself. */
        public JSONObject toJson(String baseUrl) throws JSONException {
            JSONObject file = new JSONObject().put("url", baseUrl + "/media/file/" + mediaId).put("hash", hash)
                    .put("duration", duration == null ? 0 : Long.parseLong(duration)).put("size", data.length);
            return new JSONObject().put("mediaId", Long.parseLong(mediaId)).put("albumId", albumId).put("type", type)
                    .put("fileName", fileName).put("creatorId", creatorId).put("createdTime", createdTime)
                    .put("original", file).put("thumbnail", file);
        }
    }

    /** The user ids of the user's friends (an empty set, kept, when there are none yet). */
    public Set<String> friendsOf(String userId) {
        return friends.computeIfAbsent(userId, id -> new LinkedHashSet<>());
    }

    public static class Group {
        public String groupId;
        public String displayName = "";
        public String type = "Small";
        /** The group's album in albums, where its attachments go. */
        public String albumId;
        public final Set<String> members = new LinkedHashSet<>();

        /**
         * What MediaParser.parseGroup reads. The relay routes the group's chat by the group id, its
         * chat id; its thread's jid is on the chat server's domain.
         */
        public JSONObject toJson(String domain) throws JSONException {
            return new JSONObject().put("groupId", Long.parseLong(groupId)).put("chatId", Long.parseLong(groupId))
                    .put("jid", groupId + "@group." + domain).put("albumId", albumId).put("displayName", displayName)
                    .put("type", type).put("memberCount", members.size());
        }
    }

    public static class Invitation {
        public String inviteId;
        public String inviterId;
        public String inviteeId;
    }
}
