/*
 * Unchecked error raised when a received message cannot be unwrapped, routed to a handler, or
 * handled.
 */
package io.pythagoras.messagebus.core;

public class HandleMessageFailureException extends RuntimeException {
    public HandleMessageFailureException() {
    }

    public HandleMessageFailureException(String message) {
        super(message);
    }

    public HandleMessageFailureException(String message, Throwable cause) {
        super(message, cause);
    }
}
