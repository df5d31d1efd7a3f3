package com.vaadin.modernization.swing.graphics;

import com.vaadin.modernization.swing.graphics.peer.VaadinComponentPeer;
import com.vaadin.modernization.swing.graphics.peer.VaadinWindowPeer;

import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

import javax.imageio.ImageIO;
import javax.swing.JComponent;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;

/**
 * One manager per session id. It tracks window peers by component id and one merged dirty
 * rectangle per window. Lock order is WINDOWS_LOCK, then DIRTY_REGION_LOCK; taking them the other
 * way round could deadlock against removeWindow and getDirtyRegionOf.
 */
public class SwingBridgeWindowManager {
    private static final LogHelper LOG = new LogHelper(SwingBridgeWindowManager.class);

    // region Cursor change notification

    /**
     * Callback notified when a window's cursor changes.
     */
    @FunctionalInterface
    public interface CursorChangeListener {
        void onCursorChanged(int cursorType);
    }

    // endregion

    /**
     * Dirty region with its image data
     */
    public record DirtyRegion(Rectangle bounds, byte[] imageData) {
    }

    // region Instances per session
    // Session-scoped instance across Swing bridge peers
    private static final Map<String, SwingBridgeWindowManager> INSTANCES = new ConcurrentHashMap<>();
    // endregion

    // region Stateful properties

    private final ReentrantLock WINDOWS_LOCK = new ReentrantLock();

    private final ReentrantLock DIRTY_REGION_LOCK = new ReentrantLock();

    // Rendered (and trackable) Swing windows
    // Key: Vaadin component ID
    private final Map<String, VaadinWindowPeer> WINDOWS = new HashMap<>();

    // Dirty regions per Swing window
    private final Map<Window, Rectangle> DIRTY_REGIONS = new HashMap<>();

    // Per-window cursor change listeners
    private final Map<Window, CursorChangeListener> cursorChangeListeners = new ConcurrentHashMap<>();

    // Swing session ID of this Vaadin window manager
    private final String sessionId;

    // endregion

    private SwingBridgeWindowManager(String sessionId) {
        this.sessionId = sessionId;
    }

    /**
     * Created on first request for a session id; this class never removes an entry from INSTANCES.
     */
    public static SwingBridgeWindowManager getInstance(String sessionId) {
        synchronized (INSTANCES) {
            return INSTANCES.computeIfAbsent(sessionId, SwingBridgeWindowManager::new);
        }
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
    public void fireCursorChanged(Window window, int cursorType) {
        CursorChangeListener listener = cursorChangeListeners.get(window);
        if (listener != null) {
            listener.onCursorChanged(cursorType);
        }
    }

    public void addWindow(VaadinWindowPeer w) {
        WINDOWS_LOCK.lock();
        try {
            // The first peer registered under a component id wins; a later peer with the same id
            // is ignored and is never passed to targetCreatedPeer.
            WINDOWS.computeIfAbsent(w.getComponentID(), windowId -> {
                // setup clean connection with Swing bridge
                SwingBridgeToolkit.targetCreatedPeer(w.getTarget(), w);
                return w;
            });
        } finally {
            WINDOWS_LOCK.unlock();
        }
    }

    /**
     * Returns the live map itself, not a copy, and reads it without taking WINDOWS_LOCK.
     */
    public Map<String, VaadinWindowPeer> getWindows() {
        return WINDOWS;
    }

    public void removeWindow(VaadinWindowPeer w) {
        if (w != null) {
            WINDOWS_LOCK.lock();
            try {
                // Returning null from computeIfPresent removes the entry. The window's dirty
                // region is dropped before the peer is handed to targetDisposedPeer.
                WINDOWS.computeIfPresent(w.getComponentID(), (_ignoredPeerWinId, windowPeer) -> {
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
        }
    }

    /**
     * Matches peers by target equality and removes at most one peer, even if several share the
     * window.
     */
    public void removeWindow(Window w) {
        getWindows().entrySet().stream()
                .filter(entry -> entry.getValue().getTarget().equals(w))
                .findAny()
                .ifPresent(entry -> removeWindow(entry.getKey()));
    }

    public void removeWindow(String componentId) {
        WINDOWS_LOCK.lock();
        try {
            // ReentrantLock lets removeWindow(peer) take WINDOWS_LOCK again. An unknown id gives
            // null, which that overload ignores.
            removeWindow(WINDOWS.get(componentId));
        } finally {
            WINDOWS_LOCK.unlock();
        }
    }

    /**
     * Whole back buffer as PNG. Returns null for an unknown id, a missing back buffer or an
     * encoding failure.
     */
    public byte[] getImageBufferOf(String componentId) {
        WINDOWS_LOCK.lock();
        try {
            return Optional.ofNullable(WINDOWS.get(componentId))
                    .map(windowPeer -> getImageBuffer((BufferedImage) windowPeer.getBackBuffer()))
                    .orElse(null);
        } finally {
            WINDOWS_LOCK.unlock();
        }
    }

    public DirtyRegion getDirtyRegionOf(String componentId) {
        WINDOWS_LOCK.lock();
        try {
            if (!WINDOWS.containsKey(componentId)) {
                return null;
            }
            final Window window = (Window) WINDOWS.get(componentId).getTarget();

            // Window must be visible to receive the image
            if (!window.isVisible()) {
                return null;
            }

            final Rectangle dirtyRect;

            // The region is removed before encoding, so if encoding fails it is lost until
            // something marks the window dirty again.
            DIRTY_REGION_LOCK.lock();
            try {
                dirtyRect = DIRTY_REGIONS.get(window);
                if (dirtyRect == null) {
                    return null;
                }

                DIRTY_REGIONS.remove(window);
            } finally {
                DIRTY_REGION_LOCK.unlock();
            }

            return getImageBuffer((BufferedImage) WINDOWS.get(componentId).getBackBuffer(), dirtyRect);
        } finally {
            WINDOWS_LOCK.unlock();
        }
    }

    public Component getComponent(String componentId) {
        WINDOWS_LOCK.lock();
        try {
            return Optional.ofNullable(WINDOWS.get(componentId))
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
     * Clamping example for an 800x600 image: bounds (750,10,100,20) overflow the width, so the
     * region becomes x=0, w=800 and keeps y=10, h=20. Bounds (-5,0,50,50) become x=0 but keep
     * w=50. Any area getSubimage rejects ends in null.
     */
    private static DirtyRegion getImageBuffer(BufferedImage img, Rectangle bounds) {
        if (img == null) {
            return null;
        }

        int x = Math.max(bounds.x, 0);
        int y = Math.max(bounds.y, 0);
        int w = bounds.width;
        if (bounds.x + w > img.getWidth()) {
            w = img.getWidth();
            x = 0; // full width
        }

        int h = bounds.height;
        if (bounds.y + h > img.getHeight()) {
            h = img.getHeight();
            y = 0; // full height
        }

        try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
            BufferedImage sub = img.getSubimage(x, y, w, h);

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
            // A region reaching past the window's width or height is replaced by
            // window.getBounds(). Repeated calls merge by union, so (0,0,10,10) then (20,20,5,5)
            // leaves (0,0,25,25).
            boolean fallbackToWindowBounds = x + w > window.getWidth() || y + h > window.getHeight();
            Rectangle newRegion = fallbackToWindowBounds ? window.getBounds() : new Rectangle(x, y, w, h);

            DIRTY_REGIONS.merge(window, newRegion, Rectangle::union);

        } finally {
            DIRTY_REGION_LOCK.unlock();
        }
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
