/*
 * Wraps a RabbitMQ delivery. The setters store the body, envelope and AMQP properties, and the
 * getters read code and version from headers and the sent time from the properties' timestamp.
 */
package io.pythagoras.messagebus.adapter.rabbitmq;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Envelope;

import io.pythagoras.messagebus.core.IBusMessage;

import java.util.Date;

/**
 * A message delivered by RabbitMQ; code and version come from the headers written by RabbitMqAdapter.sendMessage().
 */
public class RabbitMessage implements IBusMessage {
    private String payload;
    private Envelope envelope;
    private AMQP.BasicProperties properties;

    public void setPayload(String payload) {
        this.payload = payload;
    }

    public void setEnvelope(Envelope envelope) {
        this.envelope = envelope;
    }

    public void setProperties(AMQP.BasicProperties properties) {
        this.properties = properties;
    }

    @Override
    public String getCode() {
        return getHeader("MESSAGE_CODE");
    }

    @Override
    public Integer getVersion() {
        String version = getHeader("MESSAGE_VERSION");
        // A missing header gives a null version, and a non-numeric one throws
        // NumberFormatException; for example, header "3" gives 3.
        return version == null ? null : Integer.valueOf(version);
    }

    @Override
    public String getPayload() {
        return payload;
    }

    @Override
    public Date getSentTime() {
        // Needs setProperties first; it is null when the sender set no timestamp.
        return properties.getTimestamp();
    }

    private String getHeader(String name) {
        // A missing header map and a missing header both give null instead of an exception.
        if (properties.getHeaders() == null || properties.getHeaders().get(name) == null) {
            return null;
        }
        // Header strings come back from the broker as LongString.
        return properties.getHeaders().get(name).toString();
    }
}
