/*
 * Operation codes for updateListLoadStatus; the list tasks pass OP_ADD with a group key.
 */
package com.torletro.you.activity;

enum FriendFragment$LIST_LOAD_STATUS_OP {
    OP_NONE,
    OP_SET,
    OP_ADD;

    private FriendFragment$LIST_LOAD_STATUS_OP() {
    }
}
