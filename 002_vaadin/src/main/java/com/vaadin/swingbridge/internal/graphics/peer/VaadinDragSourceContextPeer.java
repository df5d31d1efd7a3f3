package com.vaadin.swingbridge.internal.graphics.peer;

import com.vaadin.swingbridge.internal.graphics.LogHelper;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Image;
import java.awt.Point;
import java.awt.Window;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragSourceContext;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetContext;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.InvalidDnDOperationException;
import java.awt.dnd.peer.DragSourceContextPeer;
import java.awt.dnd.peer.DropTargetContextPeer;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.SwingUtilities;

import sun.awt.dnd.SunDragSourceContextPeer;

/**
 * Headless drag source context peer.
 *
 * <p> Tracks drag state and dispatches {@link DragSourceEvent}s to the
 * {@link DragSourceContext}. Also drives the drop-target side: when the
 * drag pointer moves over a {@link DropTarget}, fires
 * {@code dragEnter}/{@code dragOver}/{@code drop} events on it, and
 * can tell whether the pointer is over the component that started the drag.
 */
public class VaadinDragSourceContextPeer implements DragSourceContextPeer {

    private static final LogHelper LOG = new LogHelper(VaadinDragSourceContextPeer.class);

    /**
     * One active drag per thread-group name. A second startDrag from the same group replaces the
     * earlier peer. The map is concurrent because threads of different groups may register and
     * remove at the same time.
     */
    private static final Map<String, VaadinDragSourceContextPeer> ACTIVE = new ConcurrentHashMap<>();

    private final DragGestureEvent dge;
    private DragSourceContext dragSourceContext;
    private Transferable transferable;
    private int sourceActions;

    // Drop-target bookkeeping. Set when the pointer enters a DropTarget
    // and cleared on drop/cancel.
    private DropTarget currentDropTarget;
    private VaadinDropTargetContextPeer currentDropTargetPeer;

    /** Class name of the drop target Swing's TransferHandler installs. */
    private static final String SWING_DROP_TARGET_CLASS =
            "javax.swing.TransferHandler$SwingDropTarget";

    /**
     * The gesture event is kept only so isSelfDrag can compare its component with the drop target
     * under the pointer.
     */
    public VaadinDragSourceContextPeer(DragGestureEvent dge) {
        this.dge = dge;
        LOG.debug(() -> "VaadinDragSourceContextPeer created");
    }

    @Override
    public void startDrag(DragSourceContext dsc, Cursor c, Image dragImage,
                          Point imageOffset) throws InvalidDnDOperationException {
        // Context, transferable and source actions are read once here. Every later drop-target
        // event uses these values.
        this.dragSourceContext = dsc;
        this.transferable = dsc.getTransferable();
        this.sourceActions = dsc.getSourceActions();

        // Register this peer under the current thread-group name so that
        // it can be looked up later via getActive().
        ACTIVE.put(Thread.currentThread().getThreadGroup().getName(), this);

        LOG.debug(() -> "startDrag: sourceActions=" + sourceActions
                + ", peer registered");
    }

    @Override
    public Cursor getCursor() {
        // Returns null until startDrag has run.
        return dragSourceContext != null ? dragSourceContext.getCursor() : null;
    }

    @Override
    public void setCursor(Cursor c) throws InvalidDnDOperationException {
        // no-op
    }

    @Override
    public void transferablesFlavorsChanged() {
        // no-op
    }

    /**
     * Get the currently active drag source context peer.
     */
    public static VaadinDragSourceContextPeer getActive() {
        // Returns null when no drag was started from the calling thread's group, or once
        // handleDrop or end has unregistered it. The caller must run in the same thread group that
        // called startDrag.
        return ACTIVE.get(Thread.currentThread().getThreadGroup().getName());
    }

    /**
     * Check whether the drag pointer is currently over the same component
     * that originated the drag (self-drag).
     */
    public boolean isSelfDrag(Window window, int x, int y) {
        // Matches by identity. A missing drop target or gesture component gives false.
        // findDropTarget may prefer a registered non-Swing target over the Swing one on the chain,
        // and that choice can turn a match into a non-match.
        Component gestureSource = dge.getComponent();
        DropTarget dt = findDropTarget(window, x, y);
        LOG.debug(() -> "isSelfDrag at " + x + "," + y
                + ": gestureSource=" + componentName(gestureSource)
                + ", dropTarget=" + (dt == null ? "null" : componentName(dt.getComponent()))
                + ", under pointer=" + componentName(window.findComponentAt(x, y)));
        return dt != null && gestureSource != null && dt.getComponent() == gestureSource;
    }

    /**
     * Handle a drag motion event. If the pointer is over a DropTarget,
     * fires {@code dragEnter} (on the first hit) and {@code dragOver} (on
     * each motion). Also notifies the DragSourceContext of motion.
     *
     * @param window the window under the pointer
     * @param windowX x relative to the window top-left
     * @param windowY y relative to the window top-left
     */
    public void handleDragMove(Window window, int windowX, int windowY) {
        DropTarget dt = findDropTarget(window, windowX, windowY);

        // DropTarget instances are compared by identity. The old target gets dragExit and the
        // source gets dragExit before the new target gets dragEnter. The new target then also gets
        // a dragOver on this same move, so its first frame is not skipped.
        if (dt != currentDropTarget) {
            if (currentDropTarget != null) {
                exitCurrentDropTarget();
                notifyDragSourceExit(windowX, windowY);
            }
            currentDropTarget = dt;
            if (dt != null) {
                Point loc = convertToDropTargetCoords(window, windowX, windowY, dt);
                enterDropTarget(dt, loc);
                // The source is told the target's default actions, not what a listener passed to
                // acceptDrag.
                int targetActions = dt.getDefaultActions();
                notifyDragSourceEnter(targetActions, windowX, windowY);
                fireDropTargetDragOver(loc);
                notifyDragSourceMotion(targetActions, windowX, windowY);
            }
        } else if (dt != null) {
            Point loc = convertToDropTargetCoords(window, windowX, windowY, dt);
            fireDropTargetDragOver(loc);
            int targetActions = dt.getDefaultActions();
            notifyDragSourceMotion(targetActions, windowX, windowY);
        }

        // Even when not over a drop target fire the source event to keep
        // the drag source in sync.
        notifyDragSourceMouseMoved(dt == null ? 0 : dt.getDefaultActions(),
                windowX, windowY);
    }

    /**
     * Perform the final drop at the current pointer position. Fires
     * {@code dropTarget.drop(...)} if a DropTarget is under the pointer,
     * then {@code dragDropEnd} on the DragSourceContext.
     *
     * @param window the window under the pointer
     * @param windowX x relative to the window top-left
     * @param windowY y relative to the window top-left
     */
    public void handleDrop(Window window, int windowX, int windowY) {
        // If the pointer reaches a target that no move event entered, that target is entered here
        // first. Its listeners still see dragEnter, dragOver and then drop.
        DropTarget dt = findDropTarget(window, windowX, windowY);
        boolean success = false;
        int operations = 0;

        if (dt != null) {
            if (dt != currentDropTarget) {
                if (currentDropTarget != null) {
                    exitCurrentDropTarget();
                }
                Point loc = convertToDropTargetCoords(window, windowX, windowY, dt);
                enterDropTarget(dt, loc);
                currentDropTarget = dt;
            }
            Point loc = convertToDropTargetCoords(window, windowX, windowY, dt);
            // Any Throwable from listeners is caught so the cleanup below always runs. success
            // means the target accepted the drop and completed it successfully.
            try {
                fireDropTargetDragOver(loc);
                fireDropTargetDrop(dt, loc);
                success = currentDropTargetPeer.isDropSucceeded();
            } catch (Throwable t) {
                LOG.debug(() -> "Drop failed: " + t);
                t.printStackTrace(System.err);
            }
            // The reported operation is the one the target accepted, or none after a rejection.
            operations = currentDropTargetPeer.getDropAction();
        } else if (currentDropTarget != null) {
            exitCurrentDropTarget();
        }

        // State is cleared and the peer unregistered before dragDropEnd. A listener reacting to
        // the end of the drag then finds no active peer and no drag flagged in progress.
        currentDropTarget = null;
        currentDropTargetPeer = null;
        ACTIVE.remove(Thread.currentThread().getThreadGroup().getName());

        resetDragDropInProgress();
        notifyDragDropFinished(success, operations, windowX, windowY);
    }

    /**
     * Cleanup — call when dragging is cancelled before a drop.
     * Notifies the drop-target of {@code dragExit} if the pointer was over
     * one, then ends the drag operation without performing a drop.
     */
    public void end() {
        // A cancel reports failure with operations 0 at point 0,0.
        if (currentDropTarget != null) {
            exitCurrentDropTarget();
        }
        currentDropTarget = null;
        currentDropTargetPeer = null;
        ACTIVE.remove(Thread.currentThread().getThreadGroup().getName());
        resetDragDropInProgress();
        notifyDragDropFinished(false, 0, 0, 0);
    }

    /** Whether the pointer is currently over a drop-target. */
    public boolean isOverDropTarget() {
        return currentDropTarget != null;
    }

    // -- DragSourceContext notifications --

    private void notifyDragSourceEnter(int targetActions, int x, int y) {
        if (dragSourceContext != null) {
            // The source sees the overlap of target and source actions. Example: target
            // ACTION_COPY_OR_MOVE (3) and source ACTION_MOVE (2) give 2. Modifiers are always 0.
            int dropAction = targetActions & dragSourceContext.getSourceActions();
            DragSourceDragEvent dsde = new DragSourceDragEvent(
                    dragSourceContext, dropAction, targetActions, 0, x, y);
            dragSourceContext.dragEnter(dsde);
        }
    }

    private void notifyDragSourceMotion(int targetActions, int x, int y) {
        if (dragSourceContext != null) {
            int dropAction = targetActions & dragSourceContext.getSourceActions();
            DragSourceDragEvent dsde = new DragSourceDragEvent(
                    dragSourceContext, dropAction, targetActions, 0, x, y);
            dragSourceContext.dragOver(dsde);
        }
    }

    /**
     * When no target is under the pointer, targetActions is 0, so dropAction is 0 too.
     */
    private void notifyDragSourceMouseMoved(int targetActions, int x, int y) {
        if (dragSourceContext != null) {
            int dropAction = targetActions & dragSourceContext.getSourceActions();
            DragSourceDragEvent dsde = new DragSourceDragEvent(
                    dragSourceContext, dropAction, targetActions, 0, x, y);
            dragSourceContext.dragMouseMoved(dsde);
        }
    }

    private void notifyDragSourceExit(int x, int y) {
        if (dragSourceContext != null) {
            DragSourceEvent dse = new DragSourceEvent(dragSourceContext, x, y);
            dragSourceContext.dragExit(dse);
        }
    }

    private void notifyDragDropFinished(boolean success, int operations,
                                        int x, int y) {
        if (dragSourceContext != null) {
            DragSourceDropEvent dsde = new DragSourceDropEvent(
                    dragSourceContext, operations, success, x, y);
            dragSourceContext.dragDropEnd(dsde);
        }
    }

    /**
     * Gives the class name, not Component.getName(), and null for a null component.
     */
    private static String componentName(Component c) {
        return c == null ? null : c.getClass().getName();
    }

    // -- Drop-target utilities --

    /**
     * Find the drop-target at the given window-relative point.
     * Walks up from the deepest component and returns the first active
     * DropTarget that is not Swing's TransferHandler drop target. If only
     * Swing's drop target was found on that chain, an active non-Swing
     * registered drop target in the same window whose component contains
     * the point is preferred; otherwise the Swing one is returned.
     * Returns {@code null} when the chain has no active drop target.
     */
    private DropTarget findDropTarget(Window window, int x, int y) {
        // The deepest component is checked first. An inactive target is skipped and the walk
        // continues to the parent.
        Component comp = window.findComponentAt(x, y);
        DropTarget swingDropTargetFallback = null;
        while (comp != null) {
            DropTarget dt = comp.getDropTarget();
            if (dt != null && dt.isActive()) {
                String clazz = dt.getClass().getName();
                if (!clazz.equals(SWING_DROP_TARGET_CLASS)) {
                    return dt;
                }
                // Only the Swing target nearest the pointer is kept as the fallback.
                if (swingDropTargetFallback == null) {
                    swingDropTargetFallback = dt;
                }
            }
            comp = comp.getParent();
        }
        if (swingDropTargetFallback != null) {
            // Prefer a live, non-Swing registered drop-target covering the
            // point in the same window over the Swing fallback.
            for (DropTarget registered : VaadinComponentPeer.getRegisteredDropTargets()) {
                // Iteration order of the registered targets decides which one wins when several
                // cover the point.
                if (!registered.isActive()) continue;
                if (registered.getClass().getName().equals(SWING_DROP_TARGET_CLASS)) continue;
                Component dtComp = registered.getComponent();
                if (dtComp == null || !dtComp.isShowing()) continue;
                // A registered component may itself be the window.
                Window dtWindow = dtComp instanceof Window
                        ? (Window) dtComp
                        : SwingUtilities.getWindowAncestor(dtComp);
                if (dtWindow != window) continue;
                // The point is converted into the component's own coordinates because contains()
                // expects them.
                Point dtPoint = SwingUtilities.convertPoint(window, x, y, dtComp);
                if (dtComp.contains(dtPoint)) {
                    return registered;
                }
            }
        }
        // Null when the chain held no active target at all.
        return swingDropTargetFallback;
    }

    /**
     * A target without a component gets the window-relative point unchanged.
     */
    private Point convertToDropTargetCoords(Window window, int x, int y,
                                            DropTarget dt) {
        Component dtComp = dt.getComponent();
        if (dtComp == null) {
            return new Point(x, y);
        }
        return SwingUtilities.convertPoint(window, x, y, dtComp);
    }

    private void enterDropTarget(DropTarget dt, Point location) {
        LOG.debug(() -> "enterDropTarget: " + dt.getComponent());
        // A new peer on every entry, so no state carries over from an earlier target. It shares
        // the transferable taken at startDrag.
        currentDropTargetPeer =
                new VaadinDropTargetContextPeer(transferable);
        DropTargetContext dtc = dt.getDropTargetContext();
        // The peer must be installed before dragEnter, because listeners reach the transferable
        // and acceptDrag through the context.
        setContextPeer(dtc, currentDropTargetPeer);
        // Example: source ACTION_COPY_OR_MOVE and target ACTION_COPY give ACTION_COPY.
        int dropAction = toSingleAction(sourceActions & dt.getDefaultActions());
        DropTargetDragEvent event = new DropTargetDragEvent(dtc, location,
                dropAction, sourceActions);
        dt.dragEnter(event);
    }

    private void fireDropTargetDragOver(Point location) {
        // Does nothing before any target is entered or after exitCurrentDropTarget.
        if (currentDropTarget == null || currentDropTargetPeer == null) {
            return;
        }
        DropTargetContext dtc = currentDropTarget.getDropTargetContext();
        int dropAction = toSingleAction(sourceActions
                & currentDropTarget.getDefaultActions());
        DropTargetDragEvent event = new DropTargetDragEvent(dtc, location,
                dropAction, sourceActions);
        currentDropTarget.dragOver(event);
    }

    private void fireDropTargetDrop(DropTarget dt, Point location) {
        LOG.debug(() -> "fireDropTargetDrop: " + dt.getComponent());
        DropTargetContext dtc = dt.getDropTargetContext();
        int dropAction = toSingleAction(sourceActions & dt.getDefaultActions());
        DropTargetDropEvent event = new DropTargetDropEvent(dtc, location,
                dropAction, sourceActions);
        try {
            dt.drop(event);
        } finally {
            // Clear context peer after drop
            setContextPeer(dtc, null);
        }
    }

    /**
     * Reduces a mask to one action, preferring MOVE over COPY over LINK. Example:
     * ACTION_COPY_OR_MOVE becomes ACTION_MOVE, and 0 becomes ACTION_NONE.
     */
    private static int toSingleAction(int actions) {
        if ((actions & DnDConstants.ACTION_MOVE) != 0) {
            return DnDConstants.ACTION_MOVE;
        }
        if ((actions & DnDConstants.ACTION_COPY) != 0) {
            return DnDConstants.ACTION_COPY;
        }
        if ((actions & DnDConstants.ACTION_LINK) != 0) {
            return DnDConstants.ACTION_LINK;
        }
        return DnDConstants.ACTION_NONE;
    }

    /**
     * Requires currentDropTarget to be non-null, as every caller checks. It leaves
     * currentDropTarget set, so callers reassign or clear it.
     */
    private void exitCurrentDropTarget() {
        LOG.debug(() -> "exitCurrentDropTarget: " + currentDropTarget.getComponent());
        DropTargetContext dtc = currentDropTarget.getDropTargetContext();
        DropTargetEvent event = new DropTargetEvent(dtc);
        currentDropTarget.dragExit(event);
        setContextPeer(dtc, null);
        currentDropTargetPeer = null;
    }

    // -- Helpers --

    private static void resetDragDropInProgress() {
        // An InvalidDnDOperationException here is ignored so cleanup continues either way.
        try {
            SunDragSourceContextPeer.setDragDropInProgress(false);
        } catch (InvalidDnDOperationException e) {
            // ignore
        }
    }

    /**
     * Uses reflection on private DropTargetContext members. Under strong module encapsulation this
     * works only if java.awt.dnd is opened to this code. Any failure surfaces as a
     * RuntimeException in the calling drag handler.
     */
    private static void setContextPeer(DropTargetContext dtc,
                                       DropTargetContextPeer peer) {
        try {
            Method m = DropTargetContext.class.getDeclaredMethod(
                    "setDropTargetContextPeer", DropTargetContextPeer.class);
            m.setAccessible(true);
            m.invoke(dtc, peer);
            // The cached transferable is dropped as well, so a later drag through this context
            // reads from the newly installed peer.
            if (peer == null) {
                // Also reset the cached transferable
                Field f = DropTargetContext.class.getDeclaredField("transferable");
                f.setAccessible(true);
                f.set(dtc, null);
            }
        } catch (Exception e) {
            throw new RuntimeException("Failed to set DropTargetContextPeer", e);
        }
    }
}
