/*
 * Sets up the broker topology that the adapter relies on: a durable fanout exchange for each
 * message code, and one durable queue named after the application that is bound to the exchanges
 * of the handled codes. It uses the channel injected from RabbitConfig, and it needs to run before
 * consuming starts so that the prefetch limit applies.
 */
package io.pythagoras.messagebus.adapter.rabbitmq;

import com.rabbitmq.client.Channel;

import io.pythagoras.messagebus.core.MessageBusInitializationException;

import java.io.IOException;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.lang.Nullable;
import org.springframework.stereotype.Component;

@Component
public class Initializer {
    private Channel channel;
    private String appName;

    @Autowired
    public Initializer(@Nullable Channel channel) {
        this.channel = channel;
    }

    @Required
    @Value("${spring.application.name}")
    public void setAppName(String appName) {
        this.appName = appName;
    }

    public void initialize(List<String> messageCodes, List<String> handlerCodes) throws MessageBusInitializationException {
        try {
            // Each consumer may only process one message at a time.
            channel.basicQos(1);

            // Creates exchanges for messages.
            for (String code : messageCodes) {
                // Redeclaring an exchange with the same name and settings succeeds, so duplicate
                // codes or repeated startups cause no error.
                channel.exchangeDeclare(code, "fanout", true);
            }

            // Creates the queue for the service and binds it to the exchanges of the handled messages.
            channel.queueDeclare(appName, true, false, false, null);
            for (String contractCode : handlerCodes) {
                // Fanout exchanges ignore the routing key, hence the empty string; every message
                // published to a bound exchange reaches this queue.
                channel.queueBind(appName, contractCode, "");
            }
        } catch (IOException ex) {
            throw new MessageBusInitializationException("Unable to initialize RabbitMQ.", ex);
        }
    }
}
