package io.pythagoras.messagebus.core;

/**
 * A message handler defines what the type of the message is, and the handler methods.
 */
public interface IMessageHandler<A extends IMessageContract> {
    Class<A> getAllowedClass();
    /**
     * Handlers that return false are skipped. If none remain, receiving fails.
     */
    boolean allowedVersion(Integer version);

    void handleMessage(A message) throws HandleMessageFailureException;
}
