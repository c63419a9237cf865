/*
 * Integration tests that start the core bus with the SNS/SQS adapter against a local endpoint.
 * They check the topics, queues, subscriptions and policies it creates, and the round trip of
 * messages. Three contracts cover the shared application queue, a queue per service and a queue
 * per instance. Each handler records the name and sent time of what it receives. The tests share
 * one Spring context, so handlers keep records across tests and each check looks for a distinct
 * name. Delivery is asynchronous, so results are polled with waitFor.
 */
package io.pythagoras.messagebus.test;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.amazonaws.services.sns.AmazonSNS;
import com.amazonaws.services.sns.model.Subscription;
import com.amazonaws.services.sqs.AmazonSQS;

import io.pythagoras.messagebus.adapter.awssnssqs.AwsSnsSqsConfig;
import io.pythagoras.messagebus.adapter.awssnssqs.SNSClientProvider;
import io.pythagoras.messagebus.adapter.awssnssqs.SNSRegistry;
import io.pythagoras.messagebus.adapter.awssnssqs.SQSClientProvider;
import io.pythagoras.messagebus.annotations.MessageContract;
import io.pythagoras.messagebus.annotations.MessageContractType;
import io.pythagoras.messagebus.annotations.MessageHandler;
import io.pythagoras.messagebus.core.BusMessage;
import io.pythagoras.messagebus.core.IMessageBus;
import io.pythagoras.messagebus.core.IMessageContract;
import io.pythagoras.messagebus.core.IMessageHandler2;
import io.pythagoras.messagebus.core.MessageBusAdapterProvider;
import io.pythagoras.messagebus.core.MessageBusConfig;
import io.pythagoras.messagebus.core.MessageSendingException;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

@SpringBootTest(classes = {MessageBusConfig.class, AwsSnsSqsConfig.class, AwsSnsSqsAdapterTest.Order.class, AwsSnsSqsAdapterTest.Audit.class,
        AwsSnsSqsAdapterTest.Ping.class, AwsSnsSqsAdapterTest.OrderHandler.class, AwsSnsSqsAdapterTest.AuditHandler.class,
        AwsSnsSqsAdapterTest.PingHandler.class},
        properties = "spring.application.name=aws-test")
class AwsSnsSqsAdapterTest {
    // Each run gets its own queues and topics in the stand-in.
    private static final String PREFIX = "t" + UUID.randomUUID().toString().substring(0, 8);
    // Shared by the main context and by the ApplicationContextRunner in the dead-letter test.
    private static final String[] SETTINGS = {"messagebus.awssnssqs.endpoint=http://localhost:4566", "messagebus.awssnssqs.region=us-east-1",
            "messagebus.awssnssqs.access-key=test", "messagebus.awssnssqs.secret-key=test", "messagebus.awssnssqs.prefix=" + PREFIX};

    @DynamicPropertySource
    static void settings(DynamicPropertyRegistry registry) {
        for (String setting : SETTINGS) {
            // A limit of 2 keeps everything after the first '=' as the value.
            String[] pair = setting.split("=", 2);
            // pair is a new variable on each pass, so each supplier returns its own value.
            registry.add(pair[0], () -> pair[1]);
        }
    }

    @MessageContract
    public static class Order implements IMessageContract {
        /**
         * The public field and public no-argument constructor let the bus rebuild the contract on
         * receipt. The name then identifies the message in the handler's map.
         */
        public String name;

        public Order() {
        }

        Order(String name) {
            this.name = name;
        }

        public String getCode() {
            return "order";
        }

        public Integer getVersion() {
            return 1;
        }
    }

    @MessageContract(MessageContractType.DEDICATED_QUEUE_PER_SERVICE)
    public static class Audit extends Order {
        public String getCode() {
            return "audit";
        }
    }

    @MessageContract(MessageContractType.DEDICATED_QUEUE_PER_INSTANCE)
    public static class Ping extends Order {
        public String getCode() {
            return "ping";
        }
    }

    // Only the overload taking message, payload and sent time records anything. The tests pass
    // only if the bus calls that one.
    public abstract static class Recorder<A extends Order> implements IMessageHandler2<A> {
        /**
         * A concurrent map, because receive threads write to it while the test thread polls it. It
         * is keyed by message name and holds the sent time.
         */
        final Map<String, Date> received = new ConcurrentHashMap<>();

        public boolean allowedVersion(Integer version) {
            return true;
        }

        public void handleMessage(A message) {
        }

        public void handleMessage(A message, Date sentTime) {
        }

        public void handleRawMessage(String payload, Date sentTime) {
        }

        public void handleMessage(A message, String payload, Date sentTime) {
            received.put(message.name, sentTime);
        }
    }

    @MessageHandler
    public static class OrderHandler extends Recorder<Order> {
        public Class<Order> getAllowedClass() {
            return Order.class;
        }
    }

    @MessageHandler
    public static class AuditHandler extends Recorder<Audit> {
        public Class<Audit> getAllowedClass() {
            return Audit.class;
        }
    }

    @MessageHandler
    public static class PingHandler extends Recorder<Ping> {
        public Class<Ping> getAllowedClass() {
            return Ping.class;
        }
    }

    @Autowired
    private IMessageBus bus;
    @Autowired
    private MessageBusAdapterProvider adapterProvider;
    @Autowired
    private SNSRegistry snsRegistry;
    @Autowired
    private SNSClientProvider snsClientProvider;
    @Autowired
    private SQSClientProvider sqsClientProvider;
    @Autowired
    private OrderHandler orderHandler;
    @Autowired
    private AuditHandler auditHandler;
    @Autowired
    private PingHandler pingHandler;

    @Test
    void startUpMakesQueuesTopicsSubscriptionsAndPolicy() {
        AmazonSNS sns = snsClientProvider.getSyncClient();
        // The shared queue is named prefix_appName.
        String queueUrl = queueUrl(PREFIX + "_aws-test");
        String policy = attribute(queueUrl, "Policy");
        // The policy allows the wildcard ARN for all of this prefix's topics instead of one
        // statement per topic.
        assertThat(policy).contains("arn:aws:sns:us-east-1:000000000000:" + PREFIX + "_*");

        for (String code : List.of("order", "audit", "ping")) {
            // Each code maps to a topic named prefix_code that SNS actually lists.
            assertThat(snsRegistry.getARN(code)).endsWith(":" + PREFIX + "_" + code);
            assertTrue(sns.listTopics().getTopics().stream().anyMatch(topic -> topic.getTopicArn().equals(snsRegistry.getARN(code))));
        }
        // The order topic has exactly one subscriber, the shared queue, and audit's only
        // subscriber is its per-service queue.
        assertEquals(List.of(attribute(queueUrl, "QueueArn")), endpoints("order"));
        assertEquals(List.of(attribute(queueUrl(PREFIX + "_aws-test_audit"), "QueueArn")), endpoints("audit"));
        assertThat(endpoints("ping").get(0)).matches(".*:" + PREFIX + "_aws-test_ping_\\d+");

        // Blocking sends followed by waiting on both handlers prove delivery through the dedicated
        // queues.
        bus.sendBlockingMessage(audit("through its queue"));
        bus.sendBlockingMessage(ping("through its queue"));
        assertTrue(waitFor(() -> auditHandler.received.containsKey("through its queue") && pingHandler.received.containsKey("through its queue")));
    }

    @Test
    void deadLetterQueueAndAQueuePerInstanceStart() {
        // A separate context with its own application name and the dead-letter queue enabled under
        // the name dlq. Only Audit and Ping are registered.
        ApplicationContextRunner runner = new ApplicationContextRunner()
                .withUserConfiguration(MessageBusConfig.class, AwsSnsSqsConfig.class, Audit.class, Ping.class, AuditHandler.class, PingHandler.class)
                .withPropertyValues(SETTINGS)
                .withPropertyValues("spring.application.name=aws-dlq", "messagebus.awssnssqs.dead-letter-queue.enabled=true",
                        "messagebus.awssnssqs.dead-letter-queue.name=dlq");
        runner.run(context -> {
            assertThat(context).hasNotFailed();
            String deadLetterArn = attribute(queueUrl(PREFIX + "_dlq"), "QueueArn");
            // The main queue's redrive policy names the dead-letter queue prefix_dlq by its ARN.
            assertThat(attribute(queueUrl(PREFIX + "_aws-dlq"), "RedrivePolicy")).contains(deadLetterArn);
        });
        // A second run checks that startup succeeds when the queues already exist.
        runner.run(context -> assertThat(context).hasNotFailed());

        AmazonSQS sqs = sqsClientProvider.getSyncClient();
        // Both runs share one per-service queue, but each run adds its own per-instance queue,
        // giving two.
        assertEquals(1, sqs.listQueues(PREFIX + "_aws-dlq_audit").getQueueUrls().size());
        assertEquals(2, sqs.listQueues(PREFIX + "_aws-dlq_ping_").getQueueUrls().size());
    }

    @Test
    void sentMessagesReachTheHandlerWithTheSnsTimestamp() {
        long before = System.currentTimeMillis();
        bus.sendMessage(new Order("async"));
        bus.sendBlockingMessage(new Order("blocking"));
        assertTrue(waitFor(() -> orderHandler.received.containsKey("async") && orderHandler.received.containsKey("blocking")));
        // The recorded time is the SNS timestamp, so it must fall between the start of the test
        // and now, with one second of slack either side.
        long sentTime = orderHandler.received.get("blocking").getTime();
        assertTrue(sentTime >= before - 1000 && sentTime <= System.currentTimeMillis() + 1000);

        // A code for which no topic was created; sending it straight through the adapter must
        // throw MessageSendingException.
        BusMessage unknown = new BusMessage();
        unknown.setCode("unknown");
        unknown.setVersion(1);
        unknown.setPayload("{}");
        assertThrows(MessageSendingException.class, () -> adapterProvider.getAdapter().sendMessage(unknown));
    }

    @Test
    void disableStopsTheConsumersAndEnableStartsThemAgain() throws Exception {
        bus.disableMessageBus();
        try {
            // While the bus is disabled, this message must not reach the handler within one
            // second.
            bus.sendBlockingMessage(new Order("dropped"));
            assertFalse(waitFor(() -> orderHandler.received.containsKey("dropped"), 1000));
        } finally {
            // Re-enabled in finally, so later tests sharing the context find the bus running.
            bus.enableMessageBus();
        }
        bus.sendMessage(new Order("enabled"));
        assertTrue(waitFor(() -> orderHandler.received.containsKey("enabled")));
        // Still absent even after re-enabling and after a later message has arrived.
        assertFalse(orderHandler.received.containsKey("dropped"));
    }

    private static Audit audit(String name) {
        Audit audit = new Audit();
        audit.name = name;
        return audit;
    }

    private static Ping ping(String name) {
        Ping ping = new Ping();
        ping.name = name;
        return ping;
    }

    private List<String> endpoints(String code) {
        // Subscription endpoints of a code's topic; here these are queue ARNs.
        return snsClientProvider.getSyncClient().listSubscriptionsByTopic(snsRegistry.getARN(code)).getSubscriptions().stream()
                .map(Subscription::getEndpoint).collect(Collectors.toList());
    }

    private String queueUrl(String name) {
        return sqsClientProvider.getSyncClient().getQueueUrl(name).getQueueUrl();
    }

    private String attribute(String queueUrl, String name) {
        // Reads one queue attribute, such as Policy, QueueArn or RedrivePolicy.
        return sqsClientProvider.getSyncClient().getQueueAttributes(queueUrl, List.of(name)).getAttributes().get(name);
    }

    private static boolean waitFor(BooleanSupplier condition) {
        // Ten-second default timeout.
        return waitFor(condition, 10000);
    }

    private static boolean waitFor(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        // Checks the condition, gives up once past the deadline, and otherwise sleeps 50 ms. An
        // interrupt restores the flag and returns false.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return true;
    }
}
