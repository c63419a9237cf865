/*
 * Greeting message contract carrying one text field, with a no-argument constructor and setter
 * beside the text constructor, identified on the bus by code example.greeting at version 1, the
 * only version GreetingHandler accepts.
 */
package io.pythagoras.messagebus.example;

import io.pythagoras.messagebus.annotations.MessageContract;
import io.pythagoras.messagebus.core.IMessageContract;

@MessageContract
public class Greeting implements IMessageContract {
    private String text;

    public Greeting() {
    }

    public Greeting(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    @Override
    public String getCode() {
        return "example.greeting";
    }

    @Override
    public Integer getVersion() {
        return 1;
    }
}
