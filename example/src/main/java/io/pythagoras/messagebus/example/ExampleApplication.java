/*
 * Starts a Spring context from the core bus configuration plus the adapter configuration picked by
 * the first argument, sends a Greeting for each remaining argument, then blocks on
 * GreetingHandler.await and exits with 0 when all arrived, 1 on timeout, or 2 on bad usage.
 */
package io.pythagoras.messagebus.example;

import io.pythagoras.messagebus.adapter.awssnssqs.AwsSnsSqsConfig;
import io.pythagoras.messagebus.adapter.rabbitmq.RabbitConfig;
import io.pythagoras.messagebus.core.IMessageBus;
import io.pythagoras.messagebus.core.MessageBusConfig;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Import;

/**
 * A service that sends each argument after the first as a greeting and exits once all have arrived.
 * Usage: ExampleApplication rabbitmq|awssnssqs [text ...]
 */
@SpringBootApplication
@Import(MessageBusConfig.class)
public class ExampleApplication {
    private static final Map<String, Class<?>> ADAPTERS = Map.of("rabbitmq", RabbitConfig.class, "awssnssqs", AwsSnsSqsConfig.class);
    private static final long TIMEOUT_MILLIS = 30000;

    public static void main(String[] args) throws InterruptedException {
        if (args.length < 1 || !ADAPTERS.containsKey(args[0])) {
            System.err.println("Usage: ExampleApplication rabbitmq|awssnssqs [text ...]");
            System.exit(2);
        }

        // Spring receives no arguments, so the greeting texts are never read as Spring options.
        ConfigurableApplicationContext context = SpringApplication.run(new Class<?>[] {ExampleApplication.class, ADAPTERS.get(args[0])}, new String[0]);
        // Empty when only the adapter is given; await then returns true at once, since every text
        // of an empty list counts as received.
        List<String> texts = Arrays.asList(args).subList(1, args.length);
        IMessageBus bus = context.getBean(IMessageBus.class);
        for (String text : texts) {
            bus.sendMessage(new Greeting(text));
        }

        boolean arrived = context.getBean(GreetingHandler.class).await(texts, TIMEOUT_MILLIS);
        if (!arrived) {
            System.err.println("Error: not all messages arrived within " + TIMEOUT_MILLIS / 1000 + " seconds.");
        }
        // SpringApplication.exit closes the context and returns the generator's code, which
        // System.exit then uses as the process status.
        System.exit(SpringApplication.exit(context, () -> arrived ? 0 : 1));
    }
}
