/*
 * Registry that maps each message code and version to its contract class. At start-up, when the
 * bus is enabled, it takes every MessageContract-annotated bean from the Spring context and checks
 * that it implements IMessageContract. It then builds an instance through MessageFactory to read
 * the code and version, and files the bean's class under them. MessageBusService and
 * MessageHandlerProvider query it for code lists during adapter setup, and for a code-plus-version
 * lookup that picks the class a payload is parsed into.
 */
package io.pythagoras.messagebus.core;

import io.pythagoras.messagebus.annotations.MessageContract;
import io.pythagoras.messagebus.core.config.MessageBusProperties;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

@Component
public class MessageContractProvider<A extends IMessageContract> implements ApplicationContextAware {
    private MessageFactory<A> messageFactory;
    private ApplicationContext context;
    /**
     * Nested map code to version to class; only add, called from load, writes to it.
     */
    private HashMap<String, HashMap<Integer, Class<IMessageContract>>> classes;
    /**
     * Copy of properties.isEnabled() taken at construction; later changes to the properties do not
     * affect whether load runs.
     */
    private Boolean enabled;

    @Autowired
    public MessageContractProvider(final MessageFactory<A> messageFactory,
                                   final MessageBusProperties properties) {
        this.classes = new HashMap<>();
        this.messageFactory = messageFactory;
        this.enabled = properties.isEnabled();
    }

    /**
     * Spring calls this before the PostConstruct init, so the context is set by the time load
     * reads it.
     */
    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.context = applicationContext;
    }

    @PostConstruct
    public void init() {
        this.load();
    }

    /**
     * True only when the code is registered and the exact version is registered under it; HashMap
     * allows a null version key.
     */
    public boolean has(String code, Integer version){
        if (!this.classes.containsKey(code)){
            return false;
        }

        if (!this.classes.get(code).containsKey(version)){
            return false;
        }

        return true;
    }

    /**
     * Map keys are already unique, so the result holds each registered code once, in HashMap
     * iteration order.
     */
    public List<String> getCodeList(){
        List<String> codes = new ArrayList<>();
        for (String code : this.classes.keySet()){
            if (!codes.contains(code)){
                codes.add(code);
            }
        }

        return codes;
    }

    /**
     * Groups distinct contract classes under each code and drops the version numbers; e.g. code X
     * with versions 1 and 2 mapped to classes A and B yields X to [A, B], while one class
     * registered under both versions appears once.
     */
    public Map<String, List<Class<IMessageContract>>> getCodeListWithMessageContracts() {
        Map<String, List<Class<IMessageContract>>> map = new HashMap<>();

        for (Map.Entry<String, HashMap<Integer, Class<IMessageContract>>> entry : this.classes.entrySet()) {
            String code = entry.getKey();

            for (Map.Entry<Integer, Class<IMessageContract>> nestedEntry : entry.getValue().entrySet()) {
                map.putIfAbsent(code, new ArrayList<>());
                List<Class<IMessageContract>> contracts = map.get(code);

                if (!contracts.contains(nestedEntry.getValue())) {
                    contracts.add(nestedEntry.getValue());
                }
            }
        }

        return map;
    }

    /**
     * Throws MessageConversionException with no message for an unknown pair, which receiveMessage
     * reports as an unwrapping error.
     */
    public Class<IMessageContract> get(String code, Integer version) throws MessageConversionException{
        if (!this.has(code, version)){
            throw new MessageConversionException();
        }

        return this.classes.get(code).get(version);
    }

    /**
     * Instantiates the class to read its code and version; putIfAbsent keeps the first class
     * registered for a code/version pair and silently ignores any later one.
     */
    private void add(Class<IMessageContract> klass) throws MessageConversionException {
        IMessageContract obj = this.messageFactory.make(klass);
        this.classes.putIfAbsent(obj.getCode(), new HashMap<>());
        this.classes.get(obj.getCode()).putIfAbsent(obj.getVersion(), klass);
    }

    @SuppressWarnings("unchecked")
    private void load() {
        if (!this.enabled){
            return;
        }

        for (Object o : this.context.getBeansWithAnnotation(MessageContract.class).values()){
            Class<IMessageContract> cl = (Class<IMessageContract>) o.getClass();
            // The cast above is unchecked, so this isAssignableFrom test is the real type check; a
            // bean that is not a contract aborts start-up.
            if (!IMessageContract.class.isAssignableFrom(cl)){
                throw new MessageBusInitializationException("Class '" + cl.getName() + "' must implement IMessageContract.");
            }

            this.messageFactory.make(cl);
            this.add(cl);
        }
    }
}
