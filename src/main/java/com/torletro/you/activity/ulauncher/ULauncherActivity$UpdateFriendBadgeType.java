package com.torletro.you.activity.ulauncher;

/** Why ULauncherActivity.updateFriendBadge is called: the friend or invitation lists changed. */
public enum ULauncherActivity$UpdateFriendBadgeType {
    UFB_TYPE_UPDATE
}
