package com.torletro.you.activity;

/** The chat screen's tabs: the messages, the group's albums and its forum topics. */
public enum ChatDialogActivity$Tab {
    Messages, Albums, Bulletins
}
