/*
 * Central bus facade that serializes outbound contracts to JSON and hands them to the adapter, and
 * turns inbound wire messages back into contract objects for the matching handlers. On start-up,
 * init reads contract and handler codes from the two providers and initializes the adapter.
 * Depending on the property flags, it then registers itself as the adapter's receiver and starts
 * it, and builds a fixed-size thread pool for asynchronous sends. The enabled, send and receive
 * flags in MessageBusProperties are shared mutable state: every call checks them, and
 * disableMessageBus and enableMessageBus change them.
 */
package io.pythagoras.messagebus.core;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.pythagoras.messagebus.core.config.MessageBusProperties;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class MessageBusService implements IMessageBus {
    private static final Logger logger = LoggerFactory.getLogger(MessageBusService.class);

    private MessageBusAdapterProvider messageBusAdapterProvider;
    private MessageContractProvider messageContractProvider;
    private MessageFactory messageFactory;
    private MessageHandlerProvider messageHandlerProvider;
    private ObjectMapper mapper;
    /**
     * Null until init runs with both the bus and sending enabled.
     */
    private ExecutorService executorService;
    private MessageBusProperties properties;
    /**
     * Unbounded work queue for the send pool; every pool that init builds is given this same
     * instance, and getOutboundWorkQueueSize reports its length.
     */
    private LinkedBlockingQueue<Runnable> queue = new LinkedBlockingQueue<Runnable>();

    @Autowired
    public MessageBusService(final MessageBusAdapterProvider messageBusAdapterProvider,
                             final MessageContractProvider messageContractProvider,
                             final MessageHandlerProvider messageHandlerProvider,
                             final MessageFactory messageFactory,
                             final MessageBusProperties properties) {
        this.messageBusAdapterProvider = messageBusAdapterProvider;
        this.messageHandlerProvider = messageHandlerProvider;
        this.messageContractProvider = messageContractProvider;
        this.messageFactory = messageFactory;
        // Built here rather than injected, so it has default Jackson settings; it serializes
        // outbound contracts and parses inbound payloads.
        this.mapper = new ObjectMapper();
        this.properties = properties;
    }

    /**
     * Runs after construction and again from enableMessageBus; when the bus is disabled it returns
     * at once, leaving the adapter uninitialized and no pool created.
     */
    @PostConstruct
    public void init() {
        if (!this.properties.isEnabled()) {
            return;
        }

        List<String> messageCodes = this.messageContractProvider.getCodeList();
        List<String> handlerCodes = this.messageHandlerProvider.getHandlerContractCodes();
        Map<String, List<Class<IMessageContract>>> messageCodesAndMessageContracts = this.messageContractProvider.getCodeListWithMessageContracts();
        // The three-argument initialize defaults to the two-argument form, so an adapter that
        // overrides only the simpler form still receives both code lists.
        this.messageBusAdapterProvider.getAdapter().initialize(messageCodes, handlerCodes, messageCodesAndMessageContracts);

        if (this.properties.isReceiveEnabled()) {
            // Registration comes before start so the adapter already has a receiver when messages
            // begin arriving.
            this.messageBusAdapterProvider.getAdapter().registerMessageBusService(this);
            this.messageBusAdapterProvider.getAdapter().start();
        }

        if (this.properties.isSendEnabled()) {
            // When init runs again, the previous pool is shut down first; shutdown still runs
            // tasks already submitted to it.
            if (this.executorService != null) {
                this.executorService.shutdown();
            }
            // Core and maximum size are equal with zero keep-alive, and the queue is unbounded, so
            // the pool never exceeds outboundThreadCount threads; e.g. 4 threads and 10 pending
            // sends means 4 run while 6 wait in the queue.
            this.executorService = new ThreadPoolExecutor(
                    this.properties.getOutboundThreadCount(),
                    this.properties.getOutboundThreadCount(),
                    0L,
                    TimeUnit.MILLISECONDS,
                    this.queue
            );
        }
    }

    /**
     * Counts only tasks still waiting in the queue, not sends currently running on a pool thread.
     */
    @Override
    public int getOutboundWorkQueueSize() {
        return this.queue.size();
    }

    /**
     * Logs a warning and returns when the bus or sending is off; otherwise it queues the send and
     * returns at once.
     */
    @Override
    public void sendMessage(IMessageContract message) throws MessageSendingException {
        if (!this.properties.isEnabled()) {
            logger.warn("MessageBus is disabled.");
            return;
        }
        if (!this.properties.isSendEnabled()) {
            logger.warn("MessageBus is not enabled for sending.");
            return;
        }

        this.executorService.submit(() -> {
            try {
                this.sendImessageContract(message);
            } catch (Exception e) {
                logger.error("Unable to send message " + message.getCode() + ".", e);
            }
        });
    }

    /**
     * Same flag checks as sendMessage, but serialization and the adapter call run on the calling
     * thread, so adapter exceptions reach the caller.
     */
    @Override
    public void sendBlockingMessage(IMessageContract message) throws MessageSendingException {
        if (!this.properties.isEnabled()) {
            logger.warn("MessageBus is disabled.");
            return;
        }
        if (!this.properties.isSendEnabled()) {
            logger.warn("MessageBus is not enabled for sending.");
            return;
        }

        this.sendImessageContract(message);
    }

    /**
     * Builds a BusMessage from the contract's code and version, serializes the whole contract as
     * the payload, and passes it to the adapter.
     */
    private void sendImessageContract(IMessageContract message) {
        BusMessage busMessage = new BusMessage();
        busMessage.setCode(message.getCode());
        busMessage.setVersion(message.getVersion());
        try {
            String body = this.mapper.writeValueAsString(message);
            busMessage.setPayload(body);
        } catch (JsonProcessingException e) {
            logger.error("Unable to convert message to json.", e);
            return;
        }

        // The adapter is fetched from the provider on each send instead of being kept in a field.
        IMessageBusAdapter adapter = this.messageBusAdapterProvider.getAdapter();
        adapter.sendMessage(busMessage);
    }

    /**
     * Called by the adapter for each inbound message; throws HandleMessageFailureException when
     * the bus or receiving is off, so the adapter sees the refusal.
     */
    @Override
    public void receiveMessage(IBusMessage busMessage) throws HandleMessageFailureException {
        if (!this.properties.isEnabled()){
            throw new HandleMessageFailureException("MessageBus is disabled.");
        }
        if (!this.properties.isReceiveEnabled()){
            throw new HandleMessageFailureException("MessageBus receiving is not enabled.");
        }

        IMessageContract message = null;
        List<IMessageHandler> handlers = null;
        // A single catch wraps both steps: an unregistered code/version and a missing or
        // version-mismatched handler all become an unwrapping error. A payload that fails to parse
        // also ends here, because convertFromBusMessage returns null and the following getCode
        // call throws.
        try {
            message = this.convertFromBusMessage(busMessage);
            handlers = this.messageHandlerProvider.getMessageHandlersForCodeAndVersion(message.getCode(), message.getVersion());
        } catch (Exception e){
            logger.error("Message Unwrapping Error: " + e.getMessage(), e, busMessage);
            throw new HandleMessageFailureException("Message Unwrapping Error: " + e.getMessage(), e);
        }

        // Handlers run one after another on the adapter's calling thread, and the first one that
        // throws ends the loop, so later handlers do not receive the message.
        for (IMessageHandler handler : handlers){
            try {
                // Every handler first gets the one-argument call; an IMessageHandler2 then also
                // gets the payload-and-time overload and both deprecated forms, so it receives the
                // same message four times.
                handler.handleMessage(message);
                if (IMessageHandler2.class.isInstance(handler)){
                    IMessageHandler2 handler2 = (IMessageHandler2)handler;
                    handler2.handleMessage(message, busMessage.getPayload(), busMessage.getSentTime());
                    handler2.handleMessage(message, busMessage.getSentTime());
                    handler2.handleRawMessage(busMessage.getPayload(), busMessage.getSentTime());
                }
            } catch (Exception e) {
                logger.error("Message Handling Error: " + e.getMessage(), e);
                throw new HandleMessageFailureException("Message Handling Error: " + e.getMessage(), e);
            }
        }
    }

    /**
     * Looks up the class registered for the code and version (MessageConversionException if none),
     * asks the factory for an instance, and parses the payload into that instance's runtime class;
     * returns null if the JSON cannot be read.
     */
    private IMessageContract convertFromBusMessage(IBusMessage busMessage) {
        Class klass = this.messageContractProvider.get(busMessage.getCode(), busMessage.getVersion());
        IMessageContract obj = this.messageFactory.make(klass);
        try {
            return this.mapper.readValue(busMessage.getPayload(), obj.getClass());
        } catch (IOException e) {
            logger.error("Unable to convert json to message.", e, busMessage.getPayload());
            return null;
        }
    }

    /**
     * Does nothing if the bus is already disabled; sending is switched off before the adapter
     * stops, and the send pool keeps running, so tasks already queued still execute.
     */
    @Override
    public void disableMessageBus() throws MessageBusStateException {
        if (!this.properties.isEnabled()){
            return;
        }

        this.properties.setSendEnabled(false);
        this.messageBusAdapterProvider.getAdapter().stop();
        this.properties.setReceiveEnabled(false);
        this.properties.setEnabled(false);
    }

    /**
     * Sets all three flags and reruns init, which reinitializes the adapter, re-registers and
     * restarts receiving, and replaces the send pool; only MessageBusInitializationException is
     * wrapped, and other failures from init propagate unchanged.
     */
    @Override
    public void enableMessageBus() throws MessageBusStateException {
        this.properties.setEnabled(true);
        this.properties.setReceiveEnabled(true);
        this.properties.setSendEnabled(true);
        try {
            this.init();
        } catch (MessageBusInitializationException e) {
            throw new MessageBusStateException("Unable to enable message bus.", e);
        }
    }

    /**
     * Spring shutdown hook: the pool stops taking new sends but finishes queued ones, and the
     * adapter is asked to release its resources, whether or not the bus was ever enabled.
     */
    @PreDestroy
    public void preDestroy() {
        if (this.executorService != null) {
            this.executorService.shutdown();
        }
        this.messageBusAdapterProvider.getAdapter().cleanResources();
    }
}
