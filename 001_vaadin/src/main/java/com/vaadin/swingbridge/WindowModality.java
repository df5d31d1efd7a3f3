package com.vaadin.swingbridge;

import com.vaadin.flow.component.ModalityMode;
import com.vaadin.swingbridge.window.WindowHints;

import java.awt.Window;

import javax.swing.JDialog;
import javax.swing.RootPaneContainer;

/**
 * Resolves the Vaadin {@link ModalityMode} for an opening Swing window.
 */
final class WindowModality {
    private WindowModality() {
    }

    /**
     * Resolves the modality for {@code window} by its Swing type:
     * <ul>
     * <li>a modal {@link JDialog} is {@link ModalityMode#STRICT STRICT}, a
     * modeless one {@link ModalityMode#MODELESS MODELESS};</li>
     * <li>another {@link RootPaneContainer} with a root pane is resolved from
     * its modality root-pane client property via {@link #fromHint};</li>
     * <li>any other window, or {@code null}, is
     * {@link ModalityMode#MODELESS MODELESS}.</li>
     * </ul>
     *
     * @param window
     *            the window to resolve
     * @return the resolved modality
     */
    static ModalityMode resolve(Window window) {
        // Checked first, so a JDialog's modality client property is never read.
        if (window instanceof JDialog dialog) {
            return dialog.isModal() ? ModalityMode.STRICT : ModalityMode.MODELESS;
        }
        // A container with a null root pane falls through to MODELESS.
        if (window instanceof RootPaneContainer rpc && rpc.getRootPane() != null) {
            return fromHint(rpc.getRootPane()
                    .getClientProperty("com.vaadin.swingbridge.window.modality"));
        }
        return ModalityMode.MODELESS;
    }

    /**
     * Maps a modality root-pane client property value to a modality:
     * {@link WindowHints.Modality#MODAL MODAL} is
     * {@link ModalityMode#STRICT STRICT}; any other value is
     * {@link ModalityMode#MODELESS MODELESS}.
     */
    static ModalityMode fromHint(Object hintValue) {
        // Compared by identity; null or any other value gives MODELESS.
        return hintValue == WindowHints.Modality.MODAL ? ModalityMode.STRICT
                : ModalityMode.MODELESS;
    }
}
