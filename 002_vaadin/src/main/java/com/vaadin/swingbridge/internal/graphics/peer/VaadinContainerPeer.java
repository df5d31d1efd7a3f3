package com.vaadin.swingbridge.internal.graphics.peer;

import com.vaadin.swingbridge.internal.graphics.LogHelper;

import java.awt.Container;
import java.awt.Insets;
import java.awt.peer.ContainerPeer;

/**
 * Container peer that adds no layout or validation behaviour. The back buffer is already built by
 * the superclass constructor before this one logs.
 */
public class VaadinContainerPeer extends VaadinComponentPeer implements ContainerPeer {

    private static final LogHelper LOG = new LogHelper(VaadinContainerPeer.class);

    public VaadinContainerPeer(Container target) {
        super(target);
        LOG.debug(() -> String.format("ContainerPeer created: %s", target.getClass().getSimpleName()));
    }

    /**
     * Returns the insets for the container.
     * In this implementation, the insets are not used, so all values are
     * set to zero.
     *
     * @return an {@link Insets} object with all values set to zero.
     */
    @Override
    public Insets getInsets() {
        LOG.debug(() -> "getInsets is called.");
        // A new Insets on every call, so a caller may modify it without affecting others.
        return new Insets(0, 0, 0, 0);
    }

    @Override
    public void beginValidate() {
        LOG.debug(() -> "beginValidate is called.");
    }

    @Override
    public void endValidate() {
        LOG.debug(() -> "endValidate is called.");
    }

    @Override
    public void beginLayout() {
        LOG.debug(() -> "beginLayout is called.");
    }

    @Override
    public void endLayout() {
        LOG.debug(() -> "endLayout is called.");
    }

}
