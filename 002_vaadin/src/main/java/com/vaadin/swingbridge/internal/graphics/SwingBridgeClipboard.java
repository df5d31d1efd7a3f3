package com.vaadin.swingbridge.internal.graphics;

import java.awt.datatransfer.Clipboard;

/**
 * A java.awt.datatransfer.Clipboard with a given name.
 */
public class SwingBridgeClipboard extends Clipboard {

    /**
     * @param name the clipboard name
     */
    public SwingBridgeClipboard(String name) {
        // As with any Clipboard, it starts with no contents and no owner.
        super(name);
    }
}
