package com.torletro.cesar.exceptions;

/**
 * Thrown when preparing the production's audio failed; carries the cause.
 */
public class UnknownPrepareAudioException extends RuntimeException {
    /**
     * The message becomes the cause's toString(), or null for a null cause.
     */
    public UnknownPrepareAudioException(Throwable cause) {
        super(cause);
    }
}
