package com.torletro.you.activity;

/**
 * What the chat screen does with the messages the user checks: nothing (NORMAL), or the action
 * of one selection mode.
 */
public enum ChatDialogActivity$ChatDialogMode {
    NORMAL, DELETE, RECALL, FORWARD, FORWARD_PHOTO_WITH_COMMENT, SAVETOMYDEVICE, SAVETOMYALBUM, SAVETOGROUPABLUM
}
