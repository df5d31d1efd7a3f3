/*
 * Holds the transferable for one drop-target visit and records how the target answered the drop,
 * so the drag source can report the outcome. VaadinDragSourceContextPeer creates one each time the
 * pointer enters a drop target, installs it on the target's DropTargetContext, and after firing
 * drop reads getDropAction and isDropSucceeded. acceptDrop and rejectDrop set the accepted flag,
 * acceptDrop also stores the action, and dropComplete sets the success flag, while the drag-phase
 * acceptDrag and rejectDrag only log.
 */
package com.vaadin.swingbridge.internal.graphics.peer;

import com.vaadin.swingbridge.internal.graphics.LogHelper;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.peer.DropTargetContextPeer;

/**
 * Headless drop target context peer.
 *
 * <p>Provides the transferable and records whether the drop was accepted.
 */
public class VaadinDropTargetContextPeer implements DropTargetContextPeer {

    private static final LogHelper LOG = new LogHelper(VaadinDropTargetContextPeer.class);

    private final Transferable transferable;
    private int targetActions;
    private boolean dropAccepted;
    private int dropAction;
    private boolean dropSucceeded;

    public VaadinDropTargetContextPeer(Transferable transferable) {
        this.transferable = transferable;
    }

    @Override
    public void setTargetActions(int actions) {
        this.targetActions = actions;
    }

    @Override
    public int getTargetActions() {
        return targetActions;
    }

    @Override
    public DropTarget getDropTarget() {
        return null;
    }

    @Override
    public DataFlavor[] getTransferDataFlavors() {
        // Delegates to the transferable given at construction, so a null transferable would throw
        // a NullPointerException here.
        return transferable.getTransferDataFlavors();
    }

    @Override
    public Transferable getTransferable() {
        return transferable;
    }

    @Override
    public boolean isTransferableJVMLocal() {
        return true;
    }

    @Override
    public void acceptDrag(int dragAction) {
        LOG.debug(() -> "acceptDrag: " + dragAction);
    }

    @Override
    public void rejectDrag() {
        LOG.debug(() -> "rejectDrag");
    }

    @Override
    public void acceptDrop(int dropAction) {
        LOG.debug(() -> "acceptDrop: " + dropAction);
        dropAccepted = true;
        this.dropAction = dropAction;
    }

    @Override
    public void rejectDrop() {
        LOG.debug(() -> "rejectDrop");
        dropAccepted = false;
    }

    @Override
    public void dropComplete(boolean success) {
        LOG.debug(() -> "dropComplete: " + success);
        dropSucceeded = success;
    }

    /** The action the target accepted the drop with, or {@code ACTION_NONE} once it rejected it. */
    public int getDropAction() {
        // rejectDrop clears only the flag, so acceptDrop(ACTION_COPY) followed by rejectDrop()
        // gives ACTION_NONE even though ACTION_COPY is still stored.
        return dropAccepted ? dropAction : DnDConstants.ACTION_NONE;
    }

    /** Whether the target accepted the drop and reported it complete with success. */
    public boolean isDropSucceeded() {
        // Both flags are required: dropComplete(true) without an acceptDrop still yields false,
        // and a fresh peer starts with both false.
        return dropAccepted && dropSucceeded;
    }
}
