package io.pythagoras.messagebus.core;

/**
 * Unchecked error for a failed send, declared on the send methods of IMessageBus and
 * IMessageBusAdapter.
 */
public class MessageSendingException extends RuntimeException {
    public MessageSendingException(String message) {
        super(message);
    }

    public MessageSendingException(String message, Throwable cause) {
        super(message, cause);
    }
}
