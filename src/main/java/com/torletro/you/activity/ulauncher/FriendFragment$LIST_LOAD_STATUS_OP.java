package com.torletro.you.activity.ulauncher;

/**
 * Declaration order fixes ordinal(): OP_NONE 0, OP_SET 1, OP_ADD 2.
 */
enum FriendFragment$LIST_LOAD_STATUS_OP {
	OP_NONE,
	OP_SET,
	OP_ADD;
}
