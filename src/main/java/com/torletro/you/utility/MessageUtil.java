package com.torletro.you.utility;

public class MessageUtil {}
