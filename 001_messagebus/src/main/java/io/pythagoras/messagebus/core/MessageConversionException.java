package io.pythagoras.messagebus.core;

/**
 * Error thrown when no contract class is registered for a message's code and version.
 */
public class MessageConversionException extends BaseRunTimeException {
    public MessageConversionException() {
    }

    public MessageConversionException(String message) {
        super(message);
    }

    public MessageConversionException(String message, Throwable cause) {
        super(message, cause);
    }
}
