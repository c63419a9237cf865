/*
 * Base type for contracts: code and version are left out of the JSON, and unknown JSON properties
 * are ignored when reading.
 */
package io.pythagoras.messagebus.core;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public interface IMessageContract {
    @JsonIgnore
    String getCode();

    @JsonIgnore
    Integer getVersion();
}
