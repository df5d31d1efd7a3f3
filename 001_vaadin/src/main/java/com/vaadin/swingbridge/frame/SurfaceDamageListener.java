package com.vaadin.swingbridge.frame;

/**
 * Surface damage: the push strategy's frame feed.
 */
@FunctionalInterface
public interface SurfaceDamageListener {

    /**
     * @param surfaceId
     *            the damaged surface
     */
    void onDamage(String surfaceId);
}
