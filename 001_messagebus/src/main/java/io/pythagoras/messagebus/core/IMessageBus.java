package io.pythagoras.messagebus.core;

/**
 * Entry point for application code and adapters. In MessageBusService, send calls made while the
 * bus or sending is disabled only log a warning and return. receiveMessage throws in the same
 * situation.
 */
public interface IMessageBus {
    /**
     * Called by MessageBusAdapter to tell MessageBusService about a message.
     * @param busMessage
     */
    void receiveMessage(IBusMessage busMessage) throws HandleMessageFailureException;

    /**
     * Send a message with the injected configuration.
     * The message is sent asynchronously on the outbound executor.
     * @param message
     */
    void sendMessage(IMessageContract message) throws MessageSendingException;

    /**
     * Send a message with the injected configuration.
     * This will be called from within the thread that created it, thus blocking the current thread.
     * @param message
     * @throws MessageSendingException
     */
    void sendBlockingMessage(IMessageContract message) throws MessageSendingException;

    /**
     * Stop and cleanup message bus services. No messages can be sent/received after this is called.
     */
    void disableMessageBus() throws MessageBusStateException;

    /**
     * Re-enable message bus, e.g. after calling disableMessageBus().
     */
    void enableMessageBus() throws MessageBusStateException;

    /**
     * How many messages are waiting to be sent?
     * @return The number of messages in the outbound work queue.
     */
    int getOutboundWorkQueueSize();
}
