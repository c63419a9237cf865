/*
 * Mutable carrier for one wire message: MessageBusService fills code, version and JSON payload
 * through the setters before giving it to the adapter, and receivers read it back through the
 * IBusMessage getters.
 */
package io.pythagoras.messagebus.core;

import java.util.Date;

public class BusMessage implements IBusMessage {
    private String code;
    private Integer version;
    private String payload;
    /**
     * MessageBusService does not set this when sending, so any value comes from whoever builds the
     * instance.
     */
    private Date sentTime;

    public void setCode(String code) {
        this.code = code;
    }

    public void setVersion(Integer version) {
        this.version = version;
    }

    public void setPayload(String payload) {
        this.payload = payload;
    }

    public void setSentTime(Date sentTime) {
        this.sentTime = sentTime;
    }

    @Override
    public String getCode() {
        return code;
    }

    @Override
    public Integer getVersion() {
        return version;
    }

    @Override
    public String getPayload() {
        return payload;
    }

    @Override
    public Date getSentTime() {
        return sentTime;
    }
}
