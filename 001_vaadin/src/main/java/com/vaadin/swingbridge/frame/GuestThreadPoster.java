package com.vaadin.swingbridge.frame;

/**
 * Marshals a body onto the guest thread.
 */
interface GuestThreadPoster {

    /**
     * Hand the body to the guest thread.
     *
     * @param body
     *            the body to run
     * @return {@code true} once the body has been delivered; {@code false} when
     *         there is no event queue yet to run it on
     */
    boolean post(Runnable body);
}
