/*
 * Tests adapter rules directly on Initializer and SqsConsumer. Policy rewriting leaves one
 * wildcard statement for this prefix's topics. The receiver count is capped and fixed once
 * started. Envelopes lacking code or version are skipped. A failed receive does not end the
 * receive loop. The shared Properties supply a local endpoint and fixed test keys.
 */
package io.pythagoras.messagebus.adapter.awssnssqs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.timeout;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.amazonaws.AmazonClientException;
import com.amazonaws.auth.policy.Condition;
import com.amazonaws.auth.policy.Policy;
import com.amazonaws.auth.policy.Principal;
import com.amazonaws.auth.policy.Statement;
import com.amazonaws.auth.policy.actions.SQSActions;
import com.amazonaws.auth.policy.conditions.StringCondition;
import com.amazonaws.services.sqs.AmazonSQS;
import com.amazonaws.services.sqs.model.Message;
import com.amazonaws.services.sqs.model.ReceiveMessageRequest;
import com.amazonaws.services.sqs.model.ReceiveMessageResult;

import io.pythagoras.messagebus.adapter.awssnssqs.config.Properties;
import io.pythagoras.messagebus.core.BaseRunTimeException;
import io.pythagoras.messagebus.core.IBusMessage;
import io.pythagoras.messagebus.core.IMessageBus;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;

class AwsSnsSqsRulesTest {
    private static final String TOPIC_ARN = "arn:aws:sns:us-east-1:000000000000:bus_order";
    private static final String QUEUE_URL = "http://localhost:4566/000000000000/bus_none";

    /**
     * Shared by every test: the constructor fills it, and sqsClientProvider builds its clients
     * from it.
     */
    private final Properties properties = new Properties();

    AwsSnsSqsRulesTest() {
        properties.setPrefix("bus");
        properties.setRegion("us-east-1");
        properties.setEndpoint("http://localhost:4566");
        properties.setAccessKey("test");
        properties.setSecretKey("test");
    }

    @Test
    void modifyPolicyReplacesThisPrefixsTopicStatementsWithOneWildcard() {
        // Registry and clients are null; the policy methods run without them.
        Initializer initializer = new Initializer(null, properties, null, null);
        Statement own = sendFrom(TOPIC_ARN);
        // A statement for a topic outside this prefix, which must survive unchanged.
        Statement other = sendFrom("arn:aws:sns:us-east-1:000000000000:other_order");
        Policy policy = new Policy().withStatements(own, other);

        // Called twice so that the second call proves the rewrite adds no further statement.
        initializer.modifyPolicy(policy, TOPIC_ARN, "arn:aws:sqs:us-east-1:000000000000:bus_app");
        initializer.modifyPolicy(policy, TOPIC_ARN, "arn:aws:sqs:us-east-1:000000000000:bus_app");

        List<Statement> statements = new ArrayList<>(policy.getStatements());
        assertEquals(2, statements.size());
        assertTrue(statements.contains(other));
        assertFalse(statements.contains(own));
        // The part of the topic name after the prefix becomes a wildcard: bus_order gives bus_*,
        // so one statement covers every topic with this prefix.
        assertEquals("arn:aws:sns:us-east-1:000000000000:bus_*", initializer.makeWildcardArn(TOPIC_ARN));
        // The wildcard statement comes after the kept one, and its first condition holds the
        // wildcard ARN as its only value.
        assertEquals(List.of(initializer.makeWildcardArn(TOPIC_ARN)), statements.get(1).getConditions().get(0).getValues());
    }

    @Test
    void parallelReceiversAreAtMostTwentyAndFixedOnceStarted() {
        SqsConsumer consumer = new SqsConsumer(sqsClientProvider(), null, QUEUE_URL);
        // 21 is one over the cap and is refused with BaseRunTimeException; 20 and 1 are accepted.
        assertThrows(BaseRunTimeException.class, () -> consumer.setParallelReceivers(21));
        consumer.setParallelReceivers(20);
        consumer.setParallelReceivers(1);
        consumer.start();
        try {
            // Once started, the count is fixed, so even an in-range value is refused.
            assertThrows(BaseRunTimeException.class, () -> consumer.setParallelReceivers(2));
        } finally {
            // Stopped in finally, so a failed assertion does not leave receive threads running.
            consumer.stop();
        }
    }

    @Test
    void envelopesWithoutCodeOrVersionAreNotHandedToTheBus() {
        IMessageBus bus = mock(IMessageBus.class);
        SqsConsumer consumer = new SqsConsumer(sqsClientProvider(), bus, QUEUE_URL);
        // JSON fragments in the form SNS uses for message attributes, each a Type and Value pair.
        String code = "\"MessageCode\":{\"Type\":\"String\",\"Value\":\"order\"}";
        String version = "\"MessageVersion\":{\"Type\":\"String\",\"Value\":\"1\"}";
        TimeZone zone = TimeZone.getDefault();
        // A zone other than UTC checks that the Timestamp, which ends in Z, is read as UTC and not
        // as local time.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        try {
            // Only the third envelope carries both attributes.
            consumer.injectMessages(List.of(envelope(code), envelope(version), envelope(code + "," + version)));
        } finally {
            TimeZone.setDefault(zone);
        }

        ArgumentCaptor<IBusMessage> handed = ArgumentCaptor.forClass(IBusMessage.class);
        // verify without a count means exactly once, so both partial envelopes must have been
        // skipped.
        verify(bus).receiveMessage(handed.capture());
        assertEquals("order", handed.getValue().getCode());
        // The sent time comes from the envelope's Timestamp field, not from when the message was
        // received.
        assertEquals(Instant.parse("2026-01-02T03:04:05.678Z"), handed.getValue().getSentTime().toInstant());
    }

    @Test
    void aReceiveThatFailsDoesNotStopTheReceiveLoop() {
        AmazonSQS sqs = mock(AmazonSQS.class);
        SQSClientProvider provider = mock(SQSClientProvider.class);
        when(provider.getSyncClient()).thenReturn(sqs);
        // The first receive throws, the second returns one envelope and later ones are empty. Its
        // attributes carry only Value, which is enough. A message reaching the bus proves the loop
        // survived the failure.
        when(sqs.receiveMessage(any(ReceiveMessageRequest.class))).thenThrow(new AmazonClientException("throttled"))
                .thenReturn(new ReceiveMessageResult().withMessages(envelope(
                        "\"MessageCode\":{\"Value\":\"order\"},\"MessageVersion\":{\"Value\":\"1\"}")))
                .thenReturn(new ReceiveMessageResult());
        IMessageBus bus = mock(IMessageBus.class);
        SqsConsumer consumer = new SqsConsumer(provider, bus, QUEUE_URL);
        consumer.start();
        try {
            // Waits up to five seconds for the receive threads to hand the message on.
            verify(bus, timeout(5000)).receiveMessage(any());
        } finally {
            consumer.stop();
        }
    }

    private static Message envelope(String attributes) {
        // Builds an SNS notification body: an empty JSON Message, a fixed UTC Timestamp and the
        // given attributes under MessageAttributes.
        return new Message().withReceiptHandle("none").withBody(
                "{\"Message\":\"{}\",\"Timestamp\":\"2026-01-02T03:04:05.678Z\",\"MessageAttributes\":{" + attributes + "}}");
    }

    private static Statement sendFrom(String topicArn) {
        // Allows any principal to send to the queue when aws:SourceArn equals the given topic,
        // which is the kind of statement modifyPolicy replaces for this prefix.
        return new Statement(Statement.Effect.Allow).withPrincipals(new Principal("*")).withActions(SQSActions.SendMessage)
                .withConditions(new Condition().withType(StringCondition.StringComparisonType.StringEquals.toString())
                        .withConditionKey("aws:SourceArn").withValues(topicArn));
    }

    private SQSClientProvider sqsClientProvider() {
        // Wires the providers by hand through their setters, from the shared properties.
        CredentialsProvider credentialsProvider = new CredentialsProvider();
        credentialsProvider.setProperties(properties);
        SQSClientProvider provider = new SQSClientProvider();
        provider.setCredentialsProvider(credentialsProvider);
        provider.setProperties(properties);
        return provider;
    }
}
