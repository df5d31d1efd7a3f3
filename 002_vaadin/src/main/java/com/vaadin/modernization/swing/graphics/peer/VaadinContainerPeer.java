/*
 * Extends the image-backed component peer to containers, so a Container gets the same back buffer,
 * focus events and cursor forwarding. Insets are always zero, so children are laid out from the
 * container's very edge, and the validate and layout brackets are only logged.
 */
package com.vaadin.modernization.swing.graphics.peer;

import com.vaadin.modernization.swing.graphics.LogHelper;

import java.awt.Container;
import java.awt.Insets;
import java.awt.peer.ContainerPeer;

public class VaadinContainerPeer extends VaadinComponentPeer implements ContainerPeer {

    private final static LogHelper LOG = new LogHelper(VaadinContainerPeer.class);

    /**
     * The superclass constructor has already sized the back buffer from this container before the
     * log line runs.
     */
    public VaadinContainerPeer(Container target) {
        super(target);
        LOG.debug(() -> String.format("ContainerPeer created: %s", target.getClass().getSimpleName()));
    }

    @Override
    public Insets getInsets() {
        LOG.debug(() -> "getInsets is called.");
        // Always zero insets
        return new Insets(0, 0, 0, 0);
    }

    @Override
    public void beginValidate() {
        LOG.debug(() -> "beginValidate is called.");
        // No-op
    }

    @Override
    public void endValidate() {
        LOG.debug(() -> "endValidate is called.");
        // No-op
    }

    @Override
    public void beginLayout() {
        LOG.debug(() -> "beginLayout is called.");
        // No-op
    }

    @Override
    public void endLayout() {
        LOG.debug(() -> "endLayout is called.");
        // No-op
    }
}
