package com.android.vending.billing.util;

/**
 * Stand-in for the in-app billing sample's Base64 helper, which the call signalling uses as the
 * wire encoding of SDP and ICE candidate text (no billing here). Hands on to java.util.Base64:
 * the standard alphabet, padded, no line breaks.
 */
public class Base64 {
    public static String encode(byte[] source) {
        return java.util.Base64.getEncoder().encodeToString(source);
    }

    /** White space is skipped; any other character outside the alphabet is an error. */
    public static byte[] decode(String s) throws Base64DecoderException {
        try {
            return java.util.Base64.getDecoder().decode(s.replaceAll("\\s", ""));
        } catch (IllegalArgumentException e) {
            throw new Base64DecoderException(e.getMessage());
        }
    }
}
