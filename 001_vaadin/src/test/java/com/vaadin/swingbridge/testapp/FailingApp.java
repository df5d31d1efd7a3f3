package com.vaadin.swingbridge.testapp;

/** Guest app of the tests whose main method throws, so its launch fails. */
public class FailingApp {

    public static final String FAILURE = "FailingApp does not start";

    public static void main(String[] args) {
        throw new IllegalStateException(FAILURE);
    }
}
