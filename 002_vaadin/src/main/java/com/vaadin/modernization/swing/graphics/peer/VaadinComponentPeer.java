/*
 * Backs an AWT component with an off-screen ARGB image instead of a native window, so Swing can
 * paint into memory. The constructor sizes that back buffer from the component's size or preferred
 * size, setBounds resizes it when the width or height changes, and dispose releases it. paint,
 * getGraphics, getBackBuffer and the colour and font setters all work on that one buffer and its
 * shared Graphics. Most other peer calls are logged and answered with fixed values. Focus changes
 * become FOCUS_LOST and FOCUS_GAINED events that postEvent queues on the event thread of the
 * component's thread group, and cursor changes go to the session's window manager.
 */
package com.vaadin.modernization.swing.graphics.peer;

import com.vaadin.modernization.swing.graphics.LogHelper;
import com.vaadin.modernization.swing.graphics.SwingBridgeToolkit;
import com.vaadin.modernization.swing.graphics.SwingBridgeWindowManager;

import java.awt.AWTEvent;
import java.awt.BufferCapabilities;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.GraphicsConfiguration;
import java.awt.Image;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.event.FocusEvent;
import java.awt.event.PaintEvent;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.VolatileImage;
import java.awt.peer.ComponentPeer;
import java.awt.peer.ContainerPeer;
import java.util.UUID;

import javax.swing.SwingUtilities;

import sun.java2d.pipe.Region;

public class VaadinComponentPeer implements ComponentPeer {

    private final static LogHelper LOG = new LogHelper(VaadinComponentPeer.class);

    /**
     * The AWT component this peer stands for; visibility, enablement, sizes and painting are
     * delegated to it.
     */
    protected Component target;
    /**
     * Off-screen image the component is painted into; null after dispose.
     */
    public BufferedImage backBuffer;
    /**
     * Graphics of backBuffer, kept open and shared. It is replaced whenever the buffer is
     * recreated, so getGraphics hands out copies rather than this object.
     */
    protected Graphics backBufferGraphics;
    /**
     * Last size applied by resizeBuffer after clamping to at least 1; setBounds compares against
     * these to skip resizes that change nothing.
     */
    private int width = 0;
    private int height = 0;

    /**
     * Random identifier fixed for the life of this peer instance.
     */
    private final String componentID = UUID.randomUUID().toString();

    public Component getTarget() {
        return target;
    }

    public VaadinComponentPeer(Component target) {
        LOG.debug(() -> String.format("ComponentPeer created: %s", target.getClass().getSimpleName()));

        this.target = target;
        // Initialize with component's current size
        Dimension d = target.getSize();
        // If component size is not yet set, use preferred size as fallback
        if (d.width <= 0 || d.height <= 0) {
            // Example: a component not yet laid out has size 0x0, so a preferred size of 200x30 is
            // used instead; if that is zero too, resizeBuffer still makes a 1x1 buffer.
            d = target.getPreferredSize();
        }
        // resizeBuffer reads the target's background colour, so target must be assigned before
        // this call.
        resizeBuffer(d.width, d.height);

        // Called from the constructor, so an override in a subclass runs before that subclass's
        // own field initialisers.
        setupEventForwarding();
    }

    public String getComponentID() {
        return componentID;
    }

    protected void setupEventForwarding() {

        LOG.debug(() -> "setupEventForwarding called.");
    }

    @Override
    public boolean isObscured() {
        // Always return false
        LOG.debug(() -> "isObscured called.");
        return false;
    }

    @Override
    public boolean canDetermineObscurity() {
        LOG.debug(() -> "canDetermineObscurity is called.");
        return false;
    }

    @Override
    public void setVisible(boolean visible) {
        LOG.debug(() -> String.format("setVisible called with: %b", visible));

        target.setVisible(visible);

        // Focus is requested when a focusable non-window component is shown, never when it is
        // hidden.
        if (visible && target.isFocusable() && !(target instanceof java.awt.Window)) {
            // Asks for focus as a non-temporary change that may switch the focused window, stamped
            // with the current time.
            requestFocus(target, false, true, System.currentTimeMillis(), FocusEvent.Cause.UNKNOWN);
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        LOG.debug(() -> String.format("setEnabled called with: %b", enabled));
        target.setEnabled(enabled);
    }

    @Override
    public void paint(Graphics g) {
        LOG.debug(() -> String.format("paint called with: %s", g));
        // Nothing is drawn once dispose has cleared the buffer.
        if (backBuffer != null) {
            // The buffered pixels go down first at the origin, then the component paints its
            // current state on top of them.
            g.drawImage(backBuffer, 0, 0, null);
            target.paint(g);
        }
    }

    @Override
    public Graphics getGraphics() {
        LOG.debug(() -> "getGraphics called.");
        // Return the buffered image graphics
        if (backBufferGraphics != null) {
            // create() gives the caller its own copy, so disposing it leaves the shared buffer
            // graphics open; after dispose null is returned.
            return backBufferGraphics.create();
        }
        return null;
    }

    @Override
    public void print(Graphics g) {
        LOG.debug(() -> String.format("print called with: %s", g));

        target.print(g);
    }

    @Override
    public void setBounds(int x, int y, int width, int height, int op) {
        LOG.debug(() -> String.format("setBounds called with x=%d, y=%d, width=%d, height=%d", x, y, width, height));
        // Only the size matters here: x, y and op are logged but not stored. Example: after
        // setBounds(10, 10, 300, 200, op), a call with the same 300x200 keeps the same buffer.
        if (width != this.width || height != this.height) {
            resizeBuffer(width, height);
        }
    }

    protected void resizeBuffer(int newWidth, int newHeight) {
        // Ensure dimensions are at least 1x1
        int width = newWidth <= 0 ? 1 : newWidth;
        int height = newHeight <= 0 ? 1 : newHeight;
        LOG.debug(() -> String.format("Resizing buffer to new size, resolved width=%d, height=%d", width, height));

        // Resize the buffer
        if (backBuffer == null || backBuffer.getWidth() != width || backBuffer.getHeight() != height) {
            // Dispose old graphics
            if (backBufferGraphics != null) {
                // The old Graphics is released before its image is replaced.
                backBufferGraphics.dispose();
                backBufferGraphics = null;
            }
            backBuffer = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            backBufferGraphics = backBuffer.createGraphics();

            // Clear to background color
            backBufferGraphics.setColor(target.getBackground());
            // A new buffer starts filled with the target's current background rather than
            // transparent.
            backBufferGraphics.fillRect(0, 0, width, height);
        }


        // Update cached dimensions
        this.width = width;
        this.height = height;
    }

    @Override
    public void handleEvent(AWTEvent e) {
        // Events reaching the peer are only logged; nothing is handled here.
        LOG.debug(() -> String.format("handleEvent: %s", e));
    }

    @Override
    public void coalescePaintEvent(PaintEvent e) {
        LOG.debug(() -> String.format("coalescePaintEvent: %s", e));
    }

    @Override
    public Dimension getPreferredSize() {
        LOG.debug(() -> "getPreferredSize is called.");
        return target.getPreferredSize();
    }

    @Override
    public Dimension getMinimumSize() {
        LOG.debug(() -> "getMinimumSize is called.");
        return target.getMinimumSize();
    }

    @Override
    public ColorModel getColorModel() {
        LOG.debug(() -> "getColorModel is called.");
        // Falls back to the default RGB model once dispose has cleared the buffer.
        return backBuffer != null ? backBuffer.getColorModel() : ColorModel.getRGBdefault();
    }

    @Override
    public Point getLocationOnScreen() {
        LOG.debug(() -> "getLocationOnScreen is called.");
        // Always report the screen origin
        return new Point(0, 0);
    }

    @Override
    public FontMetrics getFontMetrics(Font font) {
        LOG.debug(() -> String.format("getFontMetrics called with: %s", font));
        return null;
    }

    @Override
    public void updateCursorImmediately() {
        LOG.debug(() -> "updateCursorImmediately is called.");
        // A component without a cursor has nothing to report.
        if (target.getCursor() == null) {
            return;
        }
        int cursorType = target.getCursor().getType();
        // A window reports its own cursor; any other component reports through its enclosing
        // window, and one not yet inside a window is skipped.
        java.awt.Window window = target instanceof java.awt.Window
            ? (java.awt.Window) target
            : javax.swing.SwingUtilities.getWindowAncestor(target);
        if (window == null) {
            return;
        }
        // The thread group name serves as the session key, so this must run on a thread of that
        // session's group.
        String sessionId = Thread.currentThread().getThreadGroup().getName();
        // Passes the Cursor type constant, for example Cursor.HAND_CURSOR, to the session's window
        // manager.
        SwingBridgeWindowManager.getInstance(sessionId).fireCursorChanged(window, cursorType);
    }

    @Override
    public void dispose() {
        LOG.debug(() -> "dispose is called.");

        // Dispose graphics resources
        if (backBufferGraphics != null) {
            // After dispose, paint draws nothing and getGraphics returns null; a later setBounds
            // with a different size builds a new buffer.
            backBufferGraphics.dispose();
            backBufferGraphics = null;
        }

        // Clear buffer reference
        backBuffer = null;
    }

    @Override
    public void setBackground(Color c) {
        LOG.debug(() -> String.format("setBackground called with: %s", c));

        // Update graphics with new background
        if (backBufferGraphics != null) {
            // The whole cached area is refilled, so anything already painted in the buffer is
            // wiped.
            backBufferGraphics.setColor(c);
            backBufferGraphics.fillRect(0, 0, width, height);
        }
    }

    @Override
    public void setForeground(Color c) {
        LOG.debug(() -> String.format("setForeground called with: %s", c));

        // Update graphics with new foreground
        if (backBufferGraphics != null) {
            // The colour stays on the shared Graphics for later drawing; copies already taken
            // through getGraphics keep their own colour.
            backBufferGraphics.setColor(c);
        }
    }

    @Override
    public void setFont(Font f) {
        LOG.debug(() -> String.format("setFont called with: %s", f));

        // Update graphics with new font
        if (backBufferGraphics != null) {
            backBufferGraphics.setFont(f);
        }
    }

    /**
     * Emulates a focus transfer by posting FOCUS_LOST to the old owner and FOCUS_GAINED to
     * lightweightChild, both asynchronously. temporary, focusedWindowChangeAllowed and time are
     * only logged, and both events are marked non-temporary.
     */
    public boolean requestFocus(Component lightweightChild, boolean temporary, boolean focusedWindowChangeAllowed, long time, FocusEvent.Cause cause) {
        LOG.debug(() -> String.format("requestFocus called with: %s, %b, %b, %d, %s", lightweightChild, temporary, focusedWindowChangeAllowed, time, cause));

        // The previous owner comes from the current KeyboardFocusManager, falling back to the
        // permanent owner when there is no transient one.
        Component oldFocusedComp = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();

        if (oldFocusedComp == null)
            oldFocusedComp = KeyboardFocusManager.getCurrentKeyboardFocusManager().getPermanentFocusOwner();

        // No focus events for a missing old component or for windows
        if (oldFocusedComp != null && !(oldFocusedComp instanceof java.awt.Window)) {
            // The losing component's event names the new one as its opposite; the cause is copied
            // by name, so cause must not be null.
            FocusEvent focusLost = new FocusEvent(oldFocusedComp,
                FocusEvent.FOCUS_LOST,
                false,
                lightweightChild, FocusEvent.Cause.valueOf(cause.name()));
            postEvent(focusLost, oldFocusedComp);
        }

        // Windows receive neither event from this method.
        if (!(lightweightChild instanceof java.awt.Window)) {
            FocusEvent focusGained = new FocusEvent(lightweightChild,
                FocusEvent.FOCUS_GAINED,
                false,
                oldFocusedComp, FocusEvent.Cause.valueOf(cause.name()));
            postEvent(focusGained, lightweightChild);
        }
        return true;    // No native computation, always accept focus
    }

    @Override
    public Image createImage(int width, int height) {
        LOG.debug(() -> String.format("createImage called with: %d, %d", width, height));
        // Returns a new image with no link to the back buffer; width and height must be positive.
        return new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
    }

    @Override
    public boolean isFocusable() {
        LOG.debug(() -> "isFocusable is called.");
        // Focusable only while the component is visible, enabled and marked focusable.
        return target.isVisible() && target.isEnabled() && target.isFocusable();
    }

    @Override
    public VolatileImage createVolatileImage(int width, int height) {
        LOG.debug(() -> String.format("createVolatileImage called with: %d, %d", width, height));
        return null;
    }

    @Override
    public GraphicsConfiguration getGraphicsConfiguration() {
        LOG.debug(() -> "getGraphicsConfiguration is called.");
        return null;
    }

    @Override
    public boolean handlesWheelScrolling() {
        LOG.debug(() -> "handlesWheelScrolling is called.");
        return false;
    }

    @Override
    public void createBuffers(int numBuffers, BufferCapabilities caps) {
        LOG.debug(() -> String.format("createBuffers called with: %d, %s", numBuffers, caps));
    }

    @Override
    public Image getBackBuffer() {
        LOG.debug(() -> "getBackBuffer is called.");
        // Hands out the live buffer, not a copy; null after dispose.
        return backBuffer;
    }

    @Override
    public void flip(int x1, int y1, int x2, int y2, BufferCapabilities.FlipContents flipAction) {
        LOG.debug(() -> String.format("flip called with: %d, %d, %d, %d, %s", x1, y1, x2, y2, flipAction));
    }

    @Override
    public void destroyBuffers() {
        LOG.debug(() -> "destroyBuffers is called.");
    }

    @Override
    public void reparent(ContainerPeer newContainer) {
        LOG.debug(() -> String.format("reparent called with: %s", newContainer));
    }

    @Override
    public boolean isReparentSupported() {
        LOG.debug(() -> "isReparentSupported is called.");
        return false;
    }

    @Override
    public void layout() {
        LOG.debug(() -> "layout is called.");
    }

    @Override
    public void applyShape(Region shape) {
        LOG.debug(() -> String.format("applyShape called with: %s", shape));
    }

    @Override
    public void setZOrder(ComponentPeer above) {
        LOG.debug(() -> String.format("setZOrder called with: %s", above));
    }

    @Override
    public boolean updateGraphicsData(GraphicsConfiguration gc) {
        LOG.debug(() -> "updateGraphicsData is called.");
        return false;
    }

    protected void postEvent(final AWTEvent e, Component c) {
        // If no thread group can be found for the component, the event is dropped without notice.
        SwingBridgeToolkit.targetThreadGroup(c)
            .ifPresent(targetThreadGroup -> {
                // A short-lived thread in the target's group makes the invokeLater call, so the
                // event goes to that group's event thread, not the caller's. Dispatch happens
                // later, after requestFocus has returned.
                final Thread thr = new Thread(targetThreadGroup,
                    () -> SwingUtilities.invokeLater(() -> c.dispatchEvent(e)));
                thr.start();
            });
    }


}
