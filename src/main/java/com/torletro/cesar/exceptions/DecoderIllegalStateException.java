package com.torletro.cesar.exceptions;

/**
 * Thrown when a decoder was in the wrong state while production was being prepared; carries the cause.
 */
public class DecoderIllegalStateException extends RuntimeException {
    /**
     * The message becomes the cause's toString(), or null for a null cause.
     */
    public DecoderIllegalStateException(Throwable cause) {
        super(cause);
    }
}
