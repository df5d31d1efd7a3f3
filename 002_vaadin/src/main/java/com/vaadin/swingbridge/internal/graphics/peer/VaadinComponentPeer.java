package com.vaadin.swingbridge.internal.graphics.peer;

import com.vaadin.swingbridge.internal.graphics.LogHelper;
import com.vaadin.swingbridge.internal.graphics.SwingBridgeRenderScale;
import com.vaadin.swingbridge.internal.graphics.SwingBridgeScreenMetrics;
import com.vaadin.swingbridge.internal.graphics.SwingBridgeToolkit;
import com.vaadin.swingbridge.internal.graphics.SwingBridgeWindowManager;

import java.awt.AWTEvent;
import java.awt.BufferCapabilities;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.Image;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Window;
import java.awt.dnd.DropTarget;
import java.awt.dnd.peer.DropTargetPeer;
import java.awt.event.FocusEvent;
import java.awt.event.PaintEvent;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.VolatileImage;
import java.awt.peer.ComponentPeer;
import java.awt.peer.ContainerPeer;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.SwingUtilities;

import sun.java2d.pipe.Region;

/**
 * Peer that paints its component into an off-screen BufferedImage instead of a native surface.
 * Most ComponentPeer calls here only log, and per-session state is keyed by the current thread
 * group's name.
 */
public class VaadinComponentPeer implements ComponentPeer, DropTargetPeer {

    private static final LogHelper LOG = new LogHelper(VaadinComponentPeer.class);

    /**
     * Drop targets registered by Swing components, keyed by the session id
     * taken from the registering thread's thread group name.
     */
    private static final Map<String, Set<DropTarget>> registeredDropTargets = new ConcurrentHashMap<>();

    /**
     * When set on the dispatching thread, synthetic {@link FocusEvent}s posted
     * through {@link #postEvent(AWTEvent, Component)} are dropped instead of
     * being dispatched.
     */
    static final ThreadLocal<Boolean> SUPPRESS_FOCUS_EVENTS = ThreadLocal.withInitial(() -> Boolean.FALSE);

    /**
     * The target of this peer.
     */
    protected Component target;

    /**
     * The back buffer for this peer.
     */
    public BufferedImage backBuffer;

    /**
     * The graphics context of the back buffer.
     */
    protected Graphics backBufferGraphics;

    /**
     * The width of the back buffer.
     */
    private int width = 0;

    /**
     * The height of the back buffer.
     */
    private int height = 0;

    /**
     * The render scale the back buffer is currently rasterised at. Tracks the
     * session's screen scale when high-DPI is enabled, otherwise stays
     * {@code 1.0}.
     */
    private double renderScale = 1.0;

    /**
     * Stable, unique identifier for this peer's off-screen surface.
     */
    private final String surfaceId = UUID.randomUUID().toString();

    public Component getTarget() {
        return target;
    }

    /**
     * Accessor for the back-buffer surface id. Stable for the life of this
     * peer.
     */
    public String getSurfaceId() {
        return surfaceId;
    }

    /**
     * The pixel format for a component's back buffer, selected by the
     * {@link #BACK_BUFFER_TYPE_PROPERTY} system property: {@code 565} gives
     * {@code TYPE_USHORT_565_RGB}, {@code argb} gives {@code TYPE_INT_ARGB},
     * and the default ({@code adaptive}, or any unrecognised value) gives
     * {@code TYPE_INT_ARGB} only for a component whose background colour is
     * translucent and {@code TYPE_INT_RGB} otherwise.
     *
     * @param component  the target component
     * @return the {@link BufferedImage} type to use for the back buffer
     */
    static int backBufferImageType(Component component) {
        // The property is read on every call, so a change affects only buffers built afterwards.
        // Trimming lets " argb " match; "565" is matched case-sensitively while "argb" and
        // "adaptive" are not.
        String requested = System
                .getProperty(BACK_BUFFER_TYPE_PROPERTY, "adaptive").trim();
        if ("565".equals(requested)) {
            // 16-bit test mode with visibly lower quality.
            return BufferedImage.TYPE_USHORT_565_RGB;
        }
        if ("argb".equalsIgnoreCase(requested)) {
            return BufferedImage.TYPE_INT_ARGB;
        }
        // A blank value becomes empty after trimming and falls through to adaptive without a log
        // line.
        if (!requested.isEmpty() && !"adaptive".equalsIgnoreCase(requested)) {
            LOG.debug(() -> String.format(
                    "Unrecognised %s=%s; using the default adaptive back buffer.",
                    BACK_BUFFER_TYPE_PROPERTY, requested));
        }
        // Adaptive: only a possibly-translucent component gets an alpha channel.
        return isTranslucent(component) ? BufferedImage.TYPE_INT_ARGB
                : BufferedImage.TYPE_INT_RGB;
    }

    /**
     * A null background counts as opaque; any alpha below 255, even 254, selects an alpha-capable
     * buffer.
     */
    private static boolean isTranslucent(Component component) {
        Color background = component.getBackground();
        return background != null && background.getAlpha() < 255;
    }

    /**
     * System property selecting the back-buffer pixel format: {@code adaptive}
     * (the default), {@code argb} or {@code 565}.
     */
    public static final String BACK_BUFFER_TYPE_PROPERTY = "swingbridge.backBufferType";

    public VaadinComponentPeer(Component target) {
        LOG.debug(() -> String.format("ComponentPeer created: %s", target.getClass().getSimpleName()));
        this.target = target;
        Dimension d = target.getSize();
        // If either dimension is non-positive, both come from preferredSize; resizeBuffer still
        // clamps a zero or negative result to 1.
        if (d.width <= 0 || d.height <= 0) {
            // Component not yet laid out (size 0×0 at construction time).
            // Use preferredSize so the initial peer paints non-blank.
            // Actual sizing will be corrected when setBounds is called.
            d = target.getPreferredSize();
        }
        // Uses the session scale at construction, so in a high-DPI session the first buffer is
        // already device-sized.
        resizeBuffer(d.width, d.height);

        // Called from the constructor, so a subclass override runs before that subclass's own
        // field initialisers.
        setupEventForwarding();
    }

    /**
     * Sets up event forwarding from the HTML canvas to the Swing/AWT component.
     * The base implementation only logs the call.
     */
    protected void setupEventForwarding() {
        LOG.debug(() -> "setupEventForwarding called.");
    }

    /**
     * Determines if the component is obscured.
     * This method always returns {@code false}, indicating that the component
     * is not obscured.
     *
     * @return {@code false} indicating that the component is not obscured.
     */
    @Override
    public boolean isObscured() {
        LOG.debug(() -> "isObscured called.");
        return false;
    }

    @Override
    public boolean canDetermineObscurity() {
        LOG.debug(() -> "canDetermineObscurity is called.");
        return false;
    }

    @Override
    public void setVisible(boolean b) {
        LOG.debug(() -> String.format("setVisible called with: %b", b));
        target.setVisible(b);
    }

    @Override
    public void setEnabled(boolean b) {
        LOG.debug(() -> String.format("setEnabled called with: %b", b));
        target.setEnabled(b);
    }

    @Override
    public void paint(Graphics g) {
        LOG.debug(() -> String.format("paint called with: %s", g));
        // Before the first buffer exists or after dispose, nothing is painted, not even the
        // target.
        if (backBuffer != null) {
            // The buffer is drawn at its device-pixel size with no scaling, then the target paints
            // over it into the same g.
            g.drawImage(backBuffer, 0, 0, null);
            target.paint(g);
        }
    }

    @Override
    public Graphics getGraphics() {
        LOG.debug(() -> "getGraphics called.");
        // Each call returns a new child context that the caller must dispose; it starts with the
        // shared context's colour, font and scale transform.
        return backBufferGraphics != null ? backBufferGraphics.create() : null;
    }

    @Override
    public void print(Graphics g) {
        LOG.debug(() -> String.format("print called with: %s", g));
        target.print(g);
    }

    @Override
    public void setBounds(int x, int y, int width, int height, int op) {
        // op is ignored, and x and y are only logged; the buffer depends on size alone.
        LOG.debug(() -> String.format("setBounds called with x=%d, y=%d, width=%d, height=%d", x, y, width, height));
        // With high-DPI on, the back buffer is rasterised at the session scale;
        // width/height stay logical everywhere else.
        double scale = SwingBridgeRenderScale.effectiveScaleFor(sessionRenderScale(), width, height);
        // Compared with the clamped values stored last time, so repeated zero sizes still reach
        // resizeBuffer. It keeps the existing image when the device size and scale match.
        if (width != this.width || height != this.height || scale != this.renderScale) {
            resizeBuffer(width, height, scale);
        }
    }

    /**
     * Resizes the back buffer to the given logical size at the session render
     * scale.
     */
    protected void resizeBuffer(int newWidth, int newHeight) {
        resizeBuffer(newWidth, newHeight, sessionRenderScale());
    }

    /** The render scale the back buffer is currently rasterised at. */
    public double getRenderScale() {
        return renderScale;
    }

    /**
     * Re-rasterises the back buffer at a new render scale, keeping the current
     * logical bounds.
     */
    public void rescaleBuffer(double scale) {
        // Exact double comparison against the stored effective scale. If that differs from the
        // argument, resizeBuffer still runs but keeps the image when nothing has changed.
        if (scale == this.renderScale) {
            return;
        }
        resizeBuffer(this.width, this.height, scale);
    }

    protected void resizeBuffer(int newWidth, int newHeight, double requestedScale) {
        // Non-positive sizes become 1 because BufferedImage rejects zero or negative dimensions.
        int resolvedWidth = newWidth <= 0 ? 1 : newWidth;
        int resolvedHeight = newHeight <= 0 ? 1 : newHeight;
        double scale = SwingBridgeRenderScale.effectiveScaleFor(
                requestedScale, resolvedWidth, resolvedHeight);

        // A HiDPI-scaled buffer is rounded UP to a whole number of device pixels
        // so fractional scales (e.g. 125%) still cover the logical footprint —
        // rounding down would clip the last pixel column/row.
        int deviceWidth = (int) Math.ceil(resolvedWidth * scale);
        // Example: logical 101×75 at 1.25 gives 126.25×93.75, so the raster is 127×94.
        int deviceHeight = (int) Math.ceil(resolvedHeight * scale);

        LOG.debug(() -> String.format(
                "Resizing buffer to new size, resolved width=%d, height=%d, scale=%s (device %dx%d)",
                resolvedWidth, resolvedHeight, scale, deviceWidth, deviceHeight));

        // Re-create when the device-pixel footprint OR the raster scale changes
        // (a scale-only change can keep the logical size while re-rasterising).
        if (backBuffer == null
                || backBuffer.getWidth() != deviceWidth
                || backBuffer.getHeight() != deviceHeight
                || scale != this.renderScale) {
            // Only the old context is disposed. Anyone still holding the previous backBuffer
            // reference keeps the old image.
            if (backBufferGraphics != null) {
                backBufferGraphics.dispose();
                backBufferGraphics = null;
            }
            // The pixel type is chosen again on every rebuild, so a change to background alpha or
            // to the property shows up at the next resize.
            backBuffer = new BufferedImage(
                    deviceWidth,
                    deviceHeight,
                    backBufferImageType(target));
            backBufferGraphics = backBuffer.createGraphics();
            // Filled before the scale transform is applied, so these device dimensions cover the
            // whole raster exactly.
            backBufferGraphics.setColor(target.getBackground());
            backBufferGraphics.fillRect(0, 0, deviceWidth, deviceHeight);
            if (scale != 1.0) {
                // Draw in logical coordinates onto the HiDPI raster.
                ((Graphics2D) backBufferGraphics).scale(scale, scale);
            }
        }
        // Logical size and scale are stored even when the image is kept, so later comparisons see
        // the clamped, effective values.
        this.width = resolvedWidth;
        this.height = resolvedHeight;
        this.renderScale = scale;
    }

    /** The session screen scale; {@code 1.0} when high-DPI is disabled. */
    private static double sessionRenderScale() {
        return SwingBridgeRenderScale.enabled() ? SwingBridgeScreenMetrics.currentScale() : 1.0;
    }

    /**
     * Handles the specified event.
     * Currently, it does not perform any specific action and just logs the
     * event details.
     *
     * @param e the {@link AWTEvent} to be handled.
     */
    @Override
    public void handleEvent(AWTEvent e) {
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
        // With no buffer, the default RGB model is reported.
        return backBuffer != null ? backBuffer.getColorModel() : ColorModel.getRGBdefault();
    }

    @Override
    public Point getLocationOnScreen() {
        LOG.debug(() -> "getLocationOnScreen is called.");
        // Every component reports the screen origin as its location.
        return new Point(0, 0);
    }

    @Override
    public FontMetrics getFontMetrics(Font font) {
        LOG.debug(() -> String.format("getFontMetrics called with: %s", font));
        // No peer-provided metrics; callers fall back to their own source.
        return null;
    }

    @Override
    public void updateCursorImmediately() {
        LOG.debug(() -> "updateCursorImmediately is called.");

        // A window uses itself, anything else its nearest window ancestor. A component not yet
        // inside a window produces no cursor notification.
        Window window = target instanceof Window
                ? (Window) target
                : SwingUtilities.getWindowAncestor(target);

        if (window == null) {
            return;
        }

        // The thread group name serves as the session id, so the notification goes to the session
        // of the calling thread.
        String sessionId = Thread.currentThread().getThreadGroup().getName();
        SwingBridgeWindowManager.getInstance(sessionId).fireCursorChanged(window);
    }

    @Override
    public void dispose() {
        LOG.debug(() -> "dispose is called.");
        // Releases only the buffer; drop-target registrations stay until clearDropTargets.
        if (backBufferGraphics != null) {
            backBufferGraphics.dispose();
            backBufferGraphics = null;
        }
        backBuffer = null;
    }

    @Override
    public void setBackground(Color c) {
        LOG.debug(() -> String.format("setBackground called with: %s", c));
        // Fills the logical area through the current transform and leaves c as the drawing colour,
        // replacing any earlier foreground.
        if (backBufferGraphics != null) {
            backBufferGraphics.setColor(c);
            backBufferGraphics.fillRect(0, 0, width, height);
        }
    }

    @Override
    public void setForeground(Color c) {
        LOG.debug(() -> String.format("setForeground called with: %s", c));
        if (backBufferGraphics != null) {
            // Shares the single drawing colour with setBackground; whichever runs last wins.
            backBufferGraphics.setColor(c);
        }
    }

    @Override
    public void setFont(Font f) {
        LOG.debug(() -> String.format("setFont called with: %s", f));
        if (backBufferGraphics != null) {
            backBufferGraphics.setFont(f);
        }
    }

    @Override
    public boolean requestFocus(Component lightweightChild, boolean temporary, boolean focusedWindowChangeAllowed,
            long time, FocusEvent.Cause cause) {
        LOG.debug(() -> String.format("requestFocus called with: %s, %b, %b, %d, %s", lightweightChild, temporary,
                focusedWindowChangeAllowed, time, cause));
        // Synthesize FOCUS_LOST for the old owner and FOCUS_GAINED for the new one
        // instead of calling lightweightChild.requestFocus() from here.
        Component oldFocusedComp = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
        if (oldFocusedComp == null) {
            oldFocusedComp = KeyboardFocusManager.getCurrentKeyboardFocusManager().getPermanentFocusOwner();
        }

        // Windows never get these synthetic events; FOCUS_LOST is posted before FOCUS_GAINED.
        if (oldFocusedComp != null && !(oldFocusedComp instanceof Window)) {
            // The cause is copied by name, and both events are marked permanent regardless of the
            // temporary flag.
            FocusEvent focusLost = new FocusEvent(
                    oldFocusedComp,
                    FocusEvent.FOCUS_LOST,
                    false,
                    lightweightChild,
                    FocusEvent.Cause.valueOf(cause.name()));
            postEvent(focusLost, oldFocusedComp);
        }

        if (!(lightweightChild instanceof Window)) {
            FocusEvent focusGained = new FocusEvent(
                    lightweightChild,
                    FocusEvent.FOCUS_GAINED,
                    false,
                    oldFocusedComp,
                    FocusEvent.Cause.valueOf(cause.name()));
            postEvent(focusGained, lightweightChild);
        }

        // Reports success even when no event was posted, such as for a Window child.
        return true;
    }

    @Override
    public Image createImage(int width, int height) {
        LOG.debug(() -> String.format("createImage called with: %d, %d", width, height));
        // Always ARGB at exactly the requested size, with no render scale; zero or negative sizes
        // make BufferedImage throw.
        return new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
    }

    @Override
    public boolean isFocusable() {
        LOG.debug(() -> "isFocusable is called.");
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

    /**
     * Registers a drop target under the current thread group's session id.
     *
     * @param dt the {@link DropTarget} to register.
     */
    @Override
    public void addDropTarget(DropTarget dt) {
        String sessionId = Thread.currentThread().getThreadGroup().getName();
        // Concurrent sets allow registration from several threads of one session without locking;
        // adding the same DropTarget twice keeps one entry.
        registeredDropTargets.computeIfAbsent(sessionId, k -> ConcurrentHashMap.newKeySet()).add(dt);
    }

    /**
     * Removes a drop target registered under the current thread group's
     * session id.
     *
     * @param dt the {@link DropTarget} to remove.
     */
    @Override
    public void removeDropTarget(DropTarget dt) {
        String sessionId = Thread.currentThread().getThreadGroup().getName();
        // A set emptied here stays in the map; only clearDropTargets removes keys.
        Set<DropTarget> targets = registeredDropTargets.get(sessionId);
        if (targets != null) {
            targets.remove(dt);
        }
    }

    /**
     * Returns the drop targets registered for the current session.
     */
    public static Set<DropTarget> getRegisteredDropTargets() {
        String sessionId = Thread.currentThread().getThreadGroup().getName();
        // Returns the live set rather than a copy, so later adds and removes show through; an
        // unknown session gets the immutable empty set.
        return registeredDropTargets.getOrDefault(sessionId, Collections.<DropTarget>emptySet());
    }

    /**
     * Clears all drop target registrations for the given Vaadin session.
     * Keys may be composite ({@code vaadinSessionId|suffix}); the suffix is
     * stripped before comparing.
     */
    public static void clearDropTargets(String vaadinSessionId) {
        // Keys "abc" and "abc|x" both match "abc"; a key without a bar is compared whole.
        registeredDropTargets.keySet().removeIf(key -> vaadinSessionIdOf(key).equals(vaadinSessionId));
    }

    /** Extracts the Vaadin session id portion from a (possibly composite) session id. */
    private static String vaadinSessionIdOf(String compositeSessionId) {
        int bar = compositeSessionId.indexOf('|');
        // Only the first bar splits: "s1|a|b" gives "s1".
        return bar >= 0 ? compositeSessionId.substring(0, bar) : compositeSessionId;
    }

    protected void postEvent(AWTEvent e, Component c) {
        // Posted onto the target's own EventQueue when possible; otherwise
        // bounced through invokeLater from a thread in the target's ThreadGroup.
        Runnable dispatch = () -> {
            // The flag is read on the thread running dispatch, at dispatch time, not on the thread
            // that posted the event.
            if (e instanceof FocusEvent && SUPPRESS_FOCUS_EVENTS.get()) {
                return;
            }
            c.dispatchEvent(e);
        };
        if (SwingBridgeToolkit.postToTargetEventQueue(c, dispatch)) {
            return;
        }
        // Each fallback post starts one short-lived thread. If the queue refuses and no thread
        // group is found, the event is dropped.
        SwingBridgeToolkit.targetThreadGroup(c).ifPresent(targetThreadGroup -> new Thread(targetThreadGroup,
                () -> SwingUtilities.invokeLater(dispatch)).start());
    }
}
