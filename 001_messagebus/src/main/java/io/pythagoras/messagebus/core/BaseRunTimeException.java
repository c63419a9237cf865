/*
 * Unchecked base exception whose constructors pass an optional message and cause straight to
 * RuntimeException.
 */
package io.pythagoras.messagebus.core;

public class BaseRunTimeException extends RuntimeException {
    public BaseRunTimeException() {
    }

    public BaseRunTimeException(String message) {
        super(message);
    }

    public BaseRunTimeException(String message, Throwable cause) {
        super(message, cause);
    }
}
