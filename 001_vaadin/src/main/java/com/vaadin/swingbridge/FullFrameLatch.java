package com.vaadin.swingbridge;

/**
 * One surface's full-frame latch: whether the next frame for the surface must
 * carry the whole image. State changes are guarded by the latch lock; the
 * arming hook is read without it.
 */
final class FullFrameLatch {

    /** Whether the next frame for the surface must carry the whole image. */
    private boolean armed;

    /**
     * Called after every {@link #arm()}.
     */
    private volatile Runnable announce;

    FullFrameLatch(final boolean armed) {
        this.armed = armed;
    }

    /**
     * Registers the hook run after each {@link #arm()}. The runnable runs
     * outside the latch lock.
     */
    void whenArmed(final Runnable announce) {
        // Only one hook is kept. A later call replaces the earlier one.
        this.announce = announce;
    }

    /**
     * Atomically reads and clears the latch, so a concurrent {@link #arm()}
     * cannot be lost between the read and the clear. {@code true} if the latch
     * was armed.
     */
    synchronized boolean claim() {
        final boolean wasArmed = armed;
        armed = false;
        return wasArmed;
    }

    /** Arms the next frame to carry the whole image and runs the hook. */
    void arm() {
        synchronized (this) {
            armed = true;
        }
        // The hook is read into a local once, so a concurrent whenArmed cannot swap it between the
        // null check and the run.
        final Runnable hook = announce;
        if (hook != null) {
            hook.run();
        }
    }

    /** Re-arms after a dropped or failed send. */
    synchronized void restore() {
        // Unlike arm, restore does not run the hook.
        armed = true;
    }
}
