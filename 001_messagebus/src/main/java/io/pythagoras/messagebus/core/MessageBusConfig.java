/*
 * Spring configuration that scans the core package for the bus components and enables
 * configuration-properties binding.
 */
package io.pythagoras.messagebus.core;

import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

@Configuration
@ComponentScan("io.pythagoras.messagebus.core")
@EnableConfigurationProperties
public class MessageBusConfig {
}
