/*
 * Registers the adapter package's components, including the adapter and its providers, through
 * scanning.
 */
package io.pythagoras.messagebus.adapter.awssnssqs;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

@Configuration
@ComponentScan("io.pythagoras.messagebus.adapter.awssnssqs")
public class AwsSnsSqsConfig {
}
