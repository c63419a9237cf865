/*
 * Connects the generic message bus to RabbitMQ over one shared channel. initialize hands topology
 * setup to Initializer, and sendMessage publishes JSON payloads to the exchange named by the
 * message code. registerMessageBusService prepares a consumer that passes deliveries to the bus,
 * while start and stop attach it to the application's queue and detach it. The expected order is
 * initialize, then registerMessageBusService, then start.
 */
package io.pythagoras.messagebus.adapter.rabbitmq;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Consumer;
import com.rabbitmq.client.DefaultConsumer;
import com.rabbitmq.client.Envelope;

import io.pythagoras.messagebus.annotations.MessageBusAdapter;
import io.pythagoras.messagebus.core.HandleMessageFailureException;
import io.pythagoras.messagebus.core.IBusMessage;
import io.pythagoras.messagebus.core.IMessageBus;
import io.pythagoras.messagebus.core.IMessageBusAdapter;
import io.pythagoras.messagebus.core.MessageBusInitializationException;
import io.pythagoras.messagebus.core.MessageBusStateException;
import io.pythagoras.messagebus.core.MessageSendingException;
import io.pythagoras.messagebus.core.config.MessageBusProperties;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.lang.Nullable;

@MessageBusAdapter
public class RabbitMqAdapter implements IMessageBusAdapter {
    private Channel channel;
    private String appName;
    private Initializer initializer;
    private MessageBusProperties messageBusProperties;
    /**
     * Stays null when the bus or receiving is disabled, which makes start a no-op.
     */
    private Consumer consumer;
    /**
     * The broker-assigned tag of the active subscription; null means the adapter is not consuming,
     * and start and stop use this as their state.
     */
    private String consumerTag;

    @Autowired
    public RabbitMqAdapter(@Nullable Channel channel, Initializer initializer, MessageBusProperties messageBusProperties) {
        this.channel = channel;
        this.initializer = initializer;
        this.messageBusProperties = messageBusProperties;
    }

    @Required
    @Value("${spring.application.name}")
    public void setAppName(String appName) {
        this.appName = appName;
    }

    @Override
    public void initialize(List<String> messageCodes, List<String> handlerCodes) throws MessageBusInitializationException {
        initializer.initialize(messageCodes, handlerCodes);
    }

    @Override
    public void sendMessage(IBusMessage message) throws MessageSendingException {
        try {
            Map<String, Object> headers = new HashMap<>();
            headers.put("MESSAGE_CODE", message.getCode());
            // The version is stored in its string form, so every header value is a string.
            headers.put("MESSAGE_VERSION", message.getVersion().toString());

            // Delivery mode 2 marks the message as persistent, so in a durable queue it survives a
            // broker restart; the timestamp records the send time.
            AMQP.BasicProperties properties = new AMQP.BasicProperties(
                "application/json",
                StandardCharsets.UTF_8.toString(),
                headers,
                2, // persistent
                0, // priority
                null, // correlationId
                null, // replyTo
                null, // expiration
                null, // messageId
                new Date(), // timestamp
                null, // type
                null, // userId
                null, // appId
                null); // clusterId

            // Publishes to the exchange named after the message code; the fanout exchanges
            // declared by Initializer ignore the application-name routing key.
            channel.basicPublish(message.getCode(), appName, properties, message.getPayload().getBytes(StandardCharsets.UTF_8));
        } catch (IOException ex) {
            throw new MessageSendingException("Unable to send rabbit message.", ex);
        }
    }

    @Override
    public void registerMessageBusService(final IMessageBus messageBus) {
        // Sending still works when only receiving is disabled; this guard only prevents creating
        // the consumer.
        if (messageBusProperties.isEnabled() == false || messageBusProperties.isReceiveEnabled() == false) {
            return;
        }

        // Create consumer; start() registers it on the service queue.
        consumer = new DefaultConsumer(channel) {
            @Override
            public void handleDelivery(String consumerTag, Envelope envelope, AMQP.BasicProperties properties, byte[] body) throws IOException {
                try {
                    RabbitMessage message = new RabbitMessage();
                    // Decodes the payload as UTF-8, matching how sendMessage encodes it.
                    message.setPayload(new String(body, "UTF-8"));
                    message.setEnvelope(envelope);
                    message.setProperties(properties);
                    messageBus.receiveMessage(message);
                } catch (HandleMessageFailureException ex) {
                    // A handler failure is only logged; the message is still acknowledged below
                    // and is not redelivered.
                    System.err.println("Unable to handle message: " + ex.getMessage());
                } finally {
                    // The ack runs in finally, whether handling succeeded or threw. With manual
                    // acks and the prefetch of one set by Initializer, the broker sends the next
                    // message only after this ack.
                    RabbitMqAdapter.this.channel.basicAck(envelope.getDeliveryTag(), false);
                }
            }
        };
    }

    @Override
    public void start() throws MessageBusStateException {
        if (consumer == null || consumerTag != null) {
            return;
        }

        try {
            // With autoAck set to false, the broker waits for the explicit ack in handleDelivery.
            consumerTag = channel.basicConsume(appName, false, consumer);
        } catch (IOException ex) {
            System.out.println(ex.toString());
            throw new RuntimeException("Unable to consume rabbit message.", ex);
        }
    }

    @Override
    public void stop() throws MessageBusStateException {
        if (consumerTag == null) {
            return;
        }

        try {
            channel.basicCancel(consumerTag);
            // The tag is cleared only after a successful cancel, so a failed stop can be retried
            // and start can subscribe again later.
            consumerTag = null;
        } catch (IOException ex) {
            throw new MessageBusStateException("Unable to stop consuming rabbit messages.", ex);
        }
    }
}
