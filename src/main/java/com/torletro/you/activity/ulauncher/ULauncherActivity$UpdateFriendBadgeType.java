package com.torletro.you.activity.ulauncher;

public enum ULauncherActivity$UpdateFriendBadgeType { UFB_TYPE_UPDATE }
