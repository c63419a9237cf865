/*
 * Runtime type annotation and Spring component stereotype; MessageContractProvider loads each bean
 * carrying it as a message contract.
 */
package io.pythagoras.messagebus.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.stereotype.Component;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Component
public @interface MessageContract {
    /**
     * Defaults to COMBINED_QUEUE_PER_SERVICE when the annotation is written without a value.
     */
    MessageContractType value() default MessageContractType.COMBINED_QUEUE_PER_SERVICE;
}
