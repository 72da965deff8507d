package com.android.vending.billing.util;

/** Stand-in for the in-app billing sample's error of Base64.decode (see Base64). */
public class Base64DecoderException extends Exception {
    public Base64DecoderException(String message) {
        super(message);
    }
}
