/*
 * Runtime exception derived from the bus core's base exception, built from a message alone or with
 * an underlying cause.
 */
package io.pythagoras.messagebus.adapter.awssnssqs.exceptions;

import io.pythagoras.messagebus.core.BaseRunTimeException;

public class SNSNotExistsException extends BaseRunTimeException {

    public SNSNotExistsException(String message) {
        super(message);
    }

    public SNSNotExistsException(String message, Throwable cause) {
        super(message, cause);
    }

}
