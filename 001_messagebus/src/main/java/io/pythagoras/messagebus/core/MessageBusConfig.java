package io.pythagoras.messagebus.core;

import org.springframework.context.annotation.Configuration;

@Configuration
public class MessageBusConfig {
    public MessageBusConfig() {
    }
}
