/*
 * Binds the messagebus.awssnssqs settings for the SNS and SQS clients. These are the region, an
 * optional custom endpoint, a name prefix, static keys, receivers per queue and nested dead-letter
 * options. endpointOrRegion applies the connection part to any AWS client builder type and returns
 * that same builder for further chaining.
 */
package io.pythagoras.messagebus.adapter.awssnssqs.config;

import com.amazonaws.client.builder.AwsClientBuilder;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

@Component
@ConfigurationProperties(prefix = "messagebus.awssnssqs")
public class Properties {

  private String region;
  private String endpoint;
  /**
   * The tests show topics named prefix_code and queues named prefix_appName, for example
   * bus_order.
   */
  private String prefix;
  private String accessKey;
  private String secretKey;
  /**
   * Copied into each SqsConsumer, which refuses values above twenty.
   */
  private Integer parallelReceivers = 1;
  private DeadLetterQueue deadLetterQueue = new DeadLetterQueue();

  /**
   * Points a client builder at the endpoint when one is set, else at the region's AWS endpoints.
   */
  public <T extends AwsClientBuilder<T, ?>> T endpointOrRegion(T builder) {
    // Null and empty count as unset. For example, endpoint "" with region us-east-1 becomes
    // withRegion("us-east-1").
    if (endpoint == null || endpoint.isEmpty()) {
      return builder.withRegion(region);
    }
    // The region is still passed here, as the signing region of the custom endpoint.
    return builder.withEndpointConfiguration(new AwsClientBuilder.EndpointConfiguration(endpoint, region));
  }

  public String getRegion() {
    return region;
  }

  public void setRegion(String region) {
    this.region = region;
  }

  public String getEndpoint() {
    return endpoint;
  }

  public void setEndpoint(String endpoint) {
    this.endpoint = endpoint;
  }

  public String getPrefix() {
    return prefix;
  }

  public void setPrefix(String prefix) {
    this.prefix = prefix;
  }

  public String getAccessKey() {
    return accessKey;
  }

  public void setAccessKey(String accessKey) {
    this.accessKey = accessKey;
  }

  public String getSecretKey() {
    return secretKey;
  }

  public void setSecretKey(String secretKey) {
    this.secretKey = secretKey;
  }

  public Integer getParallelReceivers() {
    return parallelReceivers;
  }

  public void setParallelReceivers(Integer parallelReceivers) {
    this.parallelReceivers = parallelReceivers;
  }

  public DeadLetterQueue getDeadLetterQueue() {
    return deadLetterQueue;
  }

  public void setDeadLetterQueue(DeadLetterQueue deadLetterQueue) {
    this.deadLetterQueue = deadLetterQueue;
  }
}
