package com.torletro.cesar.exceptions;

/**
 * Thrown when no encoder could take the production's format; carries the cause.
 */
public class NoSupportedEncoderException extends RuntimeException {
    /**
     * The message becomes the cause's toString(), or null for a null cause.
     */
    public NoSupportedEncoderException(Throwable cause) {
        super(cause);
    }
}
