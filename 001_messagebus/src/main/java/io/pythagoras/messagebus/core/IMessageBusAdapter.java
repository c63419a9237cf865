package io.pythagoras.messagebus.core;

import java.util.List;
import java.util.Map;

/**
 * Transport backend. MessageBusService calls initialize first. It calls registerMessageBusService
 * and start only when receiving is enabled.
 */
public interface IMessageBusAdapter {
    /**
     * Initialize adapter services.
     *
     * @param messageCodes IMessageContract codes.
     * @param handlerCodes IMessageHandler allowed classes (messages).
     * @throws MessageBusInitializationException
     */
    default void initialize(List<String> messageCodes, List<String> handlerCodes) throws MessageBusInitializationException {
        // No-op default, so adapters that need no setup can skip overriding it.
        return;
    }

    /**
     * Initialize adapter services.
     *
     * @param messageCodes IMessageContract codes.
     * @param handlerCodes IMessageHandler allowed classes (messages).
     * @param messageCodesAndMessageContracts IMessageContract codes and their respective versions.
     * @throws MessageBusInitializationException
     */
    default void initialize(List<String> messageCodes, List<String> handlerCodes, Map<String, List<Class<IMessageContract>>> messageCodesAndMessageContracts) throws MessageBusInitializationException {
        // Adapters that do not override this overload fall back to the two-list one, and the
        // contract map is dropped.
        initialize(messageCodes, handlerCodes);
    }

    /**
     * Called by MessageBusService to send a message using the underlying adapter (rabbit, aws sqs, etc).
     * @param busMessage IBusMessage
     */
    void sendMessage(IBusMessage busMessage) throws MessageSendingException;

    /**
     * Called by MessageBusService to register itself. The adapter will call receiveMessage() on the MessageBusService.
     * @param messageBus MessageBusService
     */
    void registerMessageBusService(IMessageBus messageBus);

    /**
     * Stop and cleanup message bus services. No messages can be sent/received after this is called.
     */
    void stop() throws MessageBusStateException;

    /**
     * Start receiving messages; also used to restart after stop().
     */
    void start() throws MessageBusStateException;

    /**
     * Clean up any built up resources.
     */
    default void cleanResources() {
        // No-op default. MessageBusService calls it from preDestroy after shutting down the
        // outbound executor.
        return;
    }
}
