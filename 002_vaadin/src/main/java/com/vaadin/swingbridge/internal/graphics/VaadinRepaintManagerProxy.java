package com.vaadin.swingbridge.internal.graphics;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Window;

import javax.swing.JComponent;
import javax.swing.RepaintManager;

/**
 * Wraps the repaint manager that was current when this proxy was built and installs itself as the
 * current manager of the calling thread's AppContext. Swing painting still goes through the
 * wrapped manager, while dirty regions are also reported through SwingBridgeRepaintHook to the
 * window manager of the component's session.
 */
public class VaadinRepaintManagerProxy extends RepaintManager {

    private RepaintManager systemRepaintManager;
    private static final LogHelper LOG = new LogHelper(VaadinRepaintManagerProxy.class);
    private final String sessionId;

    public VaadinRepaintManagerProxy(String sessionId) {
        this.sessionId = sessionId;
        // The delegate must be read before setCurrentManager runs. Swapping the two lines would
        // make the delegate this proxy, and every call would recurse into itself.
        systemRepaintManager = RepaintManager.currentManager((JComponent) null);
        RepaintManager.setCurrentManager(this);
        // Off by default: Swing then paints straight into the peers' back buffers, at their
        // render scale.
        systemRepaintManager.setDoubleBufferingEnabled(SwingBridgeRepaintHook.swingDoubleBuffering());
    }

    public String getSessionId() {
        return sessionId;
    }

    @Override
    public void paintDirtyRegions() {
        systemRepaintManager.paintDirtyRegions();
    }

    @Override
    public void addInvalidComponent(JComponent invalidComponent) {
        systemRepaintManager.addInvalidComponent(invalidComponent);
    }

    @Override
    public void removeInvalidComponent(JComponent component) {
        systemRepaintManager.removeInvalidComponent(component);
    }

    @Override
    public void addDirtyRegion(JComponent c, int x, int y, int w, int h) {
        // Empty or negative sizes and null components are dropped here, so neither the session nor
        // the system manager sees them.
        if (w <= 0 || h <= 0 || c == null) {
            return;
        }
        // The session is told first, then the system manager, and both receive the same rectangle.
        SwingBridgeRepaintHook.dirty(c, x, y, w, h);
        systemRepaintManager.addDirtyRegion(c, x, y, w, h);
    }

    @Override
    public void addDirtyRegion(Window window, int x, int y, int w, int h) {
        if (w <= 0 || h <= 0 || window == null) {
            return;
        }
        SwingBridgeRepaintHook.dirty(window, x, y, w, h);
        systemRepaintManager.addDirtyRegion(window, x, y, w, h);
    }

    @Override
    public Rectangle getDirtyRegion(JComponent aComponent) {
        LOG.debug(() -> String.format("getDirtyRegion is called with %s", aComponent));
        return systemRepaintManager.getDirtyRegion(aComponent);
    }

    @Override
    public void markCompletelyDirty(JComponent aComponent) {
        LOG.debug(() -> String.format("markCompletelyDirty is called with %s", aComponent));
        systemRepaintManager.markCompletelyDirty(aComponent);
        // register component as dirty, triggers repaint later
        if (aComponent == null) return;
        // The whole component is reported to the session, but only after the system manager has
        // been marked. A zero-size component is not reported.
        Rectangle dim = aComponent.getBounds();
        if (dim.isEmpty()) return;
        SwingBridgeRepaintHook.dirty(aComponent, 0, 0, dim.width, dim.height);
    }

    @Override
    public void markCompletelyClean(JComponent aComponent) {
        LOG.debug(() -> String.format("markCompletelyClean is called with %s, component instance hashCode: %d", aComponent, System.identityHashCode(aComponent)));
        systemRepaintManager.markCompletelyClean(aComponent);
    }

    @Override
    public boolean isCompletelyDirty(JComponent aComponent) {
        LOG.debug(() -> String.format("isCompletelyDirty is called with %s", aComponent));
        return systemRepaintManager.isCompletelyDirty(aComponent);
    }

    @Override
    public void validateInvalidComponents() {
        LOG.debug(() -> String.format("validateInvalidComponents is called with"));
        systemRepaintManager.validateInvalidComponents();
    }

    @Override
    public String toString() {
        return systemRepaintManager.toString();
    }

    @Override
    public Image getOffscreenBuffer(Component c, int proposedWidth, int proposedHeight) {
        return systemRepaintManager.getOffscreenBuffer(c, proposedWidth, proposedHeight);
    }

    @Override
    public Image getVolatileOffscreenBuffer(Component c, int proposedWidth, int proposedHeight) {
        return systemRepaintManager.getVolatileOffscreenBuffer(c, proposedWidth, proposedHeight);
    }

    @Override
    public void setDoubleBufferMaximumSize(Dimension d) {
        systemRepaintManager.setDoubleBufferMaximumSize(d);
    }

    @Override
    public Dimension getDoubleBufferMaximumSize() {
        return systemRepaintManager.getDoubleBufferMaximumSize();
    }

    @Override
    public void setDoubleBufferingEnabled(boolean aFlag) {
        systemRepaintManager.setDoubleBufferingEnabled(aFlag);
    }

    @Override
    public boolean isDoubleBufferingEnabled() {
        return systemRepaintManager.isDoubleBufferingEnabled();
    }
}
