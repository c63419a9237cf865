/*
 * Binds the messagebus.* settings: master, send and receive switches that all default to on, plus
 * an outbound thread count that defaults to one.
 */
package io.pythagoras.messagebus.core.config;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

@Component
@ConfigurationProperties(prefix = "messagebus")
public class MessageBusProperties {
    /**
     * Spring Boot's relaxed binding maps keys such as messagebus.send-enabled through these
     * setters.
     */
    private boolean enabled = true;
    private boolean sendEnabled = true;
    private boolean receiveEnabled = true;
    /**
     * The count is taken as given, with no range check in this class.
     */
    private int outboundThreadCount = 1;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isSendEnabled() {
        return sendEnabled;
    }

    public void setSendEnabled(boolean sendEnabled) {
        this.sendEnabled = sendEnabled;
    }

    public boolean isReceiveEnabled() {
        return receiveEnabled;
    }

    public void setReceiveEnabled(boolean receiveEnabled) {
        this.receiveEnabled = receiveEnabled;
    }

    public int getOutboundThreadCount() {
        return outboundThreadCount;
    }

    public void setOutboundThreadCount(int outboundThreadCount) {
        this.outboundThreadCount = outboundThreadCount;
    }
}
