package com.vaadin.swingbridge;

import com.vaadin.flow.server.Command;

/**
 * Runs a task in a Vaadin UI context.
 */
@FunctionalInterface
interface UiAccess {
    /**
     * Executes the task in the Vaadin UI context.
     *
     * @param task
     *            the task to execute
     */
    void access(Command task);
}
