package io.pythagoras.messagebus.core;

import java.util.Date;

/**
 * For each message, MessageBusService calls handleMessage(A), then the three-argument
 * handleMessage, then both deprecated methods. All four run, so every one must tolerate being
 * called.
 */
public interface IMessageHandler2<A extends IMessageContract> extends IMessageHandler<A> {
    /**
     * @deprecated Use {@link IMessageHandler2#handleMessage(IMessageContract, String, Date)} instead.
     */
    @Deprecated
    void handleMessage(A message, Date sentTime) throws HandleMessageFailureException;

    /**
     * @deprecated Use {@link IMessageHandler2#handleMessage(IMessageContract, String, Date)} instead.
     */
    @Deprecated
    void handleRawMessage(String payload, Date sentTime) throws HandleMessageFailureException;

    /**
     * Handles the given IMessageContract or string payload.
     * @param message Parsed IMessageContract
     * @param payload Unparsed json string
     * @param sentTime Java Date
     * @throws HandleMessageFailureException
     */
    void handleMessage(A message,
                       String payload,
                       Date sentTime) throws HandleMessageFailureException;
}
