/*
 * Creates message contracts through reflection and turns any reflection failure into the checked
 * MessageConversionException.
 */
package io.pythagoras.messagebus.core;

import org.springframework.stereotype.Component;

/**
 * Makes new instances of message contract classes.
 */
@Component
public class MessageFactory<A extends IMessageContract> {
    public <T extends IMessageContract> T make(Class<T> klass) throws MessageConversionException {
        try {
            // The class needs an accessible no-argument constructor. An interface fails here with
            // NoSuchMethodException, as the core test shows.
            return klass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new MessageConversionException("Unable to instantiate message contract '" + klass.getName() + "'.", e);
        }
    }
}
