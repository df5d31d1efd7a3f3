package com.vaadin.swingbridge.internal.graphics;

import com.vaadin.swingbridge.internal.graphics.peer.VaadinComponentPeer;
import com.vaadin.swingbridge.internal.graphics.peer.VaadinWindowPeer;

import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.ReentrantLock;

import javax.imageio.ImageIO;
import javax.swing.JComponent;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;

/**
 * One manager per session id. It tracks window peers by surface id and one merged dirty
 * rectangle per window. Lock order is WINDOWS_LOCK, then DIRTY_REGION_LOCK; taking them the other
 * way round could deadlock against removeWindow and takeDirtyRect. Listeners are called outside
 * both locks.
 */
public class SwingBridgeWindowManager {
    private static final LogHelper LOG = new LogHelper(SwingBridgeWindowManager.class);

    // region Cursor change notification

    /**
     * Callback notified when a window's cursor changes.
     */
    @FunctionalInterface
    public interface CursorChangeListener {
        void onCursorChanged();
    }

    // endregion

    /**
     * Callback notified with the surface id whenever a dirty region is added to a tracked window.
     */
    @FunctionalInterface
    public interface DamageListener {
        void onDamage(String surfaceId);
    }

    /**
     * Callback notified with the surface id when a window is added, removed, shown or hidden.
     */
    @FunctionalInterface
    public interface SurfaceLifecycleListener {
        void onSurfaceChanged(String surfaceId);
    }

    /**
     * Dirty region in window coordinates with its PNG payload, which holds the region at the
     * window's render scale.
     */
    public record DirtyRegion(Rectangle bounds, byte[] payload) {
    }

    // region Instances per session
    // Session-scoped instance across Swing bridge peers
    private static final Map<String, SwingBridgeWindowManager> INSTANCES = new ConcurrentHashMap<>();
    // endregion

    // region Stateful properties

    private final ReentrantLock WINDOWS_LOCK = new ReentrantLock();

    private final ReentrantLock DIRTY_REGION_LOCK = new ReentrantLock();

    // Rendered (and trackable) Swing windows
    // Key: surface ID of the window's peer
    private final Map<String, VaadinWindowPeer> WINDOWS = new HashMap<>();

    // Dirty regions per Swing window
    private final Map<Window, Rectangle> DIRTY_REGIONS = new HashMap<>();

    // Per-window cursor change listeners
    private final Map<Window, CursorChangeListener> cursorChangeListeners = new ConcurrentHashMap<>();

    private final List<DamageListener> damageListeners = new CopyOnWriteArrayList<>();

    private final List<SurfaceLifecycleListener> surfaceLifecycleListeners = new CopyOnWriteArrayList<>();

    // Screen position of the last pointer event delivered to this session
    private volatile Point lastPointerLocation;

    // Swing session ID of this Vaadin window manager
    private final String sessionId;

    // endregion

    private SwingBridgeWindowManager(String sessionId) {
        this.sessionId = sessionId;
    }

    /**
     * Created on first request for a session id; only disposeSession removes an entry from
     * INSTANCES (a later request for the same id creates a new manager).
     */
    public static SwingBridgeWindowManager getInstance(String sessionId) {
        synchronized (INSTANCES) {
            return INSTANCES.computeIfAbsent(sessionId, SwingBridgeWindowManager::new);
        }
    }

    /**
     * The manager of a session id, or null when none was created; never creates one.
     */
    public static SwingBridgeWindowManager lookup(String sessionId) {
        return INSTANCES.get(sessionId);
    }

    /**
     * Drops the managers of every session id whose part before the first '|' is the given Vaadin
     * session id ("abc|app.Main" matches "abc", "abcd" does not), with their windows, dirty
     * regions and listeners.
     */
    public static void disposeSession(String vaadinSessionId) {
        synchronized (INSTANCES) {
            INSTANCES.entrySet().removeIf(entry -> {
                String key = entry.getKey();
                int bar = key.indexOf('|');
                if (!(bar >= 0 ? key.substring(0, bar) : key).equals(vaadinSessionId)) {
                    return false;
                }
                entry.getValue().clear();
                return true;
            });
        }
    }

    private void clear() {
        WINDOWS_LOCK.lock();
        try {
            WINDOWS.clear();
            DIRTY_REGION_LOCK.lock();
            try {
                DIRTY_REGIONS.clear();
            } finally {
                DIRTY_REGION_LOCK.unlock();
            }
        } finally {
            WINDOWS_LOCK.unlock();
        }
        cursorChangeListeners.clear();
        damageListeners.clear();
        surfaceLifecycleListeners.clear();
    }

    public String getSessionId() {
        return sessionId;
    }

    /**
     * Registers a listener for cursor changes on the given window.
     */
    public void addCursorChangeListener(Window window, CursorChangeListener listener) {
        cursorChangeListeners.put(window, listener);
    }

    /**
     * Removes a cursor change listener for the given window.
     */
    public void removeCursorChangeListener(Window window) {
        cursorChangeListeners.remove(window);
    }

    /**
     * Notifies the listener registered for the given window that the cursor has changed.
     */
    public void fireCursorChanged(Window window) {
        CursorChangeListener listener = cursorChangeListeners.get(window);
        if (listener != null) {
            listener.onCursorChanged();
        }
    }

    public void addDamageListener(DamageListener listener) {
        damageListeners.add(listener);
    }

    public void removeDamageListener(DamageListener listener) {
        damageListeners.remove(listener);
    }

    public void addSurfaceLifecycleListener(SurfaceLifecycleListener listener) {
        surfaceLifecycleListeners.add(listener);
    }

    public void removeSurfaceLifecycleListener(SurfaceLifecycleListener listener) {
        surfaceLifecycleListeners.remove(listener);
    }

    private void fireSurfaceChanged(String surfaceId) {
        surfaceLifecycleListeners.forEach(listener -> listener.onSurfaceChanged(surfaceId));
    }

    /**
     * Tells the surface lifecycle listeners that a tracked window was shown or hidden.
     */
    public void surfaceVisibilityChanged(Window window) {
        String surfaceId = surfaceIdOf(window);
        if (surfaceId != null) {
            fireSurfaceChanged(surfaceId);
        }
    }

    public Point getLastPointerLocation() {
        return lastPointerLocation;
    }

    public void setLastPointerLocation(Point lastPointerLocation) {
        this.lastPointerLocation = lastPointerLocation;
    }

    public void addWindow(VaadinWindowPeer w) {
        boolean added;
        WINDOWS_LOCK.lock();
        try {
            // The first peer registered under a surface id wins; a later peer with the same id
            // is ignored and is never passed to targetCreatedPeer.
            added = WINDOWS.putIfAbsent(w.getSurfaceId(), w) == null;
            if (added) {
                // setup clean connection with Swing bridge
                SwingBridgeToolkit.targetCreatedPeer(w.getTarget(), w);
            }
        } finally {
            WINDOWS_LOCK.unlock();
        }
        if (added) {
            fireSurfaceChanged(w.getSurfaceId());
        }
    }

    /**
     * Snapshot of the tracked surface ids.
     */
    public Collection<String> surfaceIds() {
        WINDOWS_LOCK.lock();
        try {
            return List.copyOf(WINDOWS.keySet());
        } finally {
            WINDOWS_LOCK.unlock();
        }
    }

    /**
     * The surface id of the peer tracked for the window, or null when the window is not tracked.
     */
    public String surfaceIdOf(Window window) {
        VaadinWindowPeer peer = peerOf(window);
        return peer == null ? null : peer.getSurfaceId();
    }

    private VaadinWindowPeer peerOf(Window window) {
        WINDOWS_LOCK.lock();
        try {
            return WINDOWS.values().stream()
                    .filter(peer -> peer.getTarget() == window)
                    .findAny()
                    .orElse(null);
        } finally {
            WINDOWS_LOCK.unlock();
        }
    }

    public void removeWindow(VaadinWindowPeer w) {
        if (w != null) {
            boolean removed;
            WINDOWS_LOCK.lock();
            try {
                removed = WINDOWS.containsKey(w.getSurfaceId());
                // Returning null from computeIfPresent removes the entry. The window's dirty
                // region is dropped before the peer is handed to targetDisposedPeer.
                WINDOWS.computeIfPresent(w.getSurfaceId(), (_ignoredPeerWinId, windowPeer) -> {
                    // clean the dirty regions
                    DIRTY_REGION_LOCK.lock();
                    try {
                        DIRTY_REGIONS.remove((Window) windowPeer.getTarget());
                    } finally {
                        DIRTY_REGION_LOCK.unlock();
                    }

                    // remove from Swing bridge
                    SwingBridgeToolkit.targetDisposedPeer(windowPeer.getTarget(), windowPeer);

                    return null;
                });
            } finally {
                WINDOWS_LOCK.unlock();
            }
            if (removed) {
                fireSurfaceChanged(w.getSurfaceId());
            }
        }
    }

    /**
     * Matches peers by target and removes at most one peer, even if several share the window.
     */
    public void removeWindow(Window w) {
        String surfaceId = surfaceIdOf(w);
        if (surfaceId != null) {
            removeWindow(surfaceId);
        }
    }

    public void removeWindow(String surfaceId) {
        VaadinWindowPeer peer;
        WINDOWS_LOCK.lock();
        try {
            peer = WINDOWS.get(surfaceId);
        } finally {
            WINDOWS_LOCK.unlock();
        }
        // An unknown id gives null, which removeWindow(peer) ignores. The lock is not held
        // around it, so the lifecycle listeners are called outside it.
        removeWindow(peer);
    }

    /**
     * Whole back buffer as PNG. Returns null for an unknown id, a missing back buffer or an
     * encoding failure.
     */
    public byte[] getImageBufferOf(String surfaceId) {
        WINDOWS_LOCK.lock();
        try {
            return Optional.ofNullable(WINDOWS.get(surfaceId))
                    .map(windowPeer -> getImageBuffer((BufferedImage) windowPeer.getBackBuffer()))
                    .orElse(null);
        } finally {
            WINDOWS_LOCK.unlock();
        }
    }

    /**
     * Removes and returns the window's merged dirty rectangle. Null for an unknown id, a hidden
     * window (its region stays until it is shown) or a clean window.
     */
    public Rectangle takeDirtyRect(String surfaceId) {
        WINDOWS_LOCK.lock();
        try {
            VaadinWindowPeer peer = WINDOWS.get(surfaceId);
            // Window must be visible to receive the image
            if (peer == null || !peer.getTarget().isVisible()) {
                return null;
            }
            DIRTY_REGION_LOCK.lock();
            try {
                return DIRTY_REGIONS.remove((Window) peer.getTarget());
            } finally {
                DIRTY_REGION_LOCK.unlock();
            }
        } finally {
            WINDOWS_LOCK.unlock();
        }
    }

    /**
     * Merges a taken rectangle back into the window's dirty region, so a frame that could not be
     * delivered goes out with the next one. A null rectangle or an unknown id is ignored; no
     * damage is reported.
     */
    public void restoreDirtyRect(String surfaceId, Rectangle dirtyRect) {
        if (dirtyRect == null) {
            return;
        }
        WINDOWS_LOCK.lock();
        try {
            VaadinWindowPeer peer = WINDOWS.get(surfaceId);
            if (peer == null) {
                return;
            }
            DIRTY_REGION_LOCK.lock();
            try {
                DIRTY_REGIONS.merge((Window) peer.getTarget(), dirtyRect, Rectangle::union);
            } finally {
                DIRTY_REGION_LOCK.unlock();
            }
        } finally {
            WINDOWS_LOCK.unlock();
        }
    }

    /**
     * Encodes the part of the back buffer under a rectangle in window coordinates. Null for an
     * unknown id, a missing back buffer or an encoding failure.
     */
    public DirtyRegion encodeRegion(String surfaceId, Rectangle dirtyRect) {
        WINDOWS_LOCK.lock();
        try {
            VaadinWindowPeer peer = WINDOWS.get(surfaceId);
            return peer == null ? null
                    : getImageBuffer((BufferedImage) peer.getBackBuffer(), dirtyRect, peer.getRenderScale());
        } finally {
            WINDOWS_LOCK.unlock();
        }
    }

    /**
     * The render scale the window's back buffer is rasterised at; empty for an untracked window.
     */
    public OptionalDouble renderScaleOf(Window window) {
        VaadinWindowPeer peer = peerOf(window);
        return peer == null ? OptionalDouble.empty() : OptionalDouble.of(peer.getRenderScale());
    }

    /**
     * Re-rasterises every tracked window at the given scale and repaints it.
     */
    public void rescaleAllWindows(double scale) {
        for (VaadinWindowPeer peer : peers()) {
            peer.rescaleBuffer(scale);
            peer.getTarget().repaint();
        }
    }

    private List<VaadinWindowPeer> peers() {
        WINDOWS_LOCK.lock();
        try {
            return List.copyOf(WINDOWS.values());
        } finally {
            WINDOWS_LOCK.unlock();
        }
    }

    public Component getComponent(String surfaceId) {
        WINDOWS_LOCK.lock();
        try {
            return Optional.ofNullable(WINDOWS.get(surfaceId))
                    .map(VaadinComponentPeer::getTarget)
                    .orElse(null);
        } finally {
            WINDOWS_LOCK.unlock();
        }
    }

    // region Private helper methods

    private static byte[] getImageBuffer(BufferedImage img) {
        // Null on a null image or any encoding exception; the error is only logged at debug level.
        if (img == null) {
            return null;
        }

        try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
            ImageIO.write(img, "png", baos);
            return baos.toByteArray();
        } catch (Exception e) {
            LOG.debug(() -> String.format("Error while creating image buffer: %s", e.getMessage()));
            return null;
        }
    }

    /**
     * Clamping example for an 800x600 image at scale 1: bounds (750,10,100,20) overflow the width,
     * so the region becomes x=0, w=800 and keeps y=10, h=20. Bounds (-5,0,50,50) become x=0 but
     * keep w=50. Bounds are logical; the image holds device pixels, so the payload is the region
     * times the scale (rounded outwards, within the image). Any area getSubimage rejects ends in
     * null.
     */
    private static DirtyRegion getImageBuffer(BufferedImage img, Rectangle bounds, double scale) {
        if (img == null) {
            return null;
        }
        int logicalWidth = (int) (img.getWidth() / scale);
        int logicalHeight = (int) (img.getHeight() / scale);

        int x = Math.max(bounds.x, 0);
        int y = Math.max(bounds.y, 0);
        int w = bounds.width;
        if (bounds.x + w > logicalWidth) {
            w = logicalWidth;
            x = 0; // full width
        }

        int h = bounds.height;
        if (bounds.y + h > logicalHeight) {
            h = logicalHeight;
            y = 0; // full height
        }

        int dx = (int) Math.floor(x * scale);
        int dy = (int) Math.floor(y * scale);
        int dw = Math.min(img.getWidth(), (int) Math.ceil((x + w) * scale)) - dx;
        int dh = Math.min(img.getHeight(), (int) Math.ceil((y + h) * scale)) - dy;

        try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
            BufferedImage sub = img.getSubimage(dx, dy, dw, dh);

            // Write the sub image into the image data
            ImageIO.write(sub, "png", baos);
            byte[] imageData = baos.toByteArray();

            return new DirtyRegion(new Rectangle(x, y, w, h), imageData);
        } catch (Exception e) {
            // Effectively final copies so the logging lambda can capture them.
            int lx = x, ly = y, lw = w, lh = h;
            LOG.debug(() -> String.format("%s : x = %d, y = %d, w = %d, h = %d", e.getMessage(), lx, ly, lw, lh));
            return null;
        }
    }

    public void addDirtyRegion(Window window, int x, int y, int w, int h) {
        DIRTY_REGION_LOCK.lock();
        try {
            // A region reaching past the window's width or height is replaced by the whole
            // window. Repeated calls merge by union, so (0,0,10,10) then (20,20,5,5) leaves
            // (0,0,25,25).
            boolean fallbackToWindowBounds = x + w > window.getWidth() || y + h > window.getHeight();
            Rectangle newRegion = fallbackToWindowBounds ? new Rectangle(window.getSize()) : new Rectangle(x, y, w, h);

            DIRTY_REGIONS.merge(window, newRegion, Rectangle::union);

        } finally {
            DIRTY_REGION_LOCK.unlock();
        }
        // Damage is reported for tracked windows only, after the region is stored.
        String surfaceId = surfaceIdOf(window);
        if (surfaceId != null) {
            damageListeners.forEach(listener -> listener.onDamage(surfaceId));
        }
    }

    /**
     * Called by SwingBridgeRepaintHook when marking a region failed; logged, so Swing's repaint
     * call is not broken by it.
     */
    public void repaintHookFailed(RuntimeException e) {
        LOG.warn(() -> String.format("Marking a dirty region failed in session %s: %s", sessionId, e));
    }

    public void addDirtyRegion(JComponent c, int x, int y, int w, int h) {
        // Components not inside a window are ignored.
        Window owningWindow = SwingUtilities.getWindowAncestor(c);
        if (owningWindow == null) {
            return;
        }

        if (!(c instanceof JScrollPane scrollPane)) {
            // Any component inside a scroll pane marks the pane's whole visible view from 0,0
            // instead of its own rectangle.
            final JScrollPane parentScrollPane = getEnclosingScrollPane(c);
            if (parentScrollPane != null) {
                final Rectangle bounds = parentScrollPane.getViewport().getViewRect();
                addDirtyRegion(parentScrollPane, 0, 0, bounds.width, bounds.height);
                return;
            }
        } else {
            // The pane's region is the view size plus the vertical scrollbar width, the column
            // header height and the horizontal scrollbar height.
            final Rectangle bounds = scrollPane.getViewport().getViewRect();

            // Add scrollbars to the size
            int vScrollBarWidth = 0;
            JScrollBar verticalScrollBar = scrollPane.getVerticalScrollBar();
            if (verticalScrollBar != null) {
                vScrollBarWidth = verticalScrollBar.getWidth();
            }

            int columnHeaderHeight = 0;
            JViewport colHeader = scrollPane.getColumnHeader();
            if (colHeader != null) {
                Component header = colHeader.getView();
                if (header != null) {
                    final int temp = header.getHeight();
                    // A header that is not laid out yet reports height 0, so its preferred height
                    // is used instead.
                    columnHeaderHeight = temp > 0 ? temp : header.getPreferredSize().height;
                }
            }

            int hScrollBarHeight = 0;
            JScrollBar horizontalScrollBar = scrollPane.getHorizontalScrollBar();
            if (horizontalScrollBar != null) {
                hScrollBarHeight = horizontalScrollBar.getHeight();
            }

            // use the whole scroll pane size and clamp the origin
            w = Math.max(bounds.width + vScrollBarWidth, 0);
            h = Math.max(bounds.height + columnHeaderHeight + hScrollBarHeight, 0);
            x = Math.max(x, 0);
            y = Math.max(y, 0);
        }

        // An empty region needs no repaint
        if (w == 0 || h == 0) {
            return;
        }

        int fx = x;
        int fy = y;
        int fw = w;
        int fh = h;
        // translate coordinates into top-level window and add the dirty region
        SwingUtilities.invokeLater(() -> {
            Point locationInWindow = SwingUtilities.convertPoint(c, fx, fy, owningWindow);
            addDirtyRegion(owningWindow, locationInWindow.x, locationInWindow.y, fw, fh);
        });
    }

    /**
     * Returns c itself, its nearest JScrollPane ancestor, or null.
     */
    private static JScrollPane getEnclosingScrollPane(final JComponent c) {
        if (c instanceof JScrollPane) {
            return (JScrollPane) c;
        }
        return (JScrollPane) SwingUtilities.getAncestorOfClass(JScrollPane.class, c);
    }

    // endregion
}
