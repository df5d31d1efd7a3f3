/*
 * A Glass window that mirrors its own state to a per-session bridge window manager so the browser
 * can draw it. The constructor binds the window to a session, taking the owner's or else the one
 * current on the FX thread, and registers it with that session. A window created outside any
 * session gets its session when first shown, by looking up its JavaFX stage. Each Glass callback
 * for position, size, title, resizable, view or visibility copies the value into Info and then
 * calls windowChanged. Frames come in from the view through frameUploaded, and close removes the
 * window and its stage.
 */
package com.sun.glass.ui.vaadin;

import com.sun.glass.events.WindowEvent;
import com.sun.glass.ui.Cursor;
import com.sun.glass.ui.Screen;
import com.sun.glass.ui.View;
import com.sun.glass.ui.Window;
import com.sun.glass.ui.headless.HeadlessWindow;
import com.sun.glass.ui.headless.HeadlessWindowManager;
import com.sun.javafx.stage.WindowHelper;
import com.sun.javafx.tk.quantum.WindowStage;
import com.vaadin.swingbridge.javafx.internal.graphics.JavaFXBridgeWindowManager;
import com.vaadin.swingbridge.javafx.internal.graphics.JavaFXSessionRegistry;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A Glass window of the Vaadin platform. It belongs to one session (its owner's, else the one the
 * FX thread works for when it is created) and registers itself with that session's
 * {@link JavaFXBridgeWindowManager} under an id {@code fxwindow-N}.
 */
public class VaadinWindow extends HeadlessWindow {

    private static final Logger LOG = LoggerFactory.getLogger(VaadinWindow.class);

    /**
     * Shared by every window in the JVM, so ids never repeat: the first window is fxwindow-1, the
     * next fxwindow-2.
     */
    private static final AtomicLong COUNTER = new AtomicLong();

    private final String windowId = "fxwindow-" + COUNTER.incrementAndGet();
    /**
     * Volatile because _setVisible may set it late on the FX thread, while VaadinView reads it
     * from input threads.
     */
    private volatile String sessionId;
    private final Info info;

    VaadinWindow(HeadlessWindowManager windowManager, Window owner, Screen screen, ByteBuffer screenBuffer,
            int styleMask) {
        super(windowManager, owner, screen, screenBuffer, styleMask);
        // Only a Vaadin owner passes on its session and id; any other owner counts as none.
        VaadinWindow ownerWindow = owner instanceof VaadinWindow w ? w : null;
        info = new Info((styleMask & POPUP) != 0, ownerWindow);
        // The owner's session comes first, so owned windows follow their owner; when neither is
        // known it stays null and registration waits for the first show.
        sessionId = ownerWindow != null ? ownerWindow.getSessionId() : JavaFXSessionRegistry.currentSessionId();
        if (sessionId != null) {
            register();
        }
    }

    private void register() {
        // The scale is applied before addWindow; a value of 1 needs no scale change, and 2 gives
        // two device pixels per logical pixel.
        float scale = JavaFXSessionRegistry.renderScaleFor(sessionId);
        if (scale != 1f) {
            applyRenderScale(scale);
        }
        // Registration uses getInstance, while the other calls use lookup and skip their work when
        // it returns null.
        JavaFXBridgeWindowManager.getInstance(sessionId).addWindow(windowId, info);
    }

    String getWindowId() {
        return windowId;
    }

    /** The session this window belongs to, or {@code null} when it could not be told. */
    String getSessionId() {
        return sessionId;
    }

    /** Renders the window at {@code scale} device pixels per logical pixel (FX thread). */
    public void applyRenderScale(float scale) {
        // The old scale is given as 1 on both axes, and the new one is used for x and y alike.
        notifyScaleChanged(1f, 1f, scale, scale);
    }

    /** Makes this the focused window, as a click on it would. */
    void activate() {
        notifyFocus(WindowEvent.FOCUS_GAINED);
    }

    /**
     * Called by the view after each upload; argb is the view's reused buffer, with rows packed at
     * offset 0 and stride width. Without a manager the frame is dropped.
     */
    void frameUploaded(int width, int height, double scale, int[] argb) {
        JavaFXBridgeWindowManager manager = manager();
        if (manager != null) {
            manager.uploadFrame(windowId, width, height, scale, argb, 0, width);
        }
    }

    private JavaFXBridgeWindowManager manager() {
        // Looked up on each call, so a window that registers late in _setVisible starts reaching
        // its manager from then on.
        return JavaFXBridgeWindowManager.lookup(sessionId);
    }

    private void changed() {
        JavaFXBridgeWindowManager manager = manager();
        if (manager != null) {
            manager.windowChanged(windowId);
        }
    }

    @Override
    protected boolean _setVisible(long ptr, boolean visible) {
        // Glass updates first; the bridge is told afterwards.
        boolean result = super._setVisible(ptr, visible);
        // The stage is looked up only on the first show, and info.stage keeps it from then on.
        if (visible && info.stage == null) {
            javafx.stage.Window stage = findStage();
            info.stage = stage;
            if (sessionId == null && stage != null) {
                // Created outside any session: the JavaFX window may have been registered.
                sessionId = JavaFXSessionRegistry.sessionIdFor(stage);
                if (sessionId != null) {
                    register();
                } else {
                    // sessionId stays null and no manager entry is added for this window.
                    LOG.warn("Window {} belongs to no session and is not shown", windowId);
                }
            }
            JavaFXSessionRegistry.registerJfxWindow(stage, sessionId);
        }
        // Stored after the session is settled, so the changed() call below goes to the right
        // manager.
        info.visible = visible;
        changed();
        return result;
    }

    /** The JavaFX window whose peer is this Glass window. */
    private javafx.stage.Window findStage() {
        // Scans all open JavaFX windows for the one whose Quantum peer wraps this Glass window;
        // null when none does.
        for (javafx.stage.Window window : javafx.stage.Window.getWindows()) {
            if (WindowHelper.getPeer(window) instanceof WindowStage peer && peer.getPlatformWindow() == this) {
                return window;
            }
        }
        return null;
    }

    @Override
    protected void notifyMove(int x, int y) {
        // super runs first so that getX and getY already hold the stored position that Info
        // copies.
        super.notifyMove(x, y);
        info.x = getX();
        info.y = getY();
        changed();
    }

    @Override
    protected void notifyResize(int type, int width, int height) {
        super.notifyResize(type, width, height);
        info.width = getWidth();
        info.height = getHeight();
        changed();
    }

    @Override
    protected boolean _setView(long ptr, View view) {
        // Detaching the old view makes its uploads and input stop reaching this window, because
        // the view returns early when it has no owner.
        VaadinView previous = info.view;
        if (previous != null && previous != view) {
            previous.setOwnerWindow(null);
        }
        // A view that is not a VaadinView leaves no view, so the frame size reads 0 and hasFrame
        // reads false.
        info.view = view instanceof VaadinView v ? v : null;
        if (info.view != null) {
            info.view.setOwnerWindow(this);
        }
        return super._setView(ptr, view);
    }

    @Override
    protected boolean _setTitle(long ptr, String title) {
        info.title = title;
        return super._setTitle(ptr, title);
    }

    @Override
    protected boolean _setResizable(long ptr, boolean resizable) {
        info.resizable = resizable;
        return super._setResizable(ptr, resizable);
    }

    @Override
    protected void _setCursor(long ptr, Cursor cursor) {
        super._setCursor(ptr, cursor);
        JavaFXBridgeWindowManager manager = manager();
        // A null cursor is not forwarded.
        if (manager != null && cursor != null) {
            manager.fireCursorChanged(windowId, cursor.getType());
        }
    }

    @Override
    protected boolean _close(long ptr) {
        // The manager entry goes before Glass closes the window.
        JavaFXBridgeWindowManager manager = manager();
        if (manager != null) {
            manager.removeWindow(windowId);
        }
        // The instanceof check also covers a window that was never shown, whose stage is null.
        if (info.stage instanceof javafx.stage.Window stage) {
            JavaFXSessionRegistry.unregisterJfxWindow(stage);
        }
        return super._close(ptr);
    }

    /**
     * What the bridge reads about this window. Glass answers only on the FX thread, so the values
     * are copied here as they change.
     */
    private static final class Info implements JavaFXBridgeWindowManager.WindowInfo {

        private final boolean popup;
        private final VaadinWindow owner;
        /**
         * Written from Glass callbacks and read by the bridge from other threads, hence volatile;
         * popup and owner are fixed at construction.
         */
        private volatile int x;
        private volatile int y;
        private volatile int width;
        private volatile int height;
        private volatile boolean visible;
        private volatile String title;
        /**
         * True until Glass reports otherwise.
         */
        private volatile boolean resizable = true;
        private volatile VaadinView view;
        /**
         * Holds the JavaFX stage, or null until the first show.
         */
        private volatile Object stage;

        Info(boolean popup, VaadinWindow owner) {
            this.popup = popup;
            this.owner = owner;
        }

        @Override
        public int getWidth() {
            return width;
        }

        @Override
        public int getHeight() {
            return height;
        }

        @Override
        public int getFrameWidth() {
            // The view is read once into a local, so a concurrent _setView cannot null it between
            // the check and the use.
            VaadinView v = view;
            return v == null ? 0 : v.getFrameWidth();
        }

        @Override
        public int getFrameHeight() {
            VaadinView v = view;
            return v == null ? 0 : v.getFrameHeight();
        }

        @Override
        public int getX() {
            return x;
        }

        @Override
        public int getY() {
            return y;
        }

        @Override
        public boolean isVisible() {
            return visible;
        }

        @Override
        public boolean hasFrame() {
            VaadinView v = view;
            return v != null && v.hasFrame();
        }

        @Override
        public boolean isPopup() {
            return popup;
        }

        @Override
        public boolean hasOwner() {
            return owner != null;
        }

        @Override
        public String getOwnerWindowId() {
            // For example "fxwindow-3", the id the owner registered under.
            return owner == null ? null : owner.getWindowId();
        }

        @Override
        public String getTitle() {
            return title;
        }

        @Override
        public boolean isResizable() {
            return resizable;
        }

        @Override
        public Object getViewRef() {
            return view;
        }

        @Override
        public Object getStageRef() {
            return stage;
        }
    }
}
