package com.torletro.you.friends;

import org.apache.commons.lang3.math.NumberUtils;

/**
 * The signed-in user as the server describes it (user.userInfo). CLUtility.saveUserInfo keeps it
 * in the preferences.
 */
public class UserInfo {
    public String userId;
    /** The XMPP user name. */
    public String tempId;
    /** The XMPP domain. */
    public String domain;
    public String publicId;
    public String name;

    public String getUserId() {
        return userId;
    }

    public long getNumericId() {
        // toLong gives 0 for a null or non-numeric userId and does not throw.
        return NumberUtils.toLong(userId);
    }
}
