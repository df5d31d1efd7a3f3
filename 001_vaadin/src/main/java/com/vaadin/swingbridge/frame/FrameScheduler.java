package com.vaadin.swingbridge.frame;

import com.vaadin.flow.shared.Registration;

/**
 * One-shot timer plumbing for the frame and reconcile paths.
 */
@FunctionalInterface
public interface FrameScheduler {

    /**
     * Run {@code task} once, after {@code delayMillis}.
     *
     * @param delayMillis
     *            delay before the task runs
     * @param task
     *            the work to run
     * @return a registration that cancels the scheduled run if it has not
     *         already fired
     */
    Registration after(long delayMillis, Runnable task);
}
