package com.sun.glass.ui.vaadin;

import com.sun.glass.events.MouseEvent;
import com.sun.glass.ui.Application;
import com.sun.glass.ui.Pixels;
import com.sun.glass.ui.headless.HeadlessView;
import com.vaadin.swingbridge.javafx.internal.graphics.JavaFXBridgeEventRouter;
import com.vaadin.swingbridge.javafx.internal.graphics.JavaFXSessionRegistry;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;

/**
 * The Glass view of a {@link VaadinWindow}. Prism's software pipeline uploads the whole window
 * here on every paint; the pixels go to the session's window manager. Browser input comes in
 * through the {@code dispatch*} methods, from any thread, and is delivered on the FX thread for
 * the window's session.
 */
public class VaadinView extends HeadlessView {

    // Set by the window, as Glass answers getWindow() on the FX thread only.
    private volatile VaadinWindow ownerWindow;
    private volatile int frameWidth;
    private volatile int frameHeight;
    private int[] scratch = new int[0];

    /** The window this view belongs to, or {@code null} before it is set or after close. */
    public VaadinWindow getOwnerWindow() {
        return ownerWindow;
    }

    void setOwnerWindow(VaadinWindow window) {
        ownerWindow = window;
    }

    int getFrameWidth() {
        return frameWidth;
    }

    int getFrameHeight() {
        return frameHeight;
    }

    boolean hasFrame() {
        return frameWidth > 0;
    }

    @Override
    protected void _uploadPixels(long ptr, Pixels pixels) {
        VaadinWindow window = getOwnerWindow();
        if (window == null) {
            return;
        }
        int width = pixels.getWidth();
        int height = pixels.getHeight();
        int[] argb = argbOf(pixels, width * height);
        // Device pixels per logical pixel: the frame over the view's logical width.
        double scale = getWidth() > 0 ? (double) width / getWidth() : 1d;
        window.frameUploaded(width, height, scale, argb);
        // Only now that the manager holds the frame may hasFrame() (frameWidth > 0) say so.
        frameHeight = height;
        frameWidth = width;
    }

    /** The pixels as premultiplied ARGB ints, in a buffer reused between uploads. */
    private int[] argbOf(Pixels pixels, int count) {
        if (scratch.length < count) {
            scratch = new int[count];
        }
        if (pixels.getBuffer() instanceof IntBuffer ints) {
            ints.duplicate().rewind().get(scratch, 0, count);
        } else {
            // Bytes in BGRA order: little-endian ints are ARGB.
            ((ByteBuffer) pixels.getBuffer()).duplicate().rewind().order(ByteOrder.LITTLE_ENDIAN).asIntBuffer()
                    .get(scratch, 0, count);
        }
        return scratch;
    }

    // --- Browser input (any thread) ---

    public void dispatchMouseEvent(int type, int button, int x, int y, int modifiers, boolean popupTrigger,
            boolean synthesized) {
        // Glass wants the buttons held after the event: a release no longer holds its button.
        int held = type == MouseEvent.UP ? modifiers & ~JavaFXBridgeEventRouter.buttonDownBit(button) : modifiers;
        onEventThread(() -> {
            VaadinWindow window = getOwnerWindow();
            if (type == MouseEvent.DOWN && window != null && !window.isFocused()) {
                window.activate();
            }
            notifyMouse(type, button, x, y, screenX(x), screenY(y), held, popupTrigger, synthesized);
        });
    }

    public void dispatchMenuEvent(int x, int y, boolean keyboardTrigger) {
        onEventThread(() -> notifyMenu(x, y, screenX(x), screenY(y), keyboardTrigger));
    }

    public void dispatchScrollEvent(int x, int y, double deltaX, double deltaY, int modifiers, int lines,
            int chars, int defaultLines, int defaultChars, double xMultiplier, double yMultiplier) {
        onEventThread(() -> notifyScroll(x, y, screenX(x), screenY(y), deltaX, deltaY, modifiers, lines, chars,
                defaultLines, defaultChars, xMultiplier, yMultiplier));
    }

    public void dispatchKeyEvent(int type, int keyCode, char[] chars, int modifiers) {
        onEventThread(() -> notifyKey(type, keyCode, chars, modifiers));
    }

    private int screenX(int x) {
        VaadinWindow window = getOwnerWindow();
        return (window == null ? 0 : window.getX()) + getX() + x;
    }

    private int screenY(int y) {
        VaadinWindow window = getOwnerWindow();
        return (window == null ? 0 : window.getY()) + getY() + y;
    }

    /** Runs the event on the FX thread for the window's session, unless the view closed. */
    private void onEventThread(Runnable event) {
        VaadinWindow window = getOwnerWindow();
        String sessionId = window == null ? null : window.getSessionId();
        Application.invokeLater(() -> {
            if (!isClosed()) {
                runAsTenant(sessionId, event);
            }
        });
    }

    /** Runs {@code work} with the session's tenancy and class loader on the current thread. */
    static void runAsTenant(String sessionId, Runnable work) {
        Thread thread = Thread.currentThread();
        String previousSession = JavaFXSessionRegistry.currentSessionId();
        ClassLoader previousLoader = thread.getContextClassLoader();
        ClassLoader sessionLoader = JavaFXSessionRegistry.classLoaderFor(sessionId);
        JavaFXSessionRegistry.setCurrentSessionId(sessionId);
        if (sessionLoader != null) {
            thread.setContextClassLoader(sessionLoader);
        }
        try {
            work.run();
        } finally {
            JavaFXSessionRegistry.setCurrentSessionId(previousSession);
            thread.setContextClassLoader(previousLoader);
        }
    }
}
