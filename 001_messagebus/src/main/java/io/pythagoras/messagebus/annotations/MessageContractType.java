/*
 * Three queue-layout options a MessageContract annotation can carry as its value.
 */
package io.pythagoras.messagebus.annotations;

public enum MessageContractType {
    COMBINED_QUEUE_PER_SERVICE,
    DEDICATED_QUEUE_PER_SERVICE,
    DEDICATED_QUEUE_PER_INSTANCE;
}
