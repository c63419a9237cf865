/*
 * Tests core bus rules without a broker. Startup fails when no adapter bean exists, and the
 * factory rejects contracts it cannot instantiate. Failed outbound sends are logged, and the
 * outbound executor is shut down when the bus is disabled and re-enabled, or destroyed.
 * Collaborators are Mockito mocks, and the private executor field is read through reflection.
 */
package io.pythagoras.messagebus.test;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import io.pythagoras.messagebus.core.IMessageBusAdapter;
import io.pythagoras.messagebus.core.IMessageContract;
import io.pythagoras.messagebus.core.MessageBusAdapterProvider;
import io.pythagoras.messagebus.core.MessageBusConfig;
import io.pythagoras.messagebus.core.MessageBusInitializationException;
import io.pythagoras.messagebus.core.MessageBusService;
import io.pythagoras.messagebus.core.MessageContractProvider;
import io.pythagoras.messagebus.core.MessageConversionException;
import io.pythagoras.messagebus.core.MessageFactory;
import io.pythagoras.messagebus.core.MessageHandlerProvider;
import io.pythagoras.messagebus.core.MessageSendingException;
import io.pythagoras.messagebus.core.config.MessageBusProperties;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.test.util.ReflectionTestUtils;

class MessageBusCoreTest {
    /**
     * Public static nested class, so it has a no-argument constructor. Its code is what the
     * failure log must contain.
     */
    public static class Ping implements IMessageContract {
        public String getCode() {
            return "test.ping";
        }

        public Integer getVersion() {
            return 1;
        }
    }

    @Test
    void startUpWithoutAdapterFails() {
        // Only MessageBusConfig is registered, so no annotated adapter bean exists. Startup must
        // fail with the initialization exception as the root cause.
        new ApplicationContextRunner().withUserConfiguration(MessageBusConfig.class).run(context -> {
            assertThat(context).hasFailed();
            assertThat(context.getStartupFailure()).hasRootCauseInstanceOf(MessageBusInitializationException.class);
        });
    }

    @Test
    void contractThatCannotBeInstantiatedIsAConversionError() {
        // IMessageContract is an interface and has no constructor, so make must wrap the
        // reflection error.
        assertThrows(MessageConversionException.class, () -> new MessageFactory<>().make(IMessageContract.class));
    }

    @Test
    @ExtendWith(OutputCaptureExtension.class)
    void outboundPoolLogsFailedSendsAndIsShutDownWhenReplacedOrDestroyed(CapturedOutput output) throws Exception {
        MessageBusAdapterProvider adapterProvider = mock(MessageBusAdapterProvider.class);
        IMessageBusAdapter adapter = mock(IMessageBusAdapter.class);
        when(adapterProvider.getAdapter()).thenReturn(adapter);
        // Every adapter send fails, so the output check proves that the failure is logged rather
        // than lost.
        doThrow(new MessageSendingException("broker unreachable")).when(adapter).sendMessage(any());
        MessageBusService service = new MessageBusService(adapterProvider, mock(MessageContractProvider.class),
                mock(MessageHandlerProvider.class), new MessageFactory<>(), new MessageBusProperties());
        service.init();
        // Keeps the executor created by init, because disable and enable replace it.
        ExecutorService first = (ExecutorService) ReflectionTestUtils.getField(service, "executorService");

        service.sendMessage(new Ping());
        service.disableMessageBus();
        service.enableMessageBus();
        // True only once the old pool has been shut down and its queued send has finished. The log
        // line therefore exists before the output is checked.
        assertTrue(first.awaitTermination(5, TimeUnit.SECONDS));
        assertThat(output).contains("Unable to send message test.ping", "broker unreachable");

        service.preDestroy();
        // The field is re-read because enable installed a new executor, and preDestroy must shut
        // that one down.
        assertTrue(((ExecutorService) ReflectionTestUtils.getField(service, "executorService")).isShutdown());
    }
}
