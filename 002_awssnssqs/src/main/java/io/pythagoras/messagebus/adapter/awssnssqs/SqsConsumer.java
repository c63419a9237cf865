/*
 * Pulls messages from an SQS queue and hands each one to the message bus as a BusMessage. start
 * builds a pool of parallelReceivers threads, and each thread repeatedly long-polls the queue
 * through receiveMessages. Received or injected messages pass through processReceiveMessageResult,
 * which unwraps each JSON body in handleMessage. A message is deleted from the queue only after
 * the bus accepts it. The receiver count must be set before start, and stop shuts the pool down so
 * that a later start builds a new one.
 */
package io.pythagoras.messagebus.adapter.awssnssqs;

import com.amazonaws.services.sqs.AmazonSQS;
import com.amazonaws.services.sqs.model.DeleteMessageRequest;
import com.amazonaws.services.sqs.model.Message;
import com.amazonaws.services.sqs.model.ReceiveMessageRequest;
import com.amazonaws.services.sqs.model.ReceiveMessageResult;
import com.google.gson.Gson;

import io.pythagoras.messagebus.core.BaseRunTimeException;
import io.pythagoras.messagebus.core.BusMessage;
import io.pythagoras.messagebus.core.HandleMessageFailureException;
import io.pythagoras.messagebus.core.IMessageBus;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SqsConsumer {

    private static final Logger logger = LoggerFactory.getLogger(SqsConsumer.class);

    private AmazonSQS        sqs;
    private IMessageBus      bus;
    private String           queueUrl;
    private Integer          parallelReceivers = 1;
    private boolean          started = false;
    private ScheduledExecutorService executor;

    SqsConsumer(SQSClientProvider provider, IMessageBus bus, String queueUrl) {
        this.sqs        = provider.getSyncClient();
        this.bus        = bus;
        this.queueUrl   = queueUrl;
    }

    /**
     * Sets the number of concurrent receive loops. Must be called before start.
     *
     * @param parallelReceivers number of receivers, at most 20
     */
    public void setParallelReceivers(Integer parallelReceivers) { 
        // Once started, the pool is already sized, so a later change could not take effect.
        if (started) {
            throw new BaseRunTimeException("Cannot change number of parallel receivers once SQSConsumer is started.");
        }
        // Sanity check
        if (parallelReceivers > 20) { 
            throw new BaseRunTimeException("Lets not be crazy. " + parallelReceivers + " parallel receivers is a lot.  Keep it to 20 or less.");
        }
        this.parallelReceivers = parallelReceivers; 
    }
    
    public void start() {
        if (!started) {
            started = true;

            // There is one thread per receiver, so each scheduled loop can block in its own long
            // poll.
            executor = Executors.newScheduledThreadPool(parallelReceivers);

            Runnable task = () -> { receiveMessages(); };
            for (int i = 0; i < parallelReceivers; i++) {
                // Each copy reruns 1 ms after its previous run ends, so with 3 receivers up to 3
                // polls are in flight. A run that threw would end its copy, which is why
                // receiveMessages catches every Exception.
                executor.scheduleWithFixedDelay(task, 0, 1, TimeUnit.MILLISECONDS);
            }
        }
    }

    public void stop() {
        if (started) { 
            // Shutdown cancels the periodic runs but lets a poll already in progress finish, which
            // can take up to 20 seconds.
            if (executor != null) { executor.shutdown(); }
            started = false;
        }
    }
    
    private void receiveMessages() { 
        final ReceiveMessageRequest request = new ReceiveMessageRequest();
        request.setQueueUrl(queueUrl);
        // With one message per call and a 20-second long poll, an idle queue costs each receiver
        // one request every 20 seconds.
        request.setMaxNumberOfMessages(1);
        request.setWaitTimeSeconds(20);

        try {
            final ReceiveMessageResult result = sqs.receiveMessage(request);
            processReceiveMessageResult(result);
        } catch (Exception e) {
            logger.error("Failure to receive messages from " + queueUrl, e);
        }
    }

    /**
     * Processes the given messages as if they had been received from the queue.
     */
    public void injectMessages(Collection<Message> messages) {
        final ReceiveMessageResult result = new ReceiveMessageResult();
        // Deletion still uses queueUrl and each message's receipt handle, just as for received
        // messages.
        result.setMessages(messages);
        processReceiveMessageResult(result);
    }

    private void processReceiveMessageResult(ReceiveMessageResult result) {
        for (final Message message: result.getMessages()) {
            // A failure in handling or deleting is logged for that message alone and the loop
            // moves on. A message that failed before deletion stays on the queue, where SQS can
            // deliver it again.
            try {
                handleMessage(message);

                // Remove message from queue
                sqs.deleteMessage(new DeleteMessageRequest(queueUrl, message.getReceiptHandle()));
            } catch (Exception e) {
                logger.error("Failure to handle message in receive. " + message.getBody(), e);
            }
        }
    }

    private void handleMessage(final Message snsMessage) {
        // The SQS body is the SNS envelope as JSON
        final Gson gson = new Gson();
        // Gson maps JSON keys to the mapping classes' fields by exact name, so the capitalized
        // field names must match the envelope keys.
        final SQSMessage sqsMessage = gson.fromJson(snsMessage.getBody(), SQSMessage.class);

        // These throws do not end consumption: processReceiveMessageResult logs them and leaves
        // the message undeleted.
        if (sqsMessage == null) { 
            throw new HandleMessageFailureException("Unable to unwrap message.  Consumption is stopped.");
        }
        if (sqsMessage.MessageAttributes == null || sqsMessage.MessageAttributes.MessageCode == null || sqsMessage.MessageAttributes.MessageCode.Value == null) {
            throw new HandleMessageFailureException("Unable to extract MessageCode.  Consumption is stopped.");
        }
        if (sqsMessage.MessageAttributes.MessageVersion == null || sqsMessage.MessageAttributes.MessageVersion.Value == null) {
            throw new HandleMessageFailureException("Unable to extract MessageVersion.  Consumption is stopped.");
        }

        final String messageCode = sqsMessage.MessageAttributes.MessageCode.Value;
        // A version that is not a decimal integer throws NumberFormatException, which is handled
        // the same way.
        final Integer messageVersion = Integer.valueOf(sqsMessage.MessageAttributes.MessageVersion.Value);

        final BusMessage busMessage = new BusMessage();
        busMessage.setCode(messageCode);
        busMessage.setVersion(messageVersion);
        busMessage.setPayload(sqsMessage.Message);
        busMessage.setSentTime(formatTimestamp(sqsMessage.Timestamp));

        // The caller deletes the message only if this returns without throwing.
        bus.receiveMessage(busMessage);
    }

    static Date formatTimestamp(String timestamp) {
        try {
            // A new formatter is built per call because SimpleDateFormat is not thread-safe and
            // several receivers may parse at once. The pattern needs three-digit milliseconds and
            // a literal Z, read as UTC, so a timestamp without the fraction fails.
            final DateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            return format.parse(timestamp);
        } catch (ParseException e) {
            throw new HandleMessageFailureException("Unable to parse timestamp: " + timestamp, e);
        }
    }

    // JSON mapping object
    class SQSMessage {
        String MessageId;
        String Type;
        String TopicArn;
        String Message;
        String Timestamp;
        SQSMessageAttributes MessageAttributes;
    }
    // JSON mapping object
    class SQSMessageAttributes {
        SQSMessageAttributeValue MessageCode;
        SQSMessageAttributeValue MessageVersion;
    }
    class SQSMessageAttributeValue {
        String Type;
        String Value;
    }

}
