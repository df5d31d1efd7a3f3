/*
 * Keeps the keyboard focus state (focus owner, permanent focus owner, focused and active window,
 * and current focus cycle root) as weak references in per-AppContext slots, where the superclass
 * would hold one shared value. Each setter first finds the AppContext of its argument. If that
 * differs from the caller's, the call is posted to that context and runs again there, so a value
 * is stored in its own context. The constructor keeps a per-context weak map of each window's last
 * focus owner, which dispatchEvent reads to restore focus when a window gains it. The constructor
 * also updates the window and owner slots when a window closes. Change events fire only when a
 * slot's identity changes.
 */
package com.vaadin.modernization.swing.graphics;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Container;
import java.awt.DefaultKeyboardFocusManager;
import java.awt.EventQueue;
import java.awt.FocusTraversalPolicy;
import java.awt.KeyboardFocusManager;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.InvocationEvent;
import java.awt.event.WindowEvent;
import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import sun.awt.AppContext;
import sun.awt.SunToolkit;

/**
 * <p>
 * This keyboard focus manager keeps its focus state per AppContext, so several VaadinUI instances can live in one
 * JVM. Saved properties (like the globalFocusOwner) are routed to their owning AppContexts when they target a
 * different app than the one they originated from.
 * </p>
 */
public class VaadinKeyboardFocusManager extends DefaultKeyboardFocusManager {

    // ---- AppContext binding keys ----
    private static final Object K_FOCUS_OWNER = new Object();
    /**
     * Each key is a distinct Object instance, so it can only match itself in the AppContext's map.
     * The values stored under these keys are the WeakReferences written by putCtxRef.
     */
    private static final Object K_PERM_FOCUS_OWNER = new Object();
    private static final Object K_FOCUSED_WINDOW = new Object();
    private static final Object K_ACTIVE_WINDOW = new Object();
    private static final Object K_CURRENT_FOCUS_CYCLE_ROOT = new Object();

    // per-AppContext MRU map
    private static final Object KEY_MRU = new Object();

    /**
     * The map is created lazily in the calling thread's AppContext. Keys are weak, so entries for
     * collected windows drop out. The values are weak references too, so a remembered component is
     * not kept alive by this map.
     */
    private static Map<Window, WeakReference<Component>> mruMap() {
        AppContext ctx = AppContext.getAppContext();
        @SuppressWarnings("unchecked")
        Map<Window, WeakReference<Component>> m =
                (Map<Window, WeakReference<Component>>) ctx.get(KEY_MRU);
        if (m == null) {
            m = new WeakHashMap<>();
            ctx.put(KEY_MRU, m);
        }
        return m;
    }

    public VaadinKeyboardFocusManager() {
        // Only non-null owners are recorded. When focus is cleared, the window's entry keeps its
        // last real owner for dispatchEvent to restore later.
        addPropertyChangeListener("focusOwner", ev -> {
            Component newOwner = (Component) ev.getNewValue();
            if (newOwner != null) {
                Window w = javax.swing.SwingUtilities.getWindowAncestor(newOwner);
                if (w != null) {
                    mruMap().put(w, new WeakReference<>(newOwner));
                }
            }
        });

        // The toolkit-wide listener sees window events from every context, but it acts only on
        // WINDOW_CLOSED.
        Toolkit.getDefaultToolkit().addAWTEventListener(e -> {
            if (e instanceof WindowEvent we) {
                if (we.getID() != WindowEvent.WINDOW_CLOSED) {
                    return;
                }
                Window w = we.getWindow();
                // The context is taken from the closed window rather than from the calling thread,
                // so the closed window's own app slots are checked.
                AppContext ctx = ctxOf(w);

                Window toBeFocused = we.getOppositeWindow();
                // With no opposite window, a closing modal dialog passes focus to its owner, and
                // the slots then name the owner instead of being cleared.
                if (toBeFocused == null && w instanceof JDialog dialog && dialog.isModal()) {
                    toBeFocused = dialog.getOwner();
                }

                // A slot is replaced only while it still names the closed window. The setters
                // apply their usual routing, so a null toBeFocused is written into the calling
                // thread's context.
                if (w == getCtxWindow(ctx, K_FOCUSED_WINDOW)) {
                    setGlobalFocusedWindow(toBeFocused);
                }
                if (w == getCtxWindow(ctx, K_ACTIVE_WINDOW)) {
                    setGlobalActiveWindow(toBeFocused);
                }

                Component fo = getCtxComponent(ctx, K_FOCUS_OWNER);
                // Owners are cleared only if they sit inside the closed window. An owner in
                // another window of the same app is kept.
                if (fo != null && SwingUtilities.getWindowAncestor(fo) == w) {
                    setGlobalFocusOwner(null);
                }
                Component pfo = getCtxComponent(ctx, K_PERM_FOCUS_OWNER);
                if (pfo != null && SwingUtilities.getWindowAncestor(pfo) == w) {
                    setGlobalPermanentFocusOwner(null);
                }

                return;
            }
        }, AWTEvent.WINDOW_EVENT_MASK);
    }

    @Override
    public boolean dispatchEvent(AWTEvent e) {
        // restore the most recent focus owner (or the initial component) when a window gains focus
        if (e instanceof WindowEvent we
                && we.getID() == WindowEvent.WINDOW_GAINED_FOCUS) {
            Window w = we.getWindow();
            // Focus is restored only when no owner is set or the current owner lies outside the
            // window gaining focus. Otherwise focus is already inside that window.
            if (getFocusOwner() == null
                    || !SwingUtilities.isDescendingFrom(getFocusOwner(), w)) {
                Component toFocus = null;

                WeakReference<Component> ref = mruMap().get(w);
                if (ref != null) {
                    // The remembered component is used only if it has not been collected and is
                    // still showing, focusable and enabled. A hidden or disabled one falls through
                    // to the traversal policy.
                    Component c = ref.get();
                    if (c != null && c.isShowing()
                            && c.isFocusable() && c.isEnabled()) {
                        toFocus = c;
                    }
                }

                if (toFocus == null) {
                    // Fallback order is the window's own policy, then the current manager's
                    // default policy. If both are missing, nothing is requested.
                    FocusTraversalPolicy ftp = w.getFocusTraversalPolicy();
                    if (ftp == null) {
                        ftp = KeyboardFocusManager.getCurrentKeyboardFocusManager()
                                .getDefaultFocusTraversalPolicy();
                    }
                    toFocus = ftp != null ? ftp.getInitialComponent(w) : null;
                }
                if (toFocus != null) {
                    // This only requests focus, which can be refused. It is issued before the
                    // superclass dispatches the same WINDOW_GAINED_FOCUS event.
                    toFocus.requestFocusInWindow();
                }
            }
        }
        // Every event, restored or not, still goes through the superclass dispatch.
        return super.dispatchEvent(e);
    }

    // ---- Helpers for AppContext lookups ----
    private static AppContext ctxOf(Component c) {
        try {
            // Any Throwable from this internal lookup falls back to the calling thread's context.
            // In that case the setters treat the value as local and store it here.
            return sun.awt.SunToolkit.targetToAppContext(c);
        } catch (Throwable t) {
            return AppContext.getAppContext();
        }
    }

    private static AppContext ctxOf(Window w) {
        return ctxOf((Component) w);
    }

    /**
     * A null value removes the key instead of storing an empty reference. The context holds
     * components only weakly.
     */
    private static void putCtxRef(AppContext ctx, Object key, Object value) {
        if (value == null) {
            ctx.remove(key);
        } else {
            ctx.put(key, new WeakReference<>(value));
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> T getCtxRef(AppContext ctx, Object key, Class<T> type) {
        Object v = ctx.get(key);
        // This gives null for a missing key, a collected referent, or a referent that is not of
        // the requested type.
        if (v instanceof WeakReference<?> wr) {
            Object o = wr.get();
            return type.isInstance(o) ? type.cast(o) : null;
        }
        return null;
    }

    private static Component getCtxComponent(AppContext ctx, Object key) {
        return getCtxRef(ctx, key, Component.class);
    }

    private static Window getCtxWindow(AppContext ctx, Object key) {
        return getCtxRef(ctx, key, Window.class);
    }

    private static Container getCtxContainer(AppContext ctx, Object key) {
        return getCtxRef(ctx, key, Container.class);
    }

    private static void setCtxComponent(AppContext ctx, Object key, Component c) {
        putCtxRef(ctx, key, c);
    }

    private static void setCtxWindow(AppContext ctx, Object key, Window w) {
        putCtxRef(ctx, key, w);
    }

    private static void setCtxContainer(AppContext ctx, Object key, Container c) {
        putCtxRef(ctx, key, c);
    }

    private static boolean same(Object a, Object b) {
        // Identity, not equals, decides whether anything changed. Two nulls compare as the same,
        // so clearing an empty slot fires no event.
        return a == b;
    }

    // ---- Property accessors: stored per AppContext ----

    @Override
    public Component getFocusOwner() {
        // The public and protected getters read the same slot of the calling thread's context, so
        // each app sees only its own owner.
        return getCtxComponent(AppContext.getAppContext(), K_FOCUS_OWNER);
    }

    @Override
    protected Component getGlobalFocusOwner() {
        return getCtxComponent(AppContext.getAppContext(), K_FOCUS_OWNER);
    }

    @Override
    protected void setGlobalFocusOwner(Component newOwner) throws SecurityException {
        if (newOwner != null) {
            // Example: a call from context A with a component of context B posts the same call to
            // B. There it re-enters this method, target equals B's own context, and the value is
            // stored. A null owner skips routing and clears the caller's slot.
            AppContext target = ctxOf(newOwner);
            if (target != AppContext.getAppContext()) {
                invokeLaterOnAppContext(target, () -> setGlobalFocusOwner(newOwner));
                return;
            }
        }
        AppContext ctx = AppContext.getAppContext();
        Component old = getCtxComponent(ctx, K_FOCUS_OWNER);
        // Storing and firing are skipped when nothing changed, so no duplicate "focusOwner" event
        // reaches the MRU listener.
        if (same(old, newOwner)) {
            return;
        }
        setCtxComponent(ctx, K_FOCUS_OWNER, newOwner);
        // The "focusOwner" event is the one the constructor's listener turns into an MRU entry.
        firePropertyChange("focusOwner", old, newOwner);
    }

    @Override
    public Component getPermanentFocusOwner() {
        return getCtxComponent(AppContext.getAppContext(), K_PERM_FOCUS_OWNER);
    }

    @Override
    protected Component getGlobalPermanentFocusOwner() {
        return getCtxComponent(AppContext.getAppContext(), K_PERM_FOCUS_OWNER);
    }

    @Override
    protected void setGlobalPermanentFocusOwner(Component newOwner) throws SecurityException {
        if (newOwner != null) {
            AppContext target = ctxOf(newOwner);
            if (target != AppContext.getAppContext()) {
                invokeLaterOnAppContext(target, () -> setGlobalPermanentFocusOwner(newOwner));
                return;
            }
        }
        AppContext ctx = AppContext.getAppContext();
        Component old = getCtxComponent(ctx, K_PERM_FOCUS_OWNER);
        if (same(old, newOwner)) {
            return;
        }
        setCtxComponent(ctx, K_PERM_FOCUS_OWNER, newOwner);
        // No MRU entry follows from this event; only "focusOwner" is recorded.
        firePropertyChange("permanentFocusOwner", old, newOwner);
    }

    @Override
    public Window getFocusedWindow() {
        return getCtxWindow(AppContext.getAppContext(), K_FOCUSED_WINDOW);
    }

    @Override
    protected Window getGlobalFocusedWindow() throws SecurityException {
        return getCtxWindow(AppContext.getAppContext(), K_FOCUSED_WINDOW);
    }

    @Override
    protected void setGlobalFocusedWindow(Window w) throws SecurityException {
        if (w != null) {
            // A window is routed by its own AppContext, the same way a component is.
            AppContext target = ctxOf(w);
            if (target != AppContext.getAppContext()) {
                invokeLaterOnAppContext(target, () -> setGlobalFocusedWindow(w));
                return;
            }
        }
        AppContext ctx = AppContext.getAppContext();
        Window old = getCtxWindow(ctx, K_FOCUSED_WINDOW);
        if (same(old, w)) {
            return;
        }
        setCtxWindow(ctx, K_FOCUSED_WINDOW, w);
        firePropertyChange("focusedWindow", old, w);
    }

    @Override
    public Window getActiveWindow() {
        return getCtxWindow(AppContext.getAppContext(), K_ACTIVE_WINDOW);
    }

    @Override
    protected Window getGlobalActiveWindow() throws SecurityException {
        return getCtxWindow(AppContext.getAppContext(), K_ACTIVE_WINDOW);
    }

    @Override
    protected void setGlobalActiveWindow(Window w) throws SecurityException {
        if (w != null) {
            AppContext target = ctxOf(w);
            if (target != AppContext.getAppContext()) {
                invokeLaterOnAppContext(target, () -> setGlobalActiveWindow(w));
                return;
            }
        }
        AppContext ctx = AppContext.getAppContext();
        Window old = getCtxWindow(ctx, K_ACTIVE_WINDOW);
        if (same(old, w)) {
            return;
        }
        setCtxWindow(ctx, K_ACTIVE_WINDOW, w);
        firePropertyChange("activeWindow", old, w);
    }

    @Override
    public Container getCurrentFocusCycleRoot() {
        return getCtxContainer(AppContext.getAppContext(), K_CURRENT_FOCUS_CYCLE_ROOT);
    }

    @Override
    protected Container getGlobalCurrentFocusCycleRoot() {
        return getCtxContainer(AppContext.getAppContext(), K_CURRENT_FOCUS_CYCLE_ROOT);
    }

    @Override
    public void setGlobalCurrentFocusCycleRoot(Container root) {
        if (root != null) {
            // The root is routed like a component, by the root container's AppContext.
            AppContext target = ctxOf(root);
            if (target != AppContext.getAppContext()) {
                invokeLaterOnAppContext(target, () -> setGlobalCurrentFocusCycleRoot(root));
                return;
            }
        }
        AppContext ctx = AppContext.getAppContext();
        Container old = getCtxContainer(ctx, K_CURRENT_FOCUS_CYCLE_ROOT);
        if (same(old, root)) {
            return;
        }
        setCtxContainer(ctx, K_CURRENT_FOCUS_CYCLE_ROOT, root);
        firePropertyChange("currentFocusCycleRoot", old, root);
    }

    @Override
    public void clearGlobalFocusOwner() {
        // Both slots of the calling thread's context are cleared before the superclass runs. Any
        // Throwable from the superclass is discarded, so the per-context clear stands.
        setGlobalFocusOwner(null);
        setGlobalPermanentFocusOwner(null);
        try {
            super.clearGlobalFocusOwner();
        } catch (Throwable ignore) {
        }
    }

    // ---- invokeLater helper ----
    private static void invokeLaterOnAppContext(AppContext ctx, Runnable r) {
        try {
            // The internal helper is tried first. On any failure the runnable is wrapped in an
            // InvocationEvent and posted to the context's event queue. With no queue, it runs
            // immediately on the calling thread.
            sun.awt.SunToolkit.invokeLaterOnAppContext(ctx, r);
        } catch (Throwable t) {
            EventQueue queue = (EventQueue) ctx.get(AppContext.EVENT_QUEUE_KEY);
            if (queue != null) {
                queue.postEvent(new InvocationEvent(Toolkit.getDefaultToolkit(), r));
            } else {
                r.run();
            }
        }
    }
}
