package io.pythagoras.messagebus.core;

/**
 * Error raised when switching the bus between enabled and disabled fails, for example when
 * re-initialization throws.
 */
public class MessageBusStateException extends BaseRunTimeException {
    public MessageBusStateException(String message) {
        super(message);
    }

    public MessageBusStateException(String message, Throwable cause) {
        super(message, cause);
    }
}
