/*
 * Replaces AWT's single global focus bookkeeping with state kept per AppContext through
 * VaadinGlobalFocusState, so each context sees its own focus owner, windows and focus cycle root.
 * Each global setter first resolves the AppContext of the component or window it is given. If that
 * context differs from the calling thread's, the call is reposted to the target context's event
 * queue and repeated there; otherwise the value is stored, and a property change is fired only
 * when the value actually changes. A per-context most-recently-used map, filled by a focusOwner
 * listener, lets dispatchEvent restore a window's last focused component when the window regains
 * focus. A toolkit-wide window listener moves focus state away from windows that close.
 */
package com.vaadin.swingbridge.internal.graphics;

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
 * Per-AppContext focus manager. Keeps its focus state and its MRU ownership
 * map inside the current AppContext.
 */
public class VaadinKeyboardFocusManager extends DefaultKeyboardFocusManager {

    /* ---------- MRU map stored in AppContext ---------- */

    private static final Object KEY_MRU = new Object();

    /** Set while a runnable runs inline in invokeLaterOnAppContext on this thread. */
    private static final ThreadLocal<Boolean> RUNNING_INLINE = new ThreadLocal<>();

    /**
     * Creates the map lazily, once per AppContext, so focus history is never shared between
     * contexts. WeakHashMap keys let closed windows drop out, and the weak values keep the
     * remembered component from being held in memory by the map.
     */
    @SuppressWarnings("unchecked")
    private static Map<Window, WeakReference<Component>> mruMap() {
        AppContext ctx = AppContext.getAppContext();
        Map<Window, WeakReference<Component>> m =
                (Map<Window, WeakReference<Component>>) ctx.get(KEY_MRU);
        if (m == null) {
            m = new WeakHashMap<>();
            ctx.put(KEY_MRU, m);
        }
        return m;
    }

    public VaadinKeyboardFocusManager() {
        // Runs after each focusOwner change fired by setGlobalFocusOwner. A null new owner leaves
        // the window's entry in place, so the window can still get its last component back.
        addPropertyChangeListener("focusOwner", ev -> {
            Component newOwner = (Component) ev.getNewValue();
            if (newOwner != null) {
                Window w = SwingUtilities.getWindowAncestor(newOwner);
                // A component that is not yet inside a window has no window ancestor and is not
                // recorded.
                if (w != null) {
                    mruMap().put(w, new WeakReference<>(newOwner));
                }
            }
        });

        // When a Window is closed, move the global focus state away from it.
        Toolkit.getDefaultToolkit().addAWTEventListener((AWTEvent e) -> {
            if (!(e instanceof WindowEvent)) {
                return;
            }
            WindowEvent we = (WindowEvent) e;
            // ID_CLOSED (WINDOW_CLOSED): 202
            if (we.getID() != 202) {
                return;
            }

            Window w = we.getWindow();
            // The listener is registered with the toolkit, so the context is taken from the closed
            // window itself rather than from the thread delivering the event.
            AppContext ctx = ctxOf(w);
            Window toBeFocused = we.getOppositeWindow();
            // With no opposite window, a modal dialog hands focus back to its owner. For any other
            // window, toBeFocused stays null and the matching state is cleared.
            if (toBeFocused == null) {
                if (w instanceof JDialog) {
                    JDialog d = (JDialog) w;
                    if (d.isModal()) {
                        // If this was a modal JDialog, set focus to its parent.
                        toBeFocused = d.getOwner();
                    }
                }
            }

            // The comparison reads the closed window's own context, while the setter writes to
            // toBeFocused's context, or to the calling thread's context when toBeFocused is null.
            if (w == VaadinGlobalFocusState.getFocusedWindow(ctx)) {
                setGlobalFocusedWindow(toBeFocused);
            }

            if (w == VaadinGlobalFocusState.getActiveWindow(ctx)) {
                setGlobalActiveWindow(toBeFocused);
            }

            // Clear owner/permOwner if they belonged to this window
            Component fo = VaadinGlobalFocusState.getFocusOwner(ctx);
            // Only an owner inside the closed window is cleared; focus held in another window of
            // the same context is kept.
            if (fo != null && SwingUtilities.getWindowAncestor(fo) == w) {
                setGlobalFocusOwner(null);
            }
            Component pfo = VaadinGlobalFocusState.getPermanentFocusOwner(ctx);
            if (pfo != null && SwingUtilities.getWindowAncestor(pfo) == w) {
                setGlobalPermanentFocusOwner(null);
            }

        }, AWTEvent.WINDOW_EVENT_MASK);
    }

    /**
     * Every event still reaches the superclass dispatcher at the end. The restore step only adds a
     * focus request in front of WINDOW_GAINED_FOCUS.
     */
    @Override
    public boolean dispatchEvent(AWTEvent e) {
        if (e instanceof WindowEvent) {
            WindowEvent we = (WindowEvent) e;
            // On WINDOW_GAINED_FOCUS (207), restore focus inside the window if it lies elsewhere
            if (we.getID() == 207) {
                Window w = we.getWindow();
                // Restore is skipped when the current owner is inside w. A null owner, or an owner
                // in another window, triggers it.
                if (getFocusOwner() == null || !SwingUtilities.isDescendingFrom(getFocusOwner(), w)) {
                    Component restored = null;

                    // Try MRU for THIS window (stored in the current AppContext)
                    WeakReference<Component> ref = mruMap().get(w);
                    if (ref != null) {
                        Component c = ref.get();
                        // The remembered component must still be showing, focusable and enabled. A
                        // component that was hidden or disabled after it was recorded falls
                        // through to the traversal policy.
                        if (c != null && c.isShowing() && c.isFocusable() && c.isEnabled()) {
                            restored = c;
                        }
                    }

                    // Fallback: initial component of the focus traversal policy
                    if (restored == null) {
                        // A window without its own policy falls back to the default policy of
                        // whichever manager is current.
                        FocusTraversalPolicy ftp = w.getFocusTraversalPolicy();
                        if (ftp == null) {
                            ftp = KeyboardFocusManager.getCurrentKeyboardFocusManager()
                                    .getDefaultFocusTraversalPolicy();
                        }
                        restored = (ftp != null) ? ftp.getInitialComponent(w) : null;
                    }

                    if (restored != null) {
                        // requestFocusInWindow does not change the owner directly; the new owner
                        // is recorded when the resulting focus events are dispatched.
                        restored.requestFocusInWindow();
                    }
                }
            }
        }
        return super.dispatchEvent(e);
    }

    /* ---------- Helpers ---------- */

    private static AppContext ctxOf(Component c) {
        // Any Throwable thrown by the toolkit lookup falls back to the calling thread's context.
        try {
            // AWT appcontext
            return SunToolkit.targetToAppContext(c);
        } catch (Throwable t) {
            return AppContext.getAppContext();
        }
    }

    private static AppContext ctxOf(Window w) {
        return ctxOf((Component) w);
    }

    /**
     * Compares by reference identity, not equals: passing the same instance again fires nothing,
     * while a distinct but equal component would still be stored.
     */
    private static boolean same(Object a, Object b) {
        return a == b;
    }

    /* ---------- Global focus APIs ---------- */

    @Override
    public Component getFocusOwner() {
        // Return the focus owner for the current thread's context.
        return VaadinGlobalFocusState.getFocusOwner();
    }

    @Override
    protected Component getGlobalFocusOwner() {
        // Reads from the calling thread's context, so the superclass's own calls to
        // getGlobalFocusOwner also see per-context state.
        return VaadinGlobalFocusState.getFocusOwner();
    }

    @Override
    protected void setGlobalFocusOwner(Component newOwner) throws SecurityException {
        // A null owner has no context of its own, so it is always written to the calling thread's
        // context.
        if (newOwner != null) {
            AppContext target = ctxOf(newOwner);
            // For a foreign context, this returns without writing or firing. The same call is
            // replayed on that context's event queue, where the comparison passes and the write
            // happens.
            if (target != AppContext.getAppContext()) {
                // Defer to the right AppContext thread and write there.
                invokeLaterOnAppContext(target, () -> setGlobalFocusOwner(newOwner));
                return;
            }
        }
        Component old = VaadinGlobalFocusState.getFocusOwner();
        // Setting the same button twice makes the second call find old == newOwner and return
        // before any event fires.
        if (same(old, newOwner)) {
            return;
        }
        VaadinGlobalFocusState.setFocusOwner(newOwner);
        // The value is stored before firing, so listeners, including the MRU recorder, read the
        // new owner through the getters.
        firePropertyChange("focusOwner", old, newOwner);
    }

    @Override
    public Component getPermanentFocusOwner() {
        // Return the permanent focus owner for the current thread's context.
        return VaadinGlobalFocusState.getPermanentFocusOwner();
    }

    @Override
    protected Component getGlobalPermanentFocusOwner() {
        return VaadinGlobalFocusState.getPermanentFocusOwner();
    }

    @Override
    protected void setGlobalPermanentFocusOwner(Component newOwner) throws SecurityException {
        // Uses the same deferral as setGlobalFocusOwner, but writes the permanent-owner slot
        // instead.
        if (newOwner != null) {
            AppContext target = ctxOf(newOwner);
            if (target != AppContext.getAppContext()) {
                invokeLaterOnAppContext(target, () -> setGlobalPermanentFocusOwner(newOwner));
                return;
            }
        }
        Component old = VaadinGlobalFocusState.getPermanentFocusOwner();
        if (same(old, newOwner)) {
            return;
        }
        VaadinGlobalFocusState.setPermanentFocusOwner(newOwner);
        // Unlike focusOwner, this property has no listener in the constructor, so permanent
        // changes do not update the MRU map.
        firePropertyChange("permanentFocusOwner", old, newOwner);
    }

    @Override
    public Window getFocusedWindow() {
        // Return the focused Window for the current thread's context.
        return VaadinGlobalFocusState.getFocusedWindow();
    }

    @Override
    protected Window getGlobalFocusedWindow() throws SecurityException {
        return VaadinGlobalFocusState.getFocusedWindow();
    }

    @Override
    protected void setGlobalFocusedWindow(Window w) throws SecurityException {
        // A window in another context is set on that context's own queue; a null window clears the
        // calling thread's slot.
        if (w != null) {
            AppContext target = ctxOf(w);
            if (target != AppContext.getAppContext()) {
                invokeLaterOnAppContext(target, () -> setGlobalFocusedWindow(w));
                return;
            }
        }
        Window old = VaadinGlobalFocusState.getFocusedWindow();
        if (same(old, w)) {
            return;
        }
        VaadinGlobalFocusState.setFocusedWindow(w);
        firePropertyChange("focusedWindow", old, w);
    }

    @Override
    public Window getActiveWindow() {
        return VaadinGlobalFocusState.getActiveWindow();
    }

    @Override
    protected Window getGlobalActiveWindow() throws SecurityException {
        return VaadinGlobalFocusState.getActiveWindow();
    }

    @Override
    protected void setGlobalActiveWindow(Window w) throws SecurityException {
        // Uses the same routing as setGlobalFocusedWindow, so closing a window can clear or move
        // the focused and active windows independently.
        if (w != null) {
            AppContext target = ctxOf(w);
            if (target != AppContext.getAppContext()) {
                invokeLaterOnAppContext(target, () -> setGlobalActiveWindow(w));
                return;
            }
        }
        Window old = VaadinGlobalFocusState.getActiveWindow();
        if (same(old, w)) {
            return;
        }
        VaadinGlobalFocusState.setActiveWindow(w);
        firePropertyChange("activeWindow", old, w);
    }

    @Override
    public Container getCurrentFocusCycleRoot() {
        // Return the current focus cycle root for the current thread's
        // context.
        return VaadinGlobalFocusState.getCurrentFocusCycleRoot();
    }

    @Override
    protected Container getGlobalCurrentFocusCycleRoot() {
        return VaadinGlobalFocusState.getCurrentFocusCycleRoot();
    }

    @Override
    public void setGlobalCurrentFocusCycleRoot(Container root) {
        // The focus cycle root follows the same deferral and identity check as the other setters.
        if (root != null) {
            AppContext target = ctxOf(root);
            if (target != AppContext.getAppContext()) {
                invokeLaterOnAppContext(target, () -> setGlobalCurrentFocusCycleRoot(root));
                return;
            }
        }
        Container old = VaadinGlobalFocusState.getCurrentFocusCycleRoot();
        if (same(old, root)) {
            return;
        }
        VaadinGlobalFocusState.setCurrentFocusCycleRoot(root);
        firePropertyChange("currentFocusCycleRoot", old, root);
    }

    /* ---------- Clearing an AppContext ---------- */

    /**
     * Clear focus-related state that belongs to the *current* AppContext.
     */
    @Override
    public void clearGlobalFocusOwner() {
        // We call our setters (which are already per-AppContext).
        setGlobalFocusOwner(null);
        setGlobalPermanentFocusOwner(null);
        // The per-context state is cleared first through our own setters. The superclass then does
        // its own clearing, and any exception it throws is ignored so the per-context clear still
        // stands.
        try {
            super.clearGlobalFocusOwner();
        } catch (Throwable ignore) {
            // ignored
        }
    }

    /* ---------- Cross-context dispatch ---------- */

    /** Posts the runnable to the target AppContext's event queue, or runs it inline if there is none. */
    static void invokeLaterOnAppContext(AppContext ctx, Runnable r) {
        // The queue is taken from the target context's own map. Posting an InvocationEvent runs
        // the runnable on that context's dispatch thread, in order with its other events.
        EventQueue queue = (EventQueue) ctx.get(AppContext.EVENT_QUEUE_KEY);
        if (queue != null) {
            queue.postEvent(new InvocationEvent(Toolkit.getDefaultToolkit(), r));
        } else {
            // Fallback: run inline (best effort), once per thread, since the runnable may
            // re-enter here
            if (RUNNING_INLINE.get() != null) {
                return;
            }
            RUNNING_INLINE.set(Boolean.TRUE);
            try {
                r.run();
            } finally {
                // Removing the value rather than setting false matters, because the check above
                // treats any non-null value as "running".
                RUNNING_INLINE.remove();
            }
        }
    }
}
