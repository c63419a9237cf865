/*
 * Holds the nested settings under messagebus.awssnssqs.dead-letter-queue, which are off by
 * default. When enabled, the adapter test shows that the main queue's redrive policy names the
 * queue called prefix_name.
 */
package io.pythagoras.messagebus.adapter.awssnssqs.config;

public class DeadLetterQueue {

  private boolean enabled = false;
  private String name = "deadletter";
  /**
   * Nullable Integer that defaults to five and is not range-checked here.
   */
  private Integer maxReceiveCount = 5;
  private Integer messageRetentionPeriod = 1209600;

  public boolean isEnabled() {
    return enabled;
  }

  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public Integer getMaxReceiveCount() {
    return maxReceiveCount;
  }

  public void setMaxReceiveCount(Integer maxReceiveCount) {
    this.maxReceiveCount = maxReceiveCount;
  }

  public Integer getMessageRetentionPeriod() {
    return messageRetentionPeriod;
  }

  public void setMessageRetentionPeriod(Integer messageRetentionPeriod) {
    this.messageRetentionPeriod = messageRetentionPeriod;
  }
}
