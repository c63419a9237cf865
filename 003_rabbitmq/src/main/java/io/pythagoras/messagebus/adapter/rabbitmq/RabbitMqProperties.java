/*
 * Binds RabbitMQ connection settings from properties under messagebus.rabbitmq as a Spring
 * component, falling back to localhost, port 5672 and guest credentials for any setting left
 * unset.
 */
package io.pythagoras.messagebus.adapter.rabbitmq;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

@Component
@ConfigurationProperties(prefix = "messagebus.rabbitmq")
public class RabbitMqProperties {
    /**
     * Each initializer is only a default; when the matching property is present, Spring Boot calls
     * the setter during binding and replaces it.
     */
    private String host = "localhost";
    private int port = 5672;
    private String username = "guest";
    private String password = "guest";

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
