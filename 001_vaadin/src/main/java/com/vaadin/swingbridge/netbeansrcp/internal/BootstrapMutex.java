package com.vaadin.swingbridge.netbeansrcp.internal;

import java.awt.Window;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A fair {@link ReentrantLock} that serialises early NetBeans initialisation on cold start.
 * It is released by {@link #releaseAfterEarlyInit()} once either:
 *
 * <ul>
 *   <li><b>The NetBeans main window becomes visible.</b> Polled on the calling thread via
 *       {@link Window#getWindows()}.
 *   <li><b>A hard 8s timeout</b> fires. Fallback for setups where the main window never
 *       appears.
 * </ul>
 */
public final class BootstrapMutex {

  private static final Logger LOG = LoggerFactory.getLogger(BootstrapMutex.class);
  /**
   * Fair mode: queued callers get the lock in arrival order, so concurrent cold starts run one
   * after another in the order they asked.
   */
  private static final ReentrantLock LOCK = new ReentrantLock(true);

  /** How long {@link #releaseAfterEarlyInit} waits; hard fallback in case no window ever appears. */
  private static final long EARLY_INIT_TIMEOUT_MS = 8_000L;
  /** How often to poll {@link Window#getWindows()} for the main window. */
  private static final long POLL_INTERVAL_MS = 100L;

  private BootstrapMutex() {}

  /** Blocks until the lock is free. */
  public static void acquire() {
    LOG.debug("Acquiring bootstrap mutex");
    // Reentrant: a thread that already holds the lock passes straight through, and each lock()
    // needs its own matching unlock().
    LOCK.lock();
    LOG.debug("Bootstrap mutex acquired");
  }

  /**
   * Blocks up to {@link #EARLY_INIT_TIMEOUT_MS} waiting for the NetBeans main window
   * to become visible, then unlocks. In every path (window visible, timeout, interrupt,
   * exception) the lock is released.
   */
  public static void releaseAfterEarlyInit() {
    // nanoTime only measures the logged wait; the loop deadline uses wall-clock milliseconds.
    long startNs = System.nanoTime();
    long deadline = System.currentTimeMillis() + EARLY_INIT_TIMEOUT_MS;
    String reason = "timeout";
    try {
      // At most about 8000 / 100 = 80 polls, after which the reason stays "timeout".
      while (System.currentTimeMillis() < deadline) {
        if (mainWindowVisible()) {
          reason = "window-visible";
          return;
        }
        try {
          Thread.sleep(POLL_INTERVAL_MS);
        } catch (InterruptedException ie) {
          // Restores the interrupt flag so the caller still sees it; the finally block still
          // releases the lock.
          Thread.currentThread().interrupt();
          reason = "interrupted";
          return;
        }
      }
    } finally {
      long elapsedMs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startNs);
      LOG.info("[NB-cold] BootstrapMutex released (reason={}, waited {} ms)", reason, elapsedMs);
      // Must run on the thread that called acquire(), because ReentrantLock.unlock throws
      // IllegalMonitorStateException otherwise.
      LOCK.unlock();
    }
  }

  private static boolean mainWindowVisible() {
    for (Window w : Window.getWindows()) {
      // Only a window named exactly "NbMainWindow" counts, and only once it is shown.
      if ("NbMainWindow".equals(w.getName()) && w.isVisible()) {
        return true;
      }
    }
    return false;
  }
}
