/*
 * Builds the RabbitMQ client objects as Spring beans: a connection factory from
 * RabbitMqProperties, then a connection, then a channel opened on that connection. The channel is
 * what Initializer and RabbitMqAdapter receive. When the message bus properties report the bus as
 * disabled, the connection and channel beans are null, and both of those classes accept this
 * through nullable injection.
 */
package io.pythagoras.messagebus.adapter.rabbitmq;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;

import io.pythagoras.messagebus.core.config.MessageBusProperties;

import java.io.IOException;
import java.util.concurrent.TimeoutException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

@Configuration
@ComponentScan("io.pythagoras.messagebus.adapter.rabbitmq")
public class RabbitConfig {
    private RabbitMqProperties properties;
    private Boolean enabled;

    @Autowired
    public void setProperties(RabbitMqProperties properties) {
        this.properties = properties;
    }

    @Autowired
    public void setMessageBusProperties(MessageBusProperties properties) {
        this.enabled = properties.isEnabled();
    }

    @Bean
    public ConnectionFactory connectionFactory() {
        ConnectionFactory factory = new ConnectionFactory();
        factory.setPort(this.properties.getPort());
        factory.setUsername(this.properties.getUsername());
        factory.setPassword(this.properties.getPassword());
        factory.setHost(this.properties.getHost());
        return factory;
    }

    @Bean
    public Connection rabbitConnection() {
        // Returning null skips opening a network connection, so the application can start without
        // a reachable broker.
        if (enabled == false) {
            return null;
        }
        
        ConnectionFactory factory = connectionFactory();
        try {
            return factory.newConnection();
        } catch (IOException | TimeoutException ex) {
            // Wrapping the failure in an unchecked exception makes bean creation fail, and with it
            // application startup, when the broker cannot be reached.
            throw new RuntimeException("Unable to create rabbit connection.", ex);
        }
    }

    @Bean
    public Channel rabbitChannel() {
        if (enabled == false) {
            return null;
        }
        
        // In a Configuration class this call goes through the Spring proxy and returns the
        // singleton connection bean rather than opening a second connection.
        Connection conn = rabbitConnection();
        try {
            return conn.createChannel();
        } catch (IOException ex) {
            throw new RuntimeException("Unable to create rabbit channel.", ex);
        }
    }
}
