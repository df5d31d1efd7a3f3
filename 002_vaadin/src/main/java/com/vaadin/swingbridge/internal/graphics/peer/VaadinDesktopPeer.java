package com.vaadin.swingbridge.internal.graphics.peer;

import com.vaadin.swingbridge.internal.graphics.LogHelper;

import java.awt.Desktop;
import java.awt.peer.DesktopPeer;
import java.io.File;
import java.net.URI;

/**
 * Desktop peer of a server-side application: the server has no user desktop, so no action is
 * supported and Desktop refuses them before they reach this peer. The calls are only logged.
 */
public class VaadinDesktopPeer implements DesktopPeer {

    private static final LogHelper LOG = new LogHelper(VaadinDesktopPeer.class);

    private final Desktop desktop;

    public VaadinDesktopPeer(Desktop desktop) {
        this.desktop = desktop;
    }

    @Override
    public boolean isSupported(Desktop.Action action) {
        LOG.debug(() -> String.format("isSupported called with: %s", action));
        return false;
    }

    @Override
    public void open(File file) {
        LOG.debug(() -> String.format("open called with: %s", file));
    }

    @Override
    public void edit(File file) {
        LOG.debug(() -> String.format("edit called with: %s", file));
    }

    @Override
    public void print(File file) {
        LOG.debug(() -> String.format("print called with: %s", file));
    }

    @Override
    public void mail(URI mailtoURL) {
        LOG.debug(() -> String.format("mail called with: %s", mailtoURL));
    }

    @Override
    public void browse(URI uri) {
        LOG.debug(() -> String.format("browse called with: %s", uri));
    }
}
