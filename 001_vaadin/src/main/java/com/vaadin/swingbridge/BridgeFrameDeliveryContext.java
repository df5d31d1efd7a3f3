package com.vaadin.swingbridge;

import com.vaadin.flow.shared.Registration;
import com.vaadin.swingbridge.frame.FrameDeliveryContext;
import com.vaadin.swingbridge.frame.FrameScheduler;
import com.vaadin.swingbridge.frame.Reconcile;
import com.vaadin.swingbridge.frame.SurfaceDamageListener;
import com.vaadin.swingbridge.frame.SurfaceLifecycleListener;
import com.vaadin.swingbridge.internal.graphics.SwingBridgeToolkit;
import com.vaadin.swingbridge.internal.graphics.SwingBridgeWindowManager;

import java.awt.Component;
import java.io.Serializable;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The bridge's role in frame delivery: a thin adapter that bundles the
 * bridge's surface inventory, frame production, reconcile-time adoption, and
 * host access behind the {@link FrameDeliveryContext} interface.
 */
final class BridgeFrameDeliveryContext implements FrameDeliveryContext {

    private static final Logger LOG = LoggerFactory.getLogger(BridgeFrameDeliveryContext.class);

    /** Provider (not the value): the window manager is looked up on each use. */
    private final Supplier<SwingBridgeWindowManager> manager;
    private final OverlayRegistry overlays;
    private final FrameProducer frames;
    private final SurfaceAdopter adopter;
    private final BridgeHost host;
    private final FrameScheduler scheduler;

    BridgeFrameDeliveryContext(Supplier<SwingBridgeWindowManager> manager,
                               OverlayRegistry overlays, FrameProducer frames,
                               SurfaceAdopter adopter, BridgeHost host,
                               FrameScheduler scheduler) {
        this.manager = manager;
        this.overlays = overlays;
        this.frames = frames;
        this.adopter = adopter;
        this.host = host;
        this.scheduler = scheduler;
    }

    @Override
    public Collection<String> trackedSurfaceIds() {
        // The current manager is fetched on every call, so no manager instance is held between
        // calls.
        return manager.get().surfaceIds();
    }

    @Override
    public void sendFrame(String surfaceId) {
        frames.send(surfaceId);
    }

    // -- reconcile participant ------------------------------------------------
    // Adaptation-only: each method delegates to the collaborator it forwards
    // to; the adopt/close decisions live in SurfaceAdopter, not here.

    @Override
    public Collection<String> reconcilableSurfaceIds() {
        // Tracked surfaces plus those that already have an overlay, so an
        // overlay whose window is gone can still be reconciled (closed).
        Set<String> ids = new LinkedHashSet<>(manager.get().surfaceIds());
        // Tracked ids come first, then ids known only from overlays. The LinkedHashSet keeps that
        // order and drops ids present in both.
        ids.addAll(overlays.surfaceIds());
        return ids;
    }

    @Override
    public Reconcile reconcileSurface(String surfaceId) {
        return adopter.reconcile(surfaceId);
    }

    @Override
    public Set<String> ownersOf(String surfaceId) {
        return adopter.ownersOf(surfaceId);
    }

    @Override
    public boolean postToGuestThread(Runnable body) {
        // The guest thread is reached through the main window's target event queue; the toolkit's
        // boolean result is passed back to the caller unchanged.
        return SwingBridgeToolkit.postToTargetEventQueue(host.mainWindow(), body);
    }

    @Override
    public FrameScheduler scheduler() {
        return scheduler;
    }

    @Override
    public Registration onDamage(SurfaceDamageListener listener) {
        SwingBridgeWindowManager windowManager = manager.get();
        // Held in a local because removal needs this exact instance; a second listener::onDamage
        // would be a different object and would never match.
        SwingBridgeWindowManager.DamageListener adapter = listener::onDamage;
        windowManager.addDamageListener(adapter);
        // Capture the instance, not the provider: the listener was added to
        // this manager, so unsubscribing must target the same one.
        return (Registration & Serializable) () -> windowManager.removeDamageListener(adapter);
    }

    @Override
    public Registration onSurfaceChanged(SurfaceLifecycleListener listener) {
        SwingBridgeWindowManager windowManager = manager.get();
        // The adapter is the object registered and removed; the caller's listener is only called
        // from inside it.
        SwingBridgeWindowManager.SurfaceLifecycleListener adapter = surfaceId -> {
            // Record the changed surface's window if it is a drag-feedback
            // window of a drag in progress.
            adopter.rememberDragFeedbackWindow(windowManager.getComponent(surfaceId));
            // The guard skips the second component lookup and the visibility queries when debug
            // logging is off. A null window, as for a removed surface, is logged as "gone" and not
            // visible.
            if (LOG.isDebugEnabled()) {
                Component w = windowManager.getComponent(surfaceId);
                LOG.debug("Surface {} changed: {} visible={} showing={}",
                    surfaceId,
                    w == null ? "gone" : w.getClass().getSimpleName(),
                    w != null && w.isVisible(), w != null && w.isShowing());
            }
            listener.onSurfaceChanged(surfaceId);
        };
        windowManager.addSurfaceLifecycleListener(adapter);
        return (Registration & Serializable) () ->
            windowManager.removeSurfaceLifecycleListener(adapter);
    }
}
