package com.vaadin.swingbridge.javafx.internal.graphics;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One manager per JavaFX session: the session's windows, the latest pixels of each and the part
 * of them the browser has not seen yet (the dirty rectangle, in logical pixels). The Glass
 * platform registers windows and uploads frames; the bridge takes dirty regions as PNG.
 */
public final class JavaFXBridgeWindowManager {

    private static final Logger LOG = LoggerFactory.getLogger(JavaFXBridgeWindowManager.class);

    /** A window's pixels changed. */
    @FunctionalInterface
    public interface DamageListener {
        void onDamage(String windowId);
    }

    /** A window appeared, changed its visibility or bounds, got its first frame, or closed. */
    @FunctionalInterface
    public interface SurfaceLifecycleListener {
        void onSurfaceChanged(String windowId);
    }

    /** A window's cursor changed; the argument is the Glass cursor type. */
    @FunctionalInterface
    public interface CursorChangeListener {
        void onCursorChanged(int cursorType);
    }

    /** A changed part of a window: its bounds in logical pixels and its pixels as PNG. */
    public record DirtyRegion(Rectangle bounds, byte[] imageData) {
    }

    /** What the bridge reads about a window; sizes and positions in logical pixels. */
    public interface WindowInfo {
        int getWidth();

        int getHeight();

        /** Width of the latest frame in device pixels. */
        int getFrameWidth();

        /** Height of the latest frame in device pixels. */
        int getFrameHeight();

        int getX();

        int getY();

        boolean isVisible();

        /** Whether a frame has been uploaded. */
        boolean hasFrame();

        boolean isPopup();

        boolean hasOwner();

        String getOwnerWindowId();

        String getTitle();

        boolean isResizable();

        /** The Glass view of the window. */
        Object getViewRef();

        /** The JavaFX window (Stage or PopupWindow) of the window, once known. */
        Object getStageRef();
    }

    /** The latest pixels of a window (non-premultiplied ARGB). */
    private static final class Frame {
        final int width;
        final int height;
        final int[] argb;
        // Device pixels per logical pixel.
        volatile double scale;

        Frame(int width, int height) {
            this.width = width;
            this.height = height;
            this.argb = new int[width * height];
        }
    }

    private static final Map<String, JavaFXBridgeWindowManager> INSTANCES = new ConcurrentHashMap<>();

    private final Map<String, WindowInfo> windows = new ConcurrentHashMap<>();
    private final Map<String, Frame> frames = new ConcurrentHashMap<>();
    // Guarded by itself.
    private final Map<String, Rectangle> dirtyRects = new HashMap<>();
    private final List<DamageListener> damageListeners = new CopyOnWriteArrayList<>();
    private final List<SurfaceLifecycleListener> lifecycleListeners = new CopyOnWriteArrayList<>();
    private final Map<String, List<CursorChangeListener>> cursorListeners = new ConcurrentHashMap<>();

    private JavaFXBridgeWindowManager() {
    }

    /** The manager of the session, created on first use. */
    public static JavaFXBridgeWindowManager getInstance(String sessionId) {
        return INSTANCES.computeIfAbsent(sessionId, id -> new JavaFXBridgeWindowManager());
    }

    /** The manager of the session, or {@code null}; never creates one. */
    public static JavaFXBridgeWindowManager lookup(String sessionId) {
        return sessionId == null ? null : INSTANCES.get(sessionId);
    }

    public static void removeInstance(String sessionId) {
        INSTANCES.remove(sessionId);
    }

    // --- Windows ---

    /** Registers a window of the session (from the Glass platform). */
    public void addWindow(String windowId, WindowInfo info) {
        windows.put(windowId, info);
        fireSurfaceChanged(windowId);
    }

    /** Drops a closed window with its pixels, damage and cursor listeners. */
    public void removeWindow(String windowId) {
        if (windows.remove(windowId) == null) {
            return;
        }
        frames.remove(windowId);
        synchronized (dirtyRects) {
            dirtyRects.remove(windowId);
        }
        cursorListeners.remove(windowId);
        fireSurfaceChanged(windowId);
    }

    /** The window's visibility or bounds changed. */
    public void windowChanged(String windowId) {
        if (windows.containsKey(windowId)) {
            fireSurfaceChanged(windowId);
        }
    }

    public WindowInfo getWindowInfo(String windowId) {
        return windowId == null ? null : windows.get(windowId);
    }

    /** The live map of the session's windows by id. */
    public Map<String, WindowInfo> getWindows() {
        return windows;
    }

    // --- Frames ---

    /**
     * Stores the window's new pixels and marks what changed since the previous frame as dirty.
     * The frame is the whole window, premultiplied ARGB, {@code width * height} values from
     * {@code offset} with {@code stride} values per row.
     *
     * @param scale
     *            device pixels per logical pixel of this frame
     */
    public void uploadFrame(String windowId, int width, int height, double scale, int[] pixels, int offset,
            int stride) {
        if (!windows.containsKey(windowId) || width <= 0 || height <= 0) {
            return;
        }
        Frame frame = frames.get(windowId);
        boolean first = frame == null;
        boolean resized = first || frame.width != width || frame.height != height;
        if (resized) {
            frame = new Frame(width, height);
        }
        int minX = Integer.MAX_VALUE;
        int minY = Integer.MAX_VALUE;
        int maxX = -1;
        int maxY = -1;
        synchronized (frame) {
            frame.scale = scale;
            int[] stored = frame.argb;
            for (int y = 0; y < height; y++) {
                int src = offset + y * stride;
                int dst = y * width;
                for (int x = 0; x < width; x++) {
                    int p = unpremultiply(pixels[src + x]);
                    if (stored[dst + x] != p) {
                        stored[dst + x] = p;
                        if (x < minX) {
                            minX = x;
                        }
                        if (x > maxX) {
                            maxX = x;
                        }
                        if (y < minY) {
                            minY = y;
                        }
                        maxY = y;
                    }
                }
            }
        }
        if (resized) {
            frames.put(windowId, frame);
            minX = 0;
            minY = 0;
            maxX = width - 1;
            maxY = height - 1;
        }
        if (maxX >= 0) {
            // Device pixels to logical ones, rounded outwards.
            int lx = (int) Math.floor(minX / scale);
            int ly = (int) Math.floor(minY / scale);
            int lw = (int) Math.ceil((maxX + 1) / scale) - lx;
            int lh = (int) Math.ceil((maxY + 1) / scale) - ly;
            restoreDirtyRect(windowId, new Rectangle(lx, ly, lw, lh));
            announceDamage(windowId);
        }
        if (first) {
            // The bridge opens a window's overlay only once it has a frame.
            fireSurfaceChanged(windowId);
        }
    }

    private static int unpremultiply(int argb) {
        int a = argb >>> 24;
        if (a == 0xff) {
            return argb;
        }
        if (a == 0) {
            return 0;
        }
        int r = Math.min(255, ((argb >> 16) & 0xff) * 255 / a);
        int g = Math.min(255, ((argb >> 8) & 0xff) * 255 / a);
        int b = Math.min(255, (argb & 0xff) * 255 / a);
        return (a << 24) | (r << 16) | (g << 8) | b;
    }

    /** The whole latest frame as PNG, or {@code null} when the window has none. */
    public byte[] getImageBufferOf(String windowId) {
        Frame frame = frames.get(windowId);
        if (frame == null) {
            return null;
        }
        return encode(frame, 0, 0, frame.width, frame.height);
    }

    /**
     * Takes the window's dirty rectangle and returns its pixels; {@code null} when nothing is
     * dirty, the window is not visible or has no frame.
     */
    public DirtyRegion getDirtyRegionOf(String windowId) {
        WindowInfo info = windows.get(windowId);
        Frame frame = frames.get(windowId);
        if (info == null || frame == null || !info.isVisible()) {
            return null;
        }
        Rectangle dirty = takeDirtyRect(windowId);
        if (dirty == null) {
            return null;
        }
        double scale = frame.scale;
        Rectangle logical = dirty.intersection(new Rectangle(0, 0,
                (int) Math.ceil(frame.width / scale), (int) Math.ceil(frame.height / scale)));
        if (logical.isEmpty()) {
            return null;
        }
        int px = (int) Math.round(logical.x * scale);
        int py = (int) Math.round(logical.y * scale);
        int pw = Math.min(frame.width, (int) Math.round((logical.x + logical.width) * scale)) - px;
        int ph = Math.min(frame.height, (int) Math.round((logical.y + logical.height) * scale)) - py;
        if (pw <= 0 || ph <= 0) {
            return null;
        }
        byte[] png = encode(frame, px, py, pw, ph);
        if (png == null) {
            // Nothing was sent: keep the damage for the next try.
            restoreDirtyRect(windowId, dirty);
            return null;
        }
        return new DirtyRegion(logical, png);
    }

    private static byte[] encode(Frame frame, int x, int y, int w, int h) {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        synchronized (frame) {
            image.setRGB(0, 0, w, h, frame.argb, y * frame.width + x, frame.width);
        }
        try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            ImageIO.write(image, "png", out);
            return out.toByteArray();
        } catch (IOException | RuntimeException e) {
            LOG.debug("Could not encode {}x{} at {},{}", w, h, x, y, e);
            return null;
        }
    }

    // --- Damage ---

    /** Removes and returns the window's dirty rectangle, or {@code null} when nothing is dirty. */
    public Rectangle takeDirtyRect(String windowId) {
        synchronized (dirtyRects) {
            return dirtyRects.remove(windowId);
        }
    }

    /**
     * Merges {@code rect} back into the window's dirty rectangle, e.g. after a take whose pixels
     * never reached the browser. {@code null} is ignored.
     */
    public void restoreDirtyRect(String windowId, Rectangle rect) {
        if (rect == null || rect.isEmpty()) {
            return;
        }
        synchronized (dirtyRects) {
            dirtyRects.merge(windowId, new Rectangle(rect), Rectangle::union);
        }
    }

    /** Marks the whole latest frame of the window dirty. */
    public void markFullyDirty(String windowId) {
        Frame frame = frames.get(windowId);
        if (frame == null) {
            return;
        }
        restoreDirtyRect(windowId, new Rectangle(0, 0, (int) Math.ceil(frame.width / frame.scale),
                (int) Math.ceil(frame.height / frame.scale)));
    }

    /** Tells the damage listeners that the window has something to send. */
    public void announceDamage(String windowId) {
        for (DamageListener listener : damageListeners) {
            listener.onDamage(windowId);
        }
    }

    public void addDamageListener(DamageListener listener) {
        damageListeners.add(listener);
    }

    public void removeDamageListener(DamageListener listener) {
        damageListeners.remove(listener);
    }

    // --- Surface lifecycle ---

    public void addSurfaceLifecycleListener(SurfaceLifecycleListener listener) {
        lifecycleListeners.add(listener);
    }

    public void removeSurfaceLifecycleListener(SurfaceLifecycleListener listener) {
        lifecycleListeners.remove(listener);
    }

    private void fireSurfaceChanged(String windowId) {
        for (SurfaceLifecycleListener listener : lifecycleListeners) {
            listener.onSurfaceChanged(windowId);
        }
    }

    // --- Cursor ---

    public void addCursorChangeListener(String windowId, CursorChangeListener listener) {
        cursorListeners.computeIfAbsent(windowId, id -> new CopyOnWriteArrayList<>()).add(listener);
    }

    public void removeCursorChangeListener(String windowId, CursorChangeListener listener) {
        List<CursorChangeListener> listeners = cursorListeners.get(windowId);
        if (listeners != null) {
            listeners.remove(listener);
        }
    }

    /** Tells the window's cursor listeners about a new Glass cursor type. */
    public void fireCursorChanged(String windowId, int cursorType) {
        List<CursorChangeListener> listeners = cursorListeners.get(windowId);
        if (listeners != null) {
            for (CursorChangeListener listener : listeners) {
                listener.onCursorChanged(cursorType);
            }
        }
    }
}
