package com.torletro.you.utility;

import com.torletro.you.friends.Friend;

import org.json.JSONObject;

/** MediaParser under the name the friend screens use, with their names for its friend parse. */
public class FriendJsonParser extends MediaParser {

    public static Friend parse(JSONObject json) {
        return parseFriend(json);
    }

    /**
     * Unlike parse(JSONObject), this returns the reply's "result" object, not a Friend.
     */
    public static JSONObject parse(String body) {
        return parseJson(body);
    }

    public static Friend toFriend(JSONObject json) {
        return parseFriend(json);
    }
}
