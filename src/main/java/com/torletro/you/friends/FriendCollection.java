package com.torletro.you.friends;

public class FriendCollection {}
