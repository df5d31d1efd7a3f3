package com.vaadin.swingbridge.swt.internal;

import com.vaadin.flow.shared.Registration;
import com.vaadin.swingbridge.frame.FrameDeliveryContext;
import com.vaadin.swingbridge.frame.FrameDeliveryStrategy;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.LongSupplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Polls the application for frames: often while there is activity (input, a resize or a delivered
 * frame), seldom once it has been idle for a while. SWT applications report no damage, so this is
 * the bridge's only way to see changes.
 */
public final class SwtFrameDelivery implements FrameDeliveryStrategy {

  private static final Logger LOG = LoggerFactory.getLogger(SwtFrameDelivery.class);

  /** The poll interval while active. */
  static final long ACTIVE_INTERVAL_MS = 50;
  /** The poll interval once idle. */
  static final long IDLE_INTERVAL_MS = 500;
  /** How long after the last activity the polling slows down. */
  static final long IDLE_AFTER_MS = 2_000;

  private final LongSupplier lastActivity;
  /** Keeps at most one body posted. A tick that finds it set is skipped, not queued. */
  private final AtomicBoolean tickInFlight = new AtomicBoolean();
  private volatile boolean running;
  private Registration nextTick;

  /**
   * @param lastActivity the time, in epoch milliseconds, of the latest activity
   */
  public SwtFrameDelivery(LongSupplier lastActivity) {
    this.lastActivity = lastActivity;
  }

  @Override
  public void start(FrameDeliveryContext context) {
    running = true;
    // Delay 0, so the first frame goes out at once.
    armNextTick(context, 0);
  }

  @Override
  public void stop() {
    running = false;
    Registration tick = nextTick;
    nextTick = null;
    if (tick != null) {
      tick.remove();
    }
  }

  private void armNextTick(FrameDeliveryContext context, long delayMs) {
    if (running) {
      nextTick = context.scheduler().after(delayMs, () -> tick(context));
    }
  }

  private void tick(FrameDeliveryContext context) {
    if (!running) {
      return;
    }
    // Armed before the in-flight check, so a slow body skips ticks but never stops the cadence.
    boolean idle = System.currentTimeMillis() - lastActivity.getAsLong() > IDLE_AFTER_MS;
    armNextTick(context, idle ? IDLE_INTERVAL_MS : ACTIVE_INTERVAL_MS);
    if (!tickInFlight.compareAndSet(false, true)) {
      return;
    }
    Runnable body =
        () -> {
          try {
            for (String surface : new ArrayList<>(context.trackedSurfaceIds())) {
              context.sendFrame(surface);
            }
          } catch (RuntimeException | Error e) {
            LOG.error("Frame delivery failed", e);
          } finally {
            tickInFlight.set(false);
          }
        };
    if (!context.postToGuestThread(body)) {
      // The body will never run, so its finally cannot clear the flag.
      tickInFlight.set(false);
    }
  }
}
