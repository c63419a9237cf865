/*
 * Accepts version-1 Greetings; of its four callbacks only the one taking message, payload and sent
 * time does any work, printing the message and adding its text to a concurrent set that await
 * polls from the main thread.
 */
package io.pythagoras.messagebus.example;

import io.pythagoras.messagebus.annotations.MessageHandler;
import io.pythagoras.messagebus.core.IMessageHandler2;

import java.util.Collection;
import java.util.Date;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Prints each greeting as it arrives, and remembers its text.
 */
@MessageHandler
public class GreetingHandler implements IMessageHandler2<Greeting> {
    /**
     * A set, so repeated texts count once: sending hi twice needs only one arrival to satisfy
     * await.
     */
    private final Set<String> received = ConcurrentHashMap.newKeySet();

    @Override
    public Class<Greeting> getAllowedClass() {
        return Greeting.class;
    }

    @Override
    public boolean allowedVersion(Integer version) {
        return version == 1;
    }

    @Override
    public void handleMessage(Greeting message) {
    }

    @Override
    public void handleMessage(Greeting message, Date sentTime) {
    }

    @Override
    public void handleRawMessage(String payload, Date sentTime) {
    }

    @Override
    public void handleMessage(Greeting message, String payload, Date sentTime) {
        System.out.println("Received '" + message.getText() + "' (code " + message.getCode() + ", version "
                + message.getVersion() + ", sent " + sentTime + ")");
        received.add(message.getText());
    }

    /**
     * Waits until each of the texts has arrived.
     *
     * @return false when the timeout passes first
     */
    public boolean await(Collection<String> texts, long timeoutMillis) throws InterruptedException {
        // Checks the texts before the deadline, so ones already received return true at once;
        // otherwise it polls every 100 ms, about 300 checks for a 30-second timeout, and lets an
        // interrupt escape as InterruptedException.
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!received.containsAll(texts)) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(100);
        }
        return true;
    }
}
