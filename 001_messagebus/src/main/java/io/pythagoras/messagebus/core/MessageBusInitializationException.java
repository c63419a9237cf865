/*
 * Error for failures while setting up the bus, such as an annotated bean that lacks the required
 * interface.
 */
package io.pythagoras.messagebus.core;

public class MessageBusInitializationException extends BaseRunTimeException {
    public MessageBusInitializationException(String message) {
        super(message);
    }

    public MessageBusInitializationException(String message, Throwable cause) {
        super(message, cause);
    }
}
