/*
 * Menu bar peer that keeps a reference to its MenuBar and otherwise does nothing: font changes,
 * adding and removing menus, the help menu and dispose all have empty bodies, so nothing is drawn
 * or tracked.
 */
package com.vaadin.swingbridge.internal.graphics.peer;

import com.vaadin.swingbridge.internal.graphics.LogHelper;

import java.awt.Font;
import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.peer.MenuBarPeer;

public class VaadinMenuBarPeer implements MenuBarPeer {

    private static final LogHelper LOG = new LogHelper(VaadinMenuBarPeer.class);

    @SuppressWarnings("unused")
    private MenuBar menuBar;

    public VaadinMenuBarPeer(MenuBar target) {
        LOG.debug(() -> "MenuPeer created: " + target.getClass().getSimpleName());
        // Stored only; no method of this class reads it.
        menuBar = target;
    }

    @Override
    public void dispose() {
    }

    @Override
    public void setFont(Font f) {
    }

    @Override
    public void addMenu(Menu m) {
    }

    @Override
    public void delMenu(int index) {
    }

    @Override
    public void addHelpMenu(Menu m) {
    }
}
