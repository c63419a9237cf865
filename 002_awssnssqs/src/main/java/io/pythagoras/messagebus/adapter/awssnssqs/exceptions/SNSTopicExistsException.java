/*
 * Runtime exception derived from the bus core's base exception, built from a message alone or with
 * an underlying cause.
 */
package io.pythagoras.messagebus.adapter.awssnssqs.exceptions;

import io.pythagoras.messagebus.core.BaseRunTimeException;

public class SNSTopicExistsException extends BaseRunTimeException {

    public SNSTopicExistsException(String message) {
        super(message);
    }

    public SNSTopicExistsException(String message, Throwable cause) {
        super(message, cause);
    }

}
