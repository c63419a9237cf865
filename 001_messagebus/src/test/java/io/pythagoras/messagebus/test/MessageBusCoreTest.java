package io.pythagoras.messagebus.test;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assertions.assertThrows;

import io.pythagoras.messagebus.core.IMessageContract;
import io.pythagoras.messagebus.core.MessageBusConfig;
import io.pythagoras.messagebus.core.MessageBusInitializationException;
import io.pythagoras.messagebus.core.MessageConversionException;
import io.pythagoras.messagebus.core.MessageFactory;

import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;

class MessageBusCoreTest {
    @Test
    void startUpWithoutAdapterFails() {
        new ApplicationContextRunner().withUserConfiguration(MessageBusConfig.class).run(context -> {
            assertThat(context).hasFailed();
            assertThat(context.getStartupFailure()).hasRootCauseInstanceOf(MessageBusInitializationException.class);
        });
    }

    @Test
    void contractThatCannotBeInstantiatedIsAConversionError() {
        assertThrows(MessageConversionException.class, () -> new MessageFactory<>().make(IMessageContract.class));
    }
}
