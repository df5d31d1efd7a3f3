package com.vaadin.swingbridge.javafx.internal.graphics;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import javafx.stage.Window;

/**
 * Which JavaFX session a thread, a class loader or a window belongs to, and the per-session
 * screen size and render scale. All sessions share one FX thread, so the "current" session is a
 * per-thread tenancy that the runner, the robot and the Glass platform set around the work they
 * run for a session.
 */
public final class JavaFXSessionRegistry {

    private static final ThreadLocal<String> CURRENT_SESSION = new ThreadLocal<>();

    private static final Map<ClassLoader, String> SESSION_BY_LOADER = new ConcurrentHashMap<>();
    private static final Map<String, ClassLoader> LOADER_BY_SESSION = new ConcurrentHashMap<>();

    // Weak keys: a window the application drops without hiding it does not stay reachable here.
    private static final Map<Window, String> SESSION_BY_WINDOW = Collections
            .synchronizedMap(new WeakHashMap<>());

    private static final Map<String, Float> RENDER_SCALES = new ConcurrentHashMap<>();
    private static final Map<String, int[]> SCREEN_SIZES = new ConcurrentHashMap<>();

    private JavaFXSessionRegistry() {
    }

    /** The session the current thread works for, or {@code null}. */
    public static String currentSessionId() {
        return CURRENT_SESSION.get();
    }

    /** Sets (or, with {@code null}, clears) the session the current thread works for. */
    public static void setCurrentSessionId(String sessionId) {
        if (sessionId == null) {
            CURRENT_SESSION.remove();
        } else {
            CURRENT_SESSION.set(sessionId);
        }
    }

    public static void registerClassLoader(ClassLoader classLoader, String sessionId) {
        SESSION_BY_LOADER.put(classLoader, sessionId);
        LOADER_BY_SESSION.put(sessionId, classLoader);
    }

    public static void unregisterClassLoader(ClassLoader classLoader) {
        String sessionId = SESSION_BY_LOADER.remove(classLoader);
        if (sessionId != null) {
            // Only the mapping of this loader is dropped; a newer loader of the session stays.
            LOADER_BY_SESSION.remove(sessionId, classLoader);
        }
    }

    /** The application class loader of the session, or {@code null}. */
    public static ClassLoader classLoaderFor(String sessionId) {
        return sessionId == null ? null : LOADER_BY_SESSION.get(sessionId);
    }

    public static void registerJfxWindow(Window window, String sessionId) {
        if (window != null && sessionId != null) {
            SESSION_BY_WINDOW.put(window, sessionId);
        }
    }

    public static void unregisterJfxWindow(Window window) {
        if (window != null) {
            SESSION_BY_WINDOW.remove(window);
        }
    }

    /** The session a JavaFX window was registered for, or {@code null}. */
    public static String sessionIdFor(Window window) {
        return window == null ? null : SESSION_BY_WINDOW.get(window);
    }

    /** The render scale of the session; 1 until the browser reported one. */
    public static float renderScaleFor(String sessionId) {
        Float scale = sessionId == null ? null : RENDER_SCALES.get(sessionId);
        return scale == null ? 1f : scale;
    }

    public static void setRenderScale(String sessionId, float scale) {
        RENDER_SCALES.put(sessionId, scale);
    }

    /**
     * Sets the size of the session's screen in CSS pixels. A zero or negative size forgets it, so
     * the platform's default screen applies again.
     */
    public static void setScreenSize(String sessionId, int width, int height) {
        if (width <= 0 || height <= 0) {
            SCREEN_SIZES.remove(sessionId);
        } else {
            SCREEN_SIZES.put(sessionId, new int[] { width, height });
        }
    }

    /** The session's screen size as {@code {width, height}}, or {@code null} when unknown. */
    public static int[] screenSizeFor(String sessionId) {
        return sessionId == null ? null : SCREEN_SIZES.get(sessionId);
    }
}
