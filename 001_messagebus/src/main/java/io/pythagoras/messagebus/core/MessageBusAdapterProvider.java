package io.pythagoras.messagebus.core;

import io.pythagoras.messagebus.annotations.MessageBusAdapter;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

@Component
public class MessageBusAdapterProvider implements ApplicationContextAware {
    private ApplicationContext context;

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.context = applicationContext;
    }

    public IMessageBusAdapter getAdapter() throws MessageBusInitializationException {
        for (Object o : this.context.getBeansWithAnnotation(MessageBusAdapter.class).values()){
            return (IMessageBusAdapter) o;
        }

        throw new MessageBusInitializationException("No bean annotated with @MessageBusAdapter found.");
    }
}
