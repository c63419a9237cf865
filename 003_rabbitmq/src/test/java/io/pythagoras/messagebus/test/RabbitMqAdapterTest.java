/*
 * Integration tests that run the message bus against a live RabbitMQ broker through the
 * RabbitConfig adapter, covering exchange and queue set-up, asynchronous and blocking delivery,
 * failing messages, disabling, per-side settings and start-up checks. The main Spring context is
 * shared by the tests in this class, so handler lists keep entries from earlier tests and waits
 * look for run-unique names, not counts. The autowired client connection lets tests open their own
 * channels to inspect the broker, while ApplicationContextRunner builds short-lived contexts whose
 * application names give them separate queues. Delivery is asynchronous, so assertions poll
 * through waitFor.
 */
package io.pythagoras.messagebus.test;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;

import io.pythagoras.messagebus.adapter.rabbitmq.RabbitConfig;
import io.pythagoras.messagebus.annotations.MessageContract;
import io.pythagoras.messagebus.annotations.MessageHandler;
import io.pythagoras.messagebus.core.BusMessage;
import io.pythagoras.messagebus.core.HandleMessageFailureException;
import io.pythagoras.messagebus.core.IMessageBus;
import io.pythagoras.messagebus.core.IMessageContract;
import io.pythagoras.messagebus.core.IMessageHandler;
import io.pythagoras.messagebus.core.IMessageHandler2;
import io.pythagoras.messagebus.core.MessageBusAdapterProvider;
import io.pythagoras.messagebus.core.MessageBusConfig;
import io.pythagoras.messagebus.core.MessageBusInitializationException;
import io.pythagoras.messagebus.core.MessageContractProvider;
import io.pythagoras.messagebus.core.MessageHandlerProvider;

import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;

/**
 * The application name matters because the tests expect the adapter's queue to be called
 * messagebus-rabbit-test.
 */
@SpringBootTest(classes = {MessageBusConfig.class, RabbitConfig.class, RabbitMqAdapterTest.Item.class, RabbitMqAdapterTest.Note.class,
        RabbitMqAdapterTest.ItemHandler.class, RabbitMqAdapterTest.V2OnlyItemHandler.class},
        properties = "spring.application.name=messagebus-rabbit-test")
class RabbitMqAdapterTest {
    // Items built by the tests get this per-run UUID prefix on their name, so a message left on
    // the broker by an earlier run can never satisfy a wait in this one.
    private static final String RUN = UUID.randomUUID().toString();

    @MessageContract
    public static class Item implements IMessageContract {
        /**
         * Serialized as the payload's only field, so an item named x travels as {"name":"x"}, as
         * the blocking test expects.
         */
        public String name;

        public Item() {
        }

        Item(String name) {
            this.name = RUN + name;
        }

        public String getCode() {
            return "test.item";
        }

        public Integer getVersion() {
            return 1;
        }
    }

    // Inherits name and version 1 but changes the code, giving a second registered contract,
    // test.note, that the start-up test expects to have no handler.
    @MessageContract
    public static class Note extends Item {
        public String getCode() {
            return "test.note";
        }
    }

    // The tests expect one delivery to invoke all four methods: the plain overload feeds received,
    // and the three taking a payload or sent time each append a distinct string to calls.
    @MessageHandler
    public static class ItemHandler implements IMessageHandler2<Item> {
        /**
         * Thread-safe lists because entries are appended as messages are delivered while the test
         * thread reads them in waitFor.
         */
        final List<String> received = new CopyOnWriteArrayList<>();
        final List<String> calls = new CopyOnWriteArrayList<>();

        public Class<Item> getAllowedClass() {
            return Item.class;
        }

        public boolean allowedVersion(Integer version) {
            // Unboxes the Integer, so a null version would throw rather than return false; version
            // 9 in the failure test is refused here and by the version-2 handler.
            return version == 1;
        }

        public void handleMessage(Item message) {
            received.add(message.name);
        }

        public void handleMessage(Item message, String payload, Date sentTime) {
            // The trailing flag records only whether a sent time arrived, which is why expected
            // strings end in true.
            calls.add(message.name + " " + payload + " " + (sentTime != null));
        }

        public void handleMessage(Item message, Date sentTime) {
            calls.add(message.name + " " + (sentTime != null));
        }

        public void handleRawMessage(String payload, Date sentTime) {
            calls.add(payload + " " + (sentTime != null));
        }
    }

    // Accepts only version 2 of the same contract, so a version-1 Item must never reach it.
    @MessageHandler
    public static class V2OnlyItemHandler implements IMessageHandler<Item> {
        final List<String> received = new CopyOnWriteArrayList<>();

        public Class<Item> getAllowedClass() {
            return Item.class;
        }

        public boolean allowedVersion(Integer version) {
            return version == 2;
        }

        public void handleMessage(Item message) {
            received.add(message.name);
        }
    }

    @Autowired
    private IMessageBus bus;
    @Autowired
    private MessageBusAdapterProvider adapterProvider;
    @Autowired
    private MessageContractProvider<?> contracts;
    @Autowired
    private MessageHandlerProvider handlers;
    @Autowired
    private ItemHandler itemHandler;
    @Autowired
    private V2OnlyItemHandler v2OnlyHandler;
    @Autowired
    private Connection connection;

    @Test
    void startUpDeclaresAnExchangePerContractAndBindsHandledCodes() throws Exception {
        assertThat(contracts.getCodeList()).containsExactlyInAnyOrder("test.item", "test.note");
        assertEquals(List.of("test.item"), handlers.getHandlerContractCodes());
        // Passive declarations throw when the exchange or queue is missing, so getting through
        // proves both exchanges exist although only test.item has a handler, and the queue has
        // exactly one consumer.
        try (Channel channel = connection.createChannel()) {
            channel.exchangeDeclarePassive("test.item");
            channel.exchangeDeclarePassive("test.note");
            assertEquals(1, channel.queueDeclarePassive("messagebus-rabbit-test").getConsumerCount());
        }
        bus.sendBlockingMessage(new Item("bound"));
        assertTrue(waitFor(() -> itemHandler.received.contains(RUN + "bound"), 5000));
    }

    @Test
    void sendMessageDeliversEachItemAsynchronously() {
        bus.sendMessage(new Item("async-1"));
        bus.sendMessage(new Item("async-2"));
        assertTrue(waitFor(() -> itemHandler.received.containsAll(List.of(RUN + "async-1", RUN + "async-2")), 5000));
        // Both items have been delivered by now, so nothing should remain in the outbound work
        // queue.
        assertEquals(0, bus.getOutboundWorkQueueSize());
    }

    @Test
    void sendBlockingMessageReachesHandler2WithRawPayload() {
        bus.sendBlockingMessage(new Item("blocking"));
        String name = RUN + "blocking";
        String payload = "{\"name\":\"" + name + "\"}";
        assertTrue(waitFor(() -> itemHandler.calls.contains(payload + " true"), 5000));
        assertTrue(itemHandler.received.contains(name));
        assertTrue(itemHandler.calls.containsAll(List.of(name + " " + payload + " true", name + " true")));
    }

    @Test
    void messagesNoHandlerAcceptsFailAndTheConsumerGoesOn() {
        // Three messages no handler can take: a version nobody allows, a payload that is not JSON,
        // and a code whose contract has no handler; receiveMessage throws for each when called
        // directly.
        BusMessage unknownVersion = busMessage("test.item", 9, "{}");
        BusMessage badPayload = busMessage("test.item", 1, "not json");
        BusMessage unhandled = busMessage("test.note", 1, "{}");
        for (BusMessage message : List.of(unknownVersion, badPayload, unhandled)) {
            assertThrows(HandleMessageFailureException.class, () -> bus.receiveMessage(message));
        }

        // Two of them then go on the broker through the adapter, bypassing the bus; the later item
        // arriving proves the consumer survived both.
        adapterProvider.getAdapter().sendMessage(unknownVersion);
        adapterProvider.getAdapter().sendMessage(badPayload);
        bus.sendBlockingMessage(new Item("after-failures"));
        assertTrue(waitFor(() -> itemHandler.received.contains(RUN + "after-failures"), 5000));
        assertFalse(v2OnlyHandler.received.contains(RUN + "after-failures"));
    }

    @Test
    void disableStopsSendingAndConsumingUntilEnabled() throws Exception {
        // While disabled, a message sent through the bus is dropped for good, but one placed on
        // the broker through the adapter stays queued and is consumed after re-enabling.
        bus.disableMessageBus();
        try {
            bus.sendBlockingMessage(new Item("dropped"));
            adapterProvider.getAdapter().sendMessage(busMessage("test.item", 1, "{\"name\":\"" + RUN + "queued\"}"));
            assertFalse(waitFor(() -> itemHandler.received.contains(RUN + "queued"), 1000));
        } finally {
            // Re-enabled in finally because the context is shared, and a failed assertion would
            // otherwise leave the bus off for later tests.
            bus.enableMessageBus();
        }
        bus.sendMessage(new Item("enabled"));
        assertTrue(waitFor(() -> itemHandler.received.containsAll(List.of(RUN + "queued", RUN + "enabled")), 5000));
        assertFalse(itemHandler.received.contains(RUN + "dropped"));
        try (Channel channel = connection.createChannel()) {
            // Re-enabling must resume the existing consumer rather than add a second one.
            assertEquals(1, channel.queueDeclarePassive("messagebus-rabbit-test").getConsumerCount());
        }
    }

    @Test
    void settingsSwitchOffTheBusOrEitherSide() throws Exception {
        runner("messagebus-rabbit-off", "messagebus.enabled=false").run(context -> {
            assertThat(context).hasNotFailed();
            context.getBean(IMessageBus.class).sendBlockingMessage(new Item("off"));
        });
        runner("messagebus-rabbit-nosend", "messagebus.sendEnabled=false").run(context -> {
            context.getBean(IMessageBus.class).sendBlockingMessage(new Item("nosend"));
            assertFalse(waitFor(() -> context.getBean(ItemHandler.class).received.contains(RUN + "nosend"), 1000));
        });
        runner("messagebus-rabbit-noreceive", "messagebus.receiveEnabled=false").run(context -> {
            try (Channel channel = connection.createChannel()) {
                // Purging needs the queue to exist, so this also shows it is declared with
                // receiving off, and it clears messages from earlier runs before counting.
                channel.queuePurge("messagebus-rabbit-noreceive");
                context.getBean(IMessageBus.class).sendBlockingMessage(new Item("noreceive"));
                // The message must reach the queue and stay there, with no consumer attached and
                // nothing handled.
                assertTrue(waitFor(() -> messageCount(channel, "messagebus-rabbit-noreceive") == 1, 5000));
                assertEquals(0, channel.queueDeclarePassive("messagebus-rabbit-noreceive").getConsumerCount());
                assertTrue(context.getBean(ItemHandler.class).received.isEmpty());
            }
        });
        // Removes the queues the runner contexts left on the broker so they do not linger between
        // runs.
        try (Channel channel = connection.createChannel()) {
            channel.queueDelete("messagebus-rabbit-nosend");
            channel.queueDelete("messagebus-rabbit-noreceive");
        }
    }

    @Test
    void beansThatDoNotImplementTheirInterfaceStopStartUp() {
        // Each class carries a bus annotation without implementing the matching interface, and
        // start-up must fail with MessageBusInitializationException at the root.
        for (Class<?> bad : List.of(BadContract.class, BadHandler.class)) {
            runner("messagebus-rabbit-bad").withUserConfiguration(bad).run(context -> {
                assertThat(context).hasFailed();
                assertThat(context.getStartupFailure()).hasRootCauseInstanceOf(MessageBusInitializationException.class);
            });
        }
    }

    @MessageContract
    public static class BadContract {
    }

    @MessageHandler
    public static class BadHandler {
    }

    // Builds a small context with just the Item contract and ItemHandler; the application name
    // gives it its own queue, and the extra properties switch parts of the bus off.
    private ApplicationContextRunner runner(String appName, String... properties) {
        return new ApplicationContextRunner()
                .withUserConfiguration(MessageBusConfig.class, RabbitConfig.class, Item.class, ItemHandler.class)
                .withPropertyValues("spring.application.name=" + appName)
                .withPropertyValues(properties);
    }

    // Builds a raw message by hand so tests can send codes, versions and payloads no contract
    // object would produce; no sent time is set.
    private static BusMessage busMessage(String code, Integer version, String payload) {
        BusMessage message = new BusMessage();
        message.setCode(code);
        message.setVersion(version);
        message.setPayload(payload);
        return message;
    }

    // Wraps the checked exception from the passive declaration so the call fits inside a
    // BooleanSupplier lambda.
    private static long messageCount(Channel channel, String queue) {
        try {
            return channel.queueDeclarePassive(queue).getMessageCount();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // Polls every 50 ms until the condition holds or the deadline has passed; with 5000 ms that is
    // about 100 checks. The condition is tested before the clock, so a true condition returns
    // true, and an interrupt restores the flag and reports false.
    static boolean waitFor(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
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
