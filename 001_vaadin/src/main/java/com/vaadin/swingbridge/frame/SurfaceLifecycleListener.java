package com.vaadin.swingbridge.frame;

/**
 * A surface appearing on or vanishing from the desktop: the reconcile feed.
 */
@FunctionalInterface
public interface SurfaceLifecycleListener {

    /**
     * @param surfaceId
     *            the surface that opened or closed
     */
    void onSurfaceChanged(String surfaceId);
}
