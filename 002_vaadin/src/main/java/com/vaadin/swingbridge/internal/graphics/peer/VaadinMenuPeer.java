/*
 * Menu peer that keeps a reference to its Menu and otherwise does nothing: label, enabled state,
 * font, adding and removing items and dispose all have empty bodies, so menu changes have no
 * visible effect here.
 */
package com.vaadin.swingbridge.internal.graphics.peer;

import com.vaadin.swingbridge.internal.graphics.LogHelper;

import java.awt.Font;
import java.awt.Menu;
import java.awt.MenuItem;
import java.awt.peer.MenuPeer;

public class VaadinMenuPeer implements MenuPeer {

    private static final LogHelper LOG = new LogHelper(VaadinMenuPeer.class);

    @SuppressWarnings("unused")
    private Menu menu;

    public VaadinMenuPeer(Menu target) {
        LOG.debug(() -> "MenuPeer created: " + target.getClass().getSimpleName());
        // Stored only; no method of this class reads it.
        menu = target;
    }

    @Override
    public void setLabel(String label) {
    }

    @Override
    public void setEnabled(boolean e) {
    }

    @Override
    public void dispose() {
    }

    @Override
    public void setFont(Font f) {
    }

    @Override
    public void addItem(MenuItem item) {
    }

    @Override
    public void delItem(int index) {
    }
}
