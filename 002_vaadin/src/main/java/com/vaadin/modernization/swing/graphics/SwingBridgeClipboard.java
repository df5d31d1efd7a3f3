/*
 * Clipboard subclass whose constructor only forwards the given name.
 */
package com.vaadin.modernization.swing.graphics;

import java.awt.datatransfer.Clipboard;

public class SwingBridgeClipboard extends Clipboard {
    public SwingBridgeClipboard(String name) {
        super(name);
    }
}
