package com.vaadin.swingbridge.internal.graphics;

import java.awt.Component;
import java.awt.Point;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.MouseDragGestureRecognizer;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;

import sun.awt.dnd.SunDragSourceContextPeer;

/**
 * Recognizes a drag gesture from the mouse events the bridge dispatches: a button press followed
 * by a drag past the drag threshold. The recognized gesture leads the DragSource to
 * SwingBridgeToolkit.createDragSourceContextPeer, so the drag is carried on by
 * VaadinDragSourceContextPeer.
 */
public class VaadinDragGestureRecognizer extends MouseDragGestureRecognizer {

    private static final long serialVersionUID = 1L;

    private static final LogHelper LOG = new LogHelper(VaadinDragGestureRecognizer.class);

    public VaadinDragGestureRecognizer(DragSource ds, Component c, int act, DragGestureListener dgl) {
        super(ds, c, act, dgl);
    }

    /**
     * The drop action asked for by the modifiers (plain drag, Ctrl, Shift, Ctrl+Shift) among the
     * source actions, for a drag with the primary or the middle button alone; otherwise none.
     */
    protected int mapDragOperationFromModifiers(MouseEvent e) {
        int mods = e.getModifiersEx();
        int btns = mods & (InputEvent.BUTTON1_DOWN_MASK | InputEvent.BUTTON2_DOWN_MASK
                | InputEvent.BUTTON3_DOWN_MASK);
        if (btns != InputEvent.BUTTON1_DOWN_MASK && btns != InputEvent.BUTTON2_DOWN_MASK) {
            return DnDConstants.ACTION_NONE;
        }
        return SunDragSourceContextPeer.convertModifiersToDropAction(mods, getSourceActions());
    }

    @Override
    public void mousePressed(MouseEvent e) {
        events.clear();
        if (mapDragOperationFromModifiers(e) != DnDConstants.ACTION_NONE) {
            appendEvent(e);
        }
    }

    @Override
    public void mouseReleased(MouseEvent e) {
        events.clear();
    }

    @Override
    public void mouseDragged(MouseEvent e) {
        // Only a drag that started with a press recognized above counts.
        if (events.isEmpty()) {
            return;
        }
        int dop = mapDragOperationFromModifiers(e);
        if (dop == DnDConstants.ACTION_NONE) {
            return;
        }
        MouseEvent trigger = (MouseEvent) events.get(0);
        Point origin = trigger.getPoint();
        Point current = e.getPoint();
        int threshold = DragSource.getDragThreshold();
        if (Math.abs(origin.x - current.x) > threshold || Math.abs(origin.y - current.y) > threshold) {
            LOG.debug(() -> String.format("Drag gesture recognized on %s, action %d", component, dop));
            fireDragGestureRecognized(dop, origin);
        } else {
            appendEvent(e);
        }
    }
}
