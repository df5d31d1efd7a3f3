/*
 * Keeps five pieces of keyboard-focus state per AppContext instead of in process-wide fields:
 * focus owner, permanent focus owner, focused window, active window and focus cycle root. Each
 * public getter and setter has a no-argument form that resolves the calling thread's AppContext
 * and delegates to the form that takes an explicit context. Values are held through weak
 * references, so a component that becomes otherwise unreachable can be collected, and its getter
 * then reports null.
 */
package com.vaadin.swingbridge.internal.graphics;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.lang.ref.WeakReference;

import sun.awt.AppContext;

public final class VaadinGlobalFocusState {
    private VaadinGlobalFocusState() {}

    // Keys for the focus state stored in each AppContext.
    private static final Object K_FOCUS_OWNER       = new Object();
    private static final Object K_PERM_FOCUS_OWNER  = new Object();
    private static final Object K_FOCUSED_WINDOW    = new Object();
    private static final Object K_ACTIVE_WINDOW     = new Object();
    private static final Object K_FOCUS_CYCLE_ROOT  = new Object();

    // ---------- Focus owner ----------
    public static Component getFocusOwner() { return getFocusOwner(AppContext.getAppContext()); }
    /**
     * The explicit-context form lets a caller read the state of a component's own context rather
     * than the calling thread's, as the window-close listener in VaadinKeyboardFocusManager does.
     */
    public static Component getFocusOwner(AppContext ctx) { return get(ctx, K_FOCUS_OWNER, Component.class); }

    public static void setFocusOwner(Component component) { setFocusOwner(AppContext.getAppContext(), component); }
    public static void setFocusOwner(AppContext ctx, Component component) { put(ctx, K_FOCUS_OWNER, component); }

    // ---------- Permanent focus owner ----------
    public static Component getPermanentFocusOwner() { return getPermanentFocusOwner(AppContext.getAppContext()); }
    public static Component getPermanentFocusOwner(AppContext ctx) { return get(ctx, K_PERM_FOCUS_OWNER, Component.class); }

    public static void setPermanentFocusOwner(Component component) { setPermanentFocusOwner(AppContext.getAppContext(), component); }
    public static void setPermanentFocusOwner(AppContext ctx, Component component) { put(ctx, K_PERM_FOCUS_OWNER, component); }

    // ---------- Focused window ----------
    public static Window getFocusedWindow() { return getFocusedWindow(AppContext.getAppContext()); }
    public static Window getFocusedWindow(AppContext ctx) { return get(ctx, K_FOCUSED_WINDOW, Window.class); }

    public static void setFocusedWindow(Window window) { setFocusedWindow(AppContext.getAppContext(), window); }
    public static void setFocusedWindow(AppContext ctx, Window window) { put(ctx, K_FOCUSED_WINDOW, window); }

    // ---------- Active window ----------
    public static Window getActiveWindow() { return getActiveWindow(AppContext.getAppContext()); }
    public static Window getActiveWindow(AppContext ctx) { return get(ctx, K_ACTIVE_WINDOW, Window.class); }

    public static void setActiveWindow(Window window) { setActiveWindow(AppContext.getAppContext(), window); }
    public static void setActiveWindow(AppContext ctx, Window window) { put(ctx, K_ACTIVE_WINDOW, window); }

    // ---------- Focus cycle root ----------
    public static Container getCurrentFocusCycleRoot() { return getCurrentFocusCycleRoot(AppContext.getAppContext()); }
    public static Container getCurrentFocusCycleRoot(AppContext ctx) { return get(ctx, K_FOCUS_CYCLE_ROOT, Container.class); }

    public static void setCurrentFocusCycleRoot(Container container) { setCurrentFocusCycleRoot(AppContext.getAppContext(), container); }
    public static void setCurrentFocusCycleRoot(AppContext ctx, Container container) { put(ctx, K_FOCUS_CYCLE_ROOT, container); }

    // ---------- helpers ----------
    private static void put(AppContext ctx, Object key, Object value) {
        // Null removes the entry instead of storing a reference to null, so a later get finds no
        // value and returns null.
        if (value == null) {
            ctx.remove(key);
        } else {
            // Each write wraps the value in a new WeakReference, so the AppContext map holds only
            // the reference and does not by itself keep the component reachable.
            ctx.put(key, new WeakReference<>(value));
        }
    }

    /**
     * Returns null when there is no entry, when the reference has been cleared, or when the
     * referent is not an instance of type. For example, a stored Component read back as
     * Window.class gives null rather than throwing ClassCastException.
     */
    private static <T> T get(AppContext ctx, Object key, Class<T> type) {
        Object v = ctx.get(key);
        if (v instanceof WeakReference<?> wr) {
            Object o = wr.get();
            // isInstance is false for null, so a cleared reference also takes the null branch.
            return type.isInstance(o) ? type.cast(o) : null;
        }
        return null;
    }
}
