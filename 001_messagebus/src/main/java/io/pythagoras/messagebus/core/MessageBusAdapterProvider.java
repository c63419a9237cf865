/*
 * Finds the bus adapter in the Spring context. Spring injects the context first, and the first
 * successful getAdapter call caches a bean annotated with @MessageBusAdapter. Later calls return
 * that cached bean.
 */
package io.pythagoras.messagebus.core;

import io.pythagoras.messagebus.annotations.MessageBusAdapter;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

@Component
public class MessageBusAdapterProvider implements ApplicationContextAware {
    private ApplicationContext context;
    private IMessageBusAdapter adapter;

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.context = applicationContext;
    }

    public IMessageBusAdapter getAdapter() throws MessageBusInitializationException {
        if (this.adapter != null) {
            return this.adapter;
        }

        // The loop returns on its first pass, so only the first bean the map yields is used. A
        // bean that is not an IMessageBusAdapter fails the cast.
        for (Object o : this.context.getBeansWithAnnotation(MessageBusAdapter.class).values()){
            this.adapter = (IMessageBusAdapter) o;
            return this.adapter;
        }

        // Nothing is cached on failure, so a later call searches the context again.
        throw new MessageBusInitializationException("No bean annotated with @MessageBusAdapter found.");
    }
}
