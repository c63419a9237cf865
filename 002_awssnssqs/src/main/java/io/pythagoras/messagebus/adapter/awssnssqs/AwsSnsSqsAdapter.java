/*
 * Connects the bus to AWS. Outbound messages are published to the SNS topic registered for their
 * code. Inbound messages are pulled by one SqsConsumer per SQS queue. initialize must run first,
 * because it builds the Initializer whose queue URLs registerMessageBusService reads. start and
 * stop then switch every consumer on or off. The consumer list is shared state, replaced on each
 * registration after the old consumers are stopped.
 */
package io.pythagoras.messagebus.adapter.awssnssqs;

import com.amazonaws.AmazonClientException;
import com.amazonaws.services.sns.model.MessageAttributeValue;
import com.amazonaws.services.sns.model.PublishRequest;

import io.pythagoras.messagebus.adapter.awssnssqs.config.Properties;
import io.pythagoras.messagebus.adapter.awssnssqs.exceptions.SNSNotExistsException;
import io.pythagoras.messagebus.annotations.MessageBusAdapter;
import io.pythagoras.messagebus.core.IBusMessage;
import io.pythagoras.messagebus.core.IMessageBus;
import io.pythagoras.messagebus.core.IMessageBusAdapter;
import io.pythagoras.messagebus.core.IMessageContract;
import io.pythagoras.messagebus.core.MessageBusInitializationException;
import io.pythagoras.messagebus.core.MessageBusStateException;
import io.pythagoras.messagebus.core.MessageSendingException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;

@MessageBusAdapter
public class AwsSnsSqsAdapter implements IMessageBusAdapter {

  private SNSRegistry snsRegistry;
  private Properties properties;
  private SNSClientProvider snsClientProvider;
  private SQSClientProvider sqsClientProvider;
  /**
   * Passed to the Initializer; the adapter test shows queues named prefix_appName.
   */
  private String appName;
  private Initializer initializer;
  /**
   * Starts empty, so stop and cleanResources do nothing before any registration.
   */
  private List<SqsConsumer> consumers = new ArrayList<>();

  @Autowired
  public AwsSnsSqsAdapter(SNSRegistry snsRegistry, Properties properties, SNSClientProvider snsClientProvider,
                          SQSClientProvider sqsClientProvider) {
    this.snsRegistry = snsRegistry;
    this.properties = properties;
    this.snsClientProvider = snsClientProvider;
    this.sqsClientProvider = sqsClientProvider;
  }

  @Value("${spring.application.name}")
  public void setAppName(String appName) {
    this.appName = appName;
  }

  @Override
  public void initialize(List<String> messageCodes, List<String> handlerCodes,
                         Map<String, List<Class<IMessageContract>>> messageCodesAndMessageContracts) throws MessageBusInitializationException {
    // Every call builds a new Initializer, so queue URLs from an earlier call are dropped.
    initializer = new Initializer(snsRegistry, properties, snsClientProvider.getSyncClient(), sqsClientProvider.getSyncClient());
    initializer.initialize(messageCodes, handlerCodes, messageCodesAndMessageContracts, appName);
  }

  @Override
  public void sendMessage(IBusMessage busMessage) throws MessageSendingException {
    try {
      // A code with no registered topic ends in MessageSendingException, as the adapter test shows
      // for the code 'unknown'.
      PublishRequest request = new PublishRequest(snsRegistry.getARN(busMessage.getCode()), busMessage.getPayload());
      // Code and version travel as String message attributes. The SQS side reads them back from
      // the envelope and skips envelopes that lack either one.
      request.addMessageAttributesEntry("MessageCode",
          new MessageAttributeValue().withDataType("String").withStringValue(busMessage.getCode()));
      request.addMessageAttributesEntry("MessageVersion",
          new MessageAttributeValue().withDataType("String").withStringValue(busMessage.getVersion().toString()));
      snsClientProvider.getSyncClient().publish(request);
    } catch (SNSNotExistsException | AmazonClientException e) {
      throw new MessageSendingException("Unable to send SNS message.", e);
    }
  }

  @Override
  public void registerMessageBusService(IMessageBus messageBus) {
    // Stops the current consumers first, so re-registering does not leave old receive loops
    // running.
    stop();
    List<String> queueUrls = new ArrayList<>();
    // initializer is set only by initialize. The consumers cover the shared application queue plus
    // every per-service and per-instance queue.
    queueUrls.add(initializer.getQueueUrl());
    queueUrls.addAll(initializer.getCodeToDedicatedQueuePerServiceUrl().values());
    queueUrls.addAll(initializer.getCodeToDedicatedQueuePerInstanceUrl().values());

    consumers = new ArrayList<>();
    for (String queueUrl : queueUrls) {
      SqsConsumer consumer = new SqsConsumer(sqsClientProvider, messageBus, queueUrl);
      // SqsConsumer refuses more than twenty receivers, as the rules test shows.
      consumer.setParallelReceivers(properties.getParallelReceivers());
      consumers.add(consumer);
    }
  }

  @Override
  public void start() throws MessageBusStateException {
    consumers.forEach(SqsConsumer::start);
  }

  @Override
  public void stop() throws MessageBusStateException {
    consumers.forEach(SqsConsumer::stop);
  }

  @Override
  public void cleanResources() {
    stop();
  }
}
