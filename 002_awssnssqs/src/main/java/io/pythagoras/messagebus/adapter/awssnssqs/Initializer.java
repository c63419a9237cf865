/*
 * Provisions the bus's SQS queues and SNS topics at startup. It subscribes queues to topics and
 * rewrites each subscribed queue's access policy so that topics under the bus prefix may send to
 * it. initialize runs in a fixed order: dead-letter queue, application queue, per-service and
 * per-instance dedicated queues for handled codes, topics for every message code, then one
 * subscription per handled code. Earlier steps feed later ones: dlArn goes into the redrive policy
 * of each later queue, and the dedicated-queue maps decide which queue a subscription targets. The
 * URL getters hold values only after initialize has run.
 */
package io.pythagoras.messagebus.adapter.awssnssqs;

import com.amazonaws.auth.policy.Action;
import com.amazonaws.auth.policy.Condition;
import com.amazonaws.auth.policy.Policy;
import com.amazonaws.auth.policy.Principal;
import com.amazonaws.auth.policy.Resource;
import com.amazonaws.auth.policy.Statement;
import com.amazonaws.auth.policy.actions.SQSActions;
import com.amazonaws.auth.policy.conditions.ArnCondition;
import com.amazonaws.auth.policy.conditions.StringCondition;
import com.amazonaws.services.sns.AmazonSNS;
import com.amazonaws.services.sns.model.AuthorizationErrorException;
import com.amazonaws.services.sns.model.CreateTopicResult;
import com.amazonaws.services.sns.model.InternalErrorException;
import com.amazonaws.services.sns.model.InvalidParameterException;
import com.amazonaws.services.sns.model.NotFoundException;
import com.amazonaws.services.sns.model.SubscribeRequest;
import com.amazonaws.services.sns.model.SubscriptionLimitExceededException;
import com.amazonaws.services.sns.model.TopicLimitExceededException;
import com.amazonaws.services.sqs.AmazonSQS;
import com.amazonaws.services.sqs.model.CreateQueueRequest;
import com.amazonaws.services.sqs.model.CreateQueueResult;
import com.amazonaws.services.sqs.model.GetQueueAttributesResult;
import com.amazonaws.services.sqs.model.InvalidAttributeNameException;
import com.amazonaws.services.sqs.model.OverLimitException;
import com.amazonaws.services.sqs.model.QueueDeletedRecentlyException;
import com.amazonaws.services.sqs.model.QueueNameExistsException;
import com.amazonaws.services.sqs.model.SetQueueAttributesRequest;

import io.pythagoras.messagebus.adapter.awssnssqs.config.DeadLetterQueue;
import io.pythagoras.messagebus.adapter.awssnssqs.config.Properties;
import io.pythagoras.messagebus.adapter.awssnssqs.exceptions.SNSNotExistsException;
import io.pythagoras.messagebus.adapter.awssnssqs.exceptions.SNSTopicExistsException;
import io.pythagoras.messagebus.annotations.MessageContract;
import io.pythagoras.messagebus.annotations.MessageContractType;
import io.pythagoras.messagebus.core.IMessageContract;
import io.pythagoras.messagebus.core.MessageBusInitializationException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Initializer {

  private static final Logger logger = LoggerFactory.getLogger(Initializer.class);

  private SNSRegistry snsRegistry;
  private Properties properties;
  private AmazonSNS sns;
  private AmazonSQS sqs;
  /**
   * ARN of the dead-letter queue, set only when that queue is enabled. createOrBindQueue reads it
   * to build redrive policies, so it must be set before any other queue is created.
   */
  private String dlArn;
  /**
   * ARN and URL of the shared application queue, used by subscriptions for codes that have no
   * dedicated queue.
   */
  private String queueArn;
  private String queueUrl;
  /**
   * Message code to URL and ARN of a dedicated queue shared by every instance of the app, since
   * its name has no per-run part.
   */
  private Map<String, String> codeToDedicatedQueuePerServiceUrl = new HashMap<>();
  private Map<String, String> codeToDedicatedQueuePerServiceArn = new HashMap<>();
  /**
   * Message code to URL and ARN of a queue unique to this run, whose name ends in a time-based
   * suffix.
   */
  private Map<String, String> codeToDedicatedQueuePerInstanceUrl = new HashMap<>();
  private Map<String, String> codeToDedicatedQueuePerInstanceArn = new HashMap<>();

  public Initializer(SNSRegistry snsRegistry, Properties properties, AmazonSNS sns, AmazonSQS sqs) {
    this.snsRegistry = snsRegistry;
    this.properties = properties;
    this.sns = sns;
    this.sqs = sqs;
  }

  /**
   * messageCodes lists every code that needs a topic, and handlerCodes lists the codes this app
   * consumes. Each handled code must have a topic in snsRegistry by the subscription step,
   * normally because it is also in messageCodes. Contract classes of handled codes must carry
   * MessageContract, because a missing annotation makes getDeclaredAnnotation return null and
   * value() fail.
   */
  public void initialize(List<String> messageCodes, List<String> handlerCodes, Map<String, List<Class<IMessageContract>>> messageCodesAndMessageContracts,
                         String appName) throws MessageBusInitializationException {
    logger.info("Initializing Message Bus.");

    // The dead-letter queue comes first because createOrBindQueue embeds dlArn in the redrive
    // policy of every later queue.
    if (properties.getDeadLetterQueue().isEnabled()) {
      logger.info("Creating or binding Dead Letter Queue.");
      String dlqURL = createOrBindQueue(properties.getDeadLetterQueue().getName(), true);
      dlArn = getQueueArnFromQueueURL(dlqURL);
    }

    logger.info("Creating or binding Application Queue.");
    queueUrl = createOrBindQueue(appName, false);
    queueArn = getQueueArnFromQueueURL(queueUrl);

    // For each handled code with a per-service contract, a queue named appName_code is created, so
    // every instance of the same app binds to one queue. putIfAbsent keeps the first queue
    // recorded when several contracts share one code.
    for (Map.Entry<String, List<Class<IMessageContract>>> entry : messageCodesAndMessageContracts.entrySet()) {
      for (Class<IMessageContract> contract : entry.getValue()) {
        if (handlerCodes.contains(entry.getKey())) {
          MessageContract messageContractAnnotation = contract.getDeclaredAnnotation(MessageContract.class);
          if (messageContractAnnotation.value().equals(MessageContractType.DEDICATED_QUEUE_PER_SERVICE)) {
            String newQueueUrl = createOrBindQueue(appName + "_" + entry.getKey(), false);
            String newQueueArn = getQueueArnFromQueueURL(newQueueUrl);
            codeToDedicatedQueuePerServiceUrl.putIfAbsent(entry.getKey(), newQueueUrl);
            codeToDedicatedQueuePerServiceArn.putIfAbsent(entry.getKey(), newQueueArn);
          }
        }
      }
    }

    for (Map.Entry<String, List<Class<IMessageContract>>> entry : messageCodesAndMessageContracts.entrySet()) {
      for (Class<IMessageContract> contract : entry.getValue()) {
        if (handlerCodes.contains(entry.getKey())) {
          MessageContract messageContractAnnotation = contract.getDeclaredAnnotation(MessageContract.class);
          if (messageContractAnnotation.value().equals(MessageContractType.DEDICATED_QUEUE_PER_INSTANCE)) {
            // The suffix drops the first five digits of the current millisecond time, so each
            // start gets a new queue name. For example, 1234567890123 gives 67890123, and the
            // queue becomes prefix_appName_code_67890123.
            String newQueueUrl = createOrBindQueue(appName + "_" + entry.getKey() + "_"
                + String.valueOf(System.currentTimeMillis()).substring(5), false);
            String newQueueArn = getQueueArnFromQueueURL(newQueueUrl);
            codeToDedicatedQueuePerInstanceUrl.putIfAbsent(entry.getKey(), newQueueUrl);
            codeToDedicatedQueuePerInstanceArn.putIfAbsent(entry.getKey(), newQueueArn);
          }
        }
      }
    }

    // Topics must be registered before subscribing, because subscribeToSNSTopic reads each ARN
    // from snsRegistry and fails on unknown codes.
    logger.info("Creating or binding exchanges.");
    for (String messageCode : messageCodes) {
      createOrBindSNSTopic(messageCode);
    }

    logger.info("Subscribing to required exchanges.");
    for (String code : handlerCodes) {
      subscribeToSNSTopic(code);
    }
  }

  /**
   * Null until initialize has run.
   */
  public String getQueueUrl() {
    return queueUrl;
  }

  /**
   * Returns the live map filled by initialize, not a copy.
   */
  public Map<String, String> getCodeToDedicatedQueuePerServiceUrl() {
    return codeToDedicatedQueuePerServiceUrl;
  }

  public Map<String, String> getCodeToDedicatedQueuePerInstanceUrl() {
    return codeToDedicatedQueuePerInstanceUrl;
  }

  /**
   * Asks SQS only for the QueueArn attribute and fails initialization if the reply lacks it.
   */
  private String getQueueArnFromQueueURL(String queueURL) {
    Map<String, String> result = getQueueAttributes(queueURL, Arrays.asList("QueueArn"));
    if (!result.containsKey("QueueArn")) {
      throw new MessageBusInitializationException("Unable to get ARN for Queue: " + queueURL);
    }
    return result.get("QueueArn");
  }

  /**
   * Only InvalidAttributeNameException is wrapped; other SDK exceptions propagate unchanged.
   */
  private Map<String, String> getQueueAttributes(String queueURL, List<String> attrs) {
    try {
      GetQueueAttributesResult result = sqs.getQueueAttributes(queueURL, attrs);
      return result.getAttributes();
    } catch (InvalidAttributeNameException e) {
      throw new MessageBusInitializationException("Unable to get Attributes for Queue: " + queueURL, e);
    }
  }

  /**
   * Creates the queue prefix_name; for example, prefix bus and name orders give bus_orders. If a
   * queue with that name and matching attributes exists, SQS returns its URL, which is how binding
   * works. Differing attributes raise QueueNameExistsException, wrapped here.
   */
  private String createOrBindQueue(String name, boolean isDeadLetter) {
    String queueName = makeSqsName(name);
    CreateQueueRequest request = new CreateQueueRequest();
    request.setQueueName(queueName);
    if (!isDeadLetter) {
      // 1209600 seconds is 14 days of retention for normal queues.
      request.addAttributesEntry("MessageRetentionPeriod", "1209600");

      if (properties.getDeadLetterQueue().isEnabled()) {
        DeadLetterQueue dlq = properties.getDeadLetterQueue();
        // For maxReceiveCount 5 this builds {"maxReceiveCount":"5", "deadLetterTargetArn":...}
        // ending with dlArn, so dlArn must already be set.
        String redrivePolicy = "{" +
            "\"maxReceiveCount\":\"" + dlq.getMaxReceiveCount().toString() + "\", " +
            "\"deadLetterTargetArn\":\"" + dlArn + "\"" +
            "}";
        request.addAttributesEntry("RedrivePolicy", redrivePolicy);
      }
    } else {
      // The dead-letter queue takes its retention from config and gets no redrive policy of its
      // own.
      DeadLetterQueue dlq = properties.getDeadLetterQueue();
      request.addAttributesEntry("MessageRetentionPeriod", dlq.getMessageRetentionPeriod().toString());
    }
    CreateQueueResult result;
    try {
      result = sqs.createQueue(request);
    } catch (QueueDeletedRecentlyException | QueueNameExistsException e) {
      throw new MessageBusInitializationException("Unable to create queue.", e);
    }
    return result.getQueueUrl();
  }

  /**
   * The topic name is prefix_code, and creation is skipped when the registry already holds the
   * code, so a repeated code creates one topic. SNS createTopic returns the existing ARN for an
   * existing name, so topics from earlier runs are bound rather than duplicated.
   */
  private void createOrBindSNSTopic(String messageCode) {
    String name = makeSnsName(messageCode);
    if (!snsRegistry.has(messageCode)) {
      CreateTopicResult result;
      try {
        result = sns.createTopic(name);
      } catch (InvalidParameterException | TopicLimitExceededException | InternalErrorException | AuthorizationErrorException e) {
        throw new MessageBusInitializationException("Unable to register SNSTopic.", e);
      }
      try {
        snsRegistry.registerTopic(result.getTopicArn(), messageCode);
      } catch (SNSTopicExistsException e) {
        // The registry is checked first, so this should not happen; fail fast if it does.
        throw new MessageBusInitializationException("Unable to register SNSTopic in registry.", e);
      }
    }
  }

  /**
   * Subscribes one queue to the code's topic over the sqs protocol, then grants the topics
   * permission to send to that queue.
   */
  private void subscribeToSNSTopic(String messageCode) {

    SubscribeRequest request = new SubscribeRequest();
    request.setProtocol("sqs");

    String snsArn;
    try {
      snsArn = snsRegistry.getARN(messageCode);
    } catch (SNSNotExistsException e) {
      // The topic should have been registered before subscribing; fail fast.
      throw new MessageBusInitializationException("Unable to subscribe queue to topic.", e);
    }
    request.setTopicArn(snsArn);

    String queueArn, queueUrl;

    // Queue choice order: per-service dedicated queue, then per-instance queue, else the shared
    // application queue.
    String dedicatedQueuePerServiceArn = codeToDedicatedQueuePerServiceArn.get(messageCode);
    String dedicatedQueuePerInstanceArn = codeToDedicatedQueuePerInstanceArn.get(messageCode);
    if (dedicatedQueuePerServiceArn != null) {
      queueArn = dedicatedQueuePerServiceArn;
      queueUrl = codeToDedicatedQueuePerServiceUrl.get(messageCode);
    } else if (dedicatedQueuePerInstanceArn != null) {
      queueArn = dedicatedQueuePerInstanceArn;
      queueUrl = codeToDedicatedQueuePerInstanceUrl.get(messageCode);
    } else {
      queueArn = this.queueArn;
      queueUrl = this.queueUrl;
    }

    // For the sqs protocol the endpoint is the queue ARN; the URL is needed only for the SQS
    // policy calls.
    request.setEndpoint(queueArn);
    try {
      sns.subscribe(request);
    } catch (SubscriptionLimitExceededException | InvalidParameterException | InternalErrorException | NotFoundException | AuthorizationErrorException e) {
      throw new MessageBusInitializationException("Unable to subscribe to queue topic.", e);
    }

    // A subscription alone does not let the topic deliver; the queue policy must allow SendMessage
    // from it.
    ensureQueuePermissions(snsArn, queueUrl, queueArn);
  }

  /**
   * Read-modify-write of the queue's Policy attribute: the current policy, or an empty one, is
   * loaded, edited in place, and written back whole.
   */
  private void ensureQueuePermissions(String snsArn, String queueUrl, String queueArn) {
    Policy policy = getPolicyFromQueueURL(queueUrl);
    modifyPolicy(policy, snsArn, queueArn);

    SetQueueAttributesRequest request = new SetQueueAttributesRequest();
    request.setQueueUrl(queueUrl);
    request.addAttributesEntry("Policy", policy.toJson());
    try {
      sqs.setQueueAttributes(request);
    } catch (InvalidAttributeNameException | OverLimitException e) {
      throw new MessageBusInitializationException("Unable to adjust permisison policy on queue: " + queueUrl, e);
    }
  }

  /**
   * Statements allowing SendMessage from a single same-prefix topic via StringEquals are dropped,
   * and all other statements are kept. One ArnLike statement covering prefix_* topics is appended
   * unless one already exists. As a result, subscribing one queue to many topics leaves a single
   * wildcard statement instead of one per topic.
   */
  void modifyPolicy(Policy policy, String snsArn, String queueArn) {
    List<Statement> statements = new ArrayList<>();
    Boolean hasWildcard = false;

    for (Statement statement : policy.getStatements()) {
      if (isRelatedStatementAndNotWildcard(statement, snsArn)) {
        // drop statements for single topics of this bus
      } else {
        if (isWildcardStatement(statement, snsArn)) {
          hasWildcard = true;
        }
        statements.add(statement);
      }
    }

    if (!hasWildcard) {
      // need to add our wildcard policy
      // this policy will only apply for our prefix
      Statement desiredStatement = new Statement(Statement.Effect.Allow);
      desiredStatement.setPrincipals(new Principal("*"));
      desiredStatement.setActions(Arrays.asList(SQSActions.SendMessage));
      // The added statement is limited to this queue as resource and to topics in the same
      // partition, region and account as snsArn.
      desiredStatement.setResources(Arrays.asList(new Resource(queueArn)));
      Condition condition = new Condition();
      condition.setConditionKey("aws:SourceArn");
      condition.setType(ArnCondition.ArnComparisonType.ArnLike.toString());
      condition.setValues(Arrays.asList(makeWildcardArn(snsArn)));
      desiredStatement.setConditions(Arrays.asList(condition));
      statements.add(desiredStatement);
    }

    // The statement list is replaced inside the Policy object, so the caller sees the result
    // without a return value.
    policy.getStatements().clear();
    policy.getStatements().addAll(statements);
  }

  /**
   * Keeps the first five colon-separated ARN fields and replaces the topic name. For example,
   * arn:aws:sns:region:acct:bus_orders with prefix bus becomes arn:aws:sns:region:acct:bus_*.
   */
  String makeWildcardArn(String snsArn) {
    String[] splits = snsArn.split(":");
    String[] stripped = Arrays.copyOfRange(splits, 0, 5);
    return String.join(":", stripped) + ":" + properties.getPrefix() + "_*";
  }

  /**
   * True when both ARNs share fields 0 to 4 (partition, service, region, account) and both names
   * in field 5 start with the prefix. Each ARN needs at least six colon-separated fields or the
   * indexing throws.
   */
  Boolean isArnSameBusPrefix(String arn1, String arn2) {
    String prefix = properties.getPrefix();
    String[] arn1Parts = arn1.split(":");
    String[] arn2Parts = arn2.split(":");
    for (int x = 0; x <= 4; x++) {
      if (!arn1Parts[x].equals(arn2Parts[x])) {
        return false;
      }
    }
    return arn1Parts[5].startsWith(prefix) && arn2Parts[5].startsWith(prefix);
  }

  /**
   * Matches the per-topic form: Allow, principal * only, action SendMessage only, and one
   * aws:SourceArn condition of type StringEquals. That condition must hold a single value that
   * isArnSameBusPrefix accepts. Any mismatch returns false, so modifyPolicy keeps the statement.
   */
  Boolean isRelatedStatementAndNotWildcard(Statement statement, String snsArn) {
    if (!statement.getEffect().equals(Statement.Effect.Allow)) {
      return false;
    }

    if (statement.getPrincipals().size() != 1 || !statement.getPrincipals().get(0).equals(new Principal("*"))) {
      return false;
    }

    if (statement.getActions().size() != 1 || !statement.getActions().get(0).getActionName().equals(SQSActions.SendMessage.getActionName())) {
      return false;
    }

    if (statement.getConditions().size() != 1) {
      return false;
    }

    Condition condition = statement.getConditions().get(0);
    if (!"aws:SourceArn".equals(condition.getConditionKey())) {
      return false;
    }

    if (! StringCondition.StringComparisonType.StringEquals.toString().equals(condition.getType())) {
      return false;
    }

    // A null or multi-value list counts as unrelated instead of throwing.
    if (condition.getValues() == null || condition.getValues().size() != 1) {
      return false;
    }

    String value = condition.getValues().get(0);

    return isArnSameBusPrefix(snsArn, value);
  }

  /**
   * Uses the same checks as the per-topic match, except the condition type must be ArnLike. The
   * value must also end in :prefix_*, the shape makeWildcardArn produces.
   */
  Boolean isWildcardStatement(Statement statement, String snsArn) {
    if (!statement.getEffect().equals(Statement.Effect.Allow)) {
      return false;
    }

    if (statement.getPrincipals().size() != 1 || !statement.getPrincipals().get(0).equals(new Principal("*"))) {
      return false;
    }

    if (statement.getActions().size() != 1 || !statement.getActions().get(0).getActionName().equals(SQSActions.SendMessage.getActionName())) {
      return false;
    }

    if (statement.getConditions().size() != 1) {
      return false;
    }

    Condition condition = statement.getConditions().get(0);
    if (!"aws:SourceArn".equals(condition.getConditionKey())) {
      return false;
    }

    if (! ArnCondition.ArnComparisonType.ArnLike.toString().equals(condition.getType())) {
      return false;
    }

    if (condition.getValues() == null || condition.getValues().size() != 1) {
      return false;
    }

    String value = condition.getValues().get(0);
    if (! isArnSameBusPrefix(snsArn, value)) {
      return false;
    }
    return value.endsWith(":" + properties.getPrefix() + "_*");
  }

  /**
   * A queue without a Policy attribute yields an empty Policy, so modifyPolicy then only adds the
   * wildcard statement.
   */
  private Policy getPolicyFromQueueURL(String queueURL) {
    Map<String, String> result = getQueueAttributes(queueURL, Arrays.asList("Policy"));
    if (result.containsKey("Policy")) {
      return Policy.fromJson(result.get("Policy"));
    }
    return new Policy();
  }

  /**
   * Queues and topics share the prefix_ naming, which is what the policy prefix checks depend on.
   */
  private String makeSqsName(String name) {
    return properties.getPrefix() + "_" + name;
  }

  private String makeSnsName(String messageCode) {
    return properties.getPrefix() + "_" + messageCode;
  }
}
