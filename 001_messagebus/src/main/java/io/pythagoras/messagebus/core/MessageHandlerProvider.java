/*
 * Registry of handler beans, keyed by the name of the contract class each handler accepts. When
 * the bus is enabled, load gathers every MessageHandler-annotated bean, checks that it implements
 * IMessageHandler, and files it under getAllowedClass().getName(). To dispatch, it resolves the
 * code and version to a contract class through MessageContractProvider, looks up that class's
 * handlers, and returns those whose allowedVersion accepts the version. It also reports the codes
 * of contracts that have handlers, for adapter setup.
 */
package io.pythagoras.messagebus.core;

import io.pythagoras.messagebus.annotations.MessageHandler;
import io.pythagoras.messagebus.core.config.MessageBusProperties;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.annotation.PostConstruct;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

@Component
public class MessageHandlerProvider implements ApplicationContextAware {
    private ApplicationContext context;
    private MessageContractProvider messageContractProvider;
    private MessageFactory messageFactory;
    /**
     * Key is the fully qualified contract class name; the value holds handlers in registration
     * order.
     */
    private HashMap<String, List<IMessageHandler>> classes;
    /**
     * Copy of properties.isEnabled() taken at construction, as in MessageContractProvider.
     */
    private Boolean enabled;

    public MessageHandlerProvider(final MessageContractProvider messageContractProvider,
                                  final MessageFactory messageFactory,
                                  final MessageBusProperties properties) {
        this.classes = new HashMap<>();
        this.messageContractProvider = messageContractProvider;
        this.messageFactory = messageFactory;
        this.enabled = properties.isEnabled();
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.context = applicationContext;
    }

    @PostConstruct
    public void init() {
        load();
    }

    /**
     * Turns each stored class name back into a class, instantiates it through MessageFactory and
     * reads its code; two contract classes that share a code add that code twice.
     */
    public List<String> getHandlerContractCodes(){
        List<String> codes = new ArrayList<>();
        for (String contractClass : this.classes.keySet()){
            try {
                IMessageContract message = this.messageFactory.make(Class.forName(contractClass));
                codes.add(message.getCode());
            } catch (ClassNotFoundException e) {
                // classes that cannot be loaded are skipped
            }
        }

        return codes;
    }

    /**
     * An unknown code/version throws MessageConversionException from the contract lookup; no
     * handler for the class, or none accepting the version, throws HandleMessageFailureException.
     * E.g. handlers accepting versions 1 and 2 for the resolved class, with version 2 requested,
     * return only the second.
     */
    public List<IMessageHandler> getMessageHandlersForCodeAndVersion(String code, Integer version){
        Class klass = this.messageContractProvider.get(code, version);
        if (!this.classes.containsKey(klass.getName())){
            throw new HandleMessageFailureException();
        }

        List<IMessageHandler> handlers = this.classes.get(klass.getName());
        List<IMessageHandler> matchingListeners = new ArrayList<>();
        for (IMessageHandler listener : handlers){
            if (listener.allowedVersion(version)){
                matchingListeners.add(listener);
            }
        }

        if (matchingListeners.size() <= 0){
            throw new HandleMessageFailureException("No Handlers found for message: " + code + ":" + version.toString());
        }

        return matchingListeners;
    }

    @SuppressWarnings("unchecked")
    private void load() throws MessageBusInitializationException {
        if (!this.enabled){
            return;
        }

        for (Object o : this.context.getBeansWithAnnotation(MessageHandler.class).values()){
            Class<IMessageHandler> cl = (Class<IMessageHandler>)o.getClass();
            // The cast above is unchecked; this test rejects a non-handler bean and aborts
            // start-up.
            if (!IMessageHandler.class.isAssignableFrom(cl)){
                throw new MessageBusInitializationException("Class '" + cl.getName() + "' must implement IMessageHandler.");
            }

            IMessageHandler handler = this.context.getBean(cl);
            String allowedClass = handler.getAllowedClass().getName();
            // Each annotated bean adds one handler entry under the contract class it declares.
            this.classes.putIfAbsent(allowedClass, new ArrayList<>());
            this.classes.get(allowedClass).add(handler);
        }
    }
}
