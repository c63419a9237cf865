/*
 * Runtime-retained marker for types; because it is meta-annotated with Component, Spring's
 * component scanning registers each annotated class as a bean.
 */
package io.pythagoras.messagebus.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.stereotype.Component;

@Component
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface MessageBusAdapter {
}
