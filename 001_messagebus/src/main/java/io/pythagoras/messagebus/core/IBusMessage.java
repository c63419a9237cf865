package io.pythagoras.messagebus.core;

import java.util.Date;

/**
 * A raw message with a code, a payload, and a datetime of when the message was sent.
 */
public interface IBusMessage {
    String getCode();
    /**
     * Together with the code, this selects the contract class on receive.
     */
    Integer getVersion();
    String getPayload();
    Date getSentTime();
}
