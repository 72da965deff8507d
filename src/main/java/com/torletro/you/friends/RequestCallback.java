package com.torletro.you.friends;

/** The name FriendApi's callers give ApiCallback. */
public interface RequestCallback extends ApiCallback {
}
