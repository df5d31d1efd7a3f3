package com.vaadin.swingbridge.internal.graphics;

import java.awt.Component;
import java.awt.Window;

import javax.swing.JComponent;

import sun.awt.AppContext;
import sun.awt.SunToolkit;

/**
 * Forwards repaint requests to the window manager of the application they
 * belong to, selected through the {@code AppContext} thread group.
 */
public final class SwingBridgeRepaintHook {

    /** System property enabling Swing's compatibility double buffer. */
    static final String SWING_DOUBLE_BUFFERING_PROPERTY = "swingbridge.swingDoubleBuffering";

    private SwingBridgeRepaintHook() {
        // static forwarder
    }

    /**
     * Marks a region of a component dirty, with the size clipped to the
     * component's size. The component's {@code AppContext} selects the window
     * manager of its tenant.
     */
    public static void dirty(JComponent c, int x, int y, int w, int h) {
        // A null component is dropped too.
        if (c == null || w <= 0 || h <= 0) {
            // Empty regions are ignored.
            return;
        }
        // Null when the component has no AppContext or thread group, or no manager is registered
        // under that group's name. The request is then dropped.
        SwingBridgeWindowManager manager = tenantWindowManager(c);
        if (manager == null) {
            return;
        }
        try {
            // Only width and height are clamped, not x and y. w = 500 on a 300-wide component
            // becomes 300; a 0-wide component forwards w = 0.
            manager.addDirtyRegion(c, x, y,
                    clamp(w, c.getWidth()), clamp(h, c.getHeight()));
        } catch (RuntimeException e) {
            // Runtime failures go to the manager instead of propagating into Swing's repaint call.
            manager.repaintHookFailed(e);
        }
    }

    /**
     * Marks a region of a top-level window dirty. The window's
     * {@code AppContext} selects the window manager of its tenant.
     */
    public static void dirty(Window window, int x, int y, int w, int h) {
        if (window == null || w <= 0 || h <= 0) {
            return;
        }
        SwingBridgeWindowManager manager = tenantWindowManager(window);
        if (manager == null) {
            return;
        }
        try {
            // Window regions are forwarded without clamping.
            manager.addDirtyRegion(window, x, y, w, h);
        } catch (RuntimeException e) {
            manager.repaintHookFailed(e);
        }
    }

    /**
     * Whether Swing's compatibility double buffer is enabled through
     * {@link #SWING_DOUBLE_BUFFERING_PROPERTY}.
     */
    public static boolean swingDoubleBuffering() {
        // Same property as SwingBridgeRenderScale.SWING_DOUBLE_BUFFERING_PROPERTY.
        return Boolean.getBoolean(SWING_DOUBLE_BUFFERING_PROPERTY);
    }

    static int clamp(int size, int componentSize) {
        return Math.max(0, Math.min(size, componentSize));
    }

    private static SwingBridgeWindowManager tenantWindowManager(Component component) {
        AppContext context = SunToolkit.targetToAppContext(component);
        if (context == null) {
            return null;
        }
        ThreadGroup group = context.getThreadGroup();
        // Managers are keyed by thread-group name, so tenants whose groups share a name resolve to
        // the same manager.
        return group == null ? null : SwingBridgeWindowManager.lookup(group.getName());
    }
}
