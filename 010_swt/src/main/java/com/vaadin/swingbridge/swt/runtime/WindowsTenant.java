package com.vaadin.swingbridge.swt.runtime;

import com.sun.jna.Pointer;
import com.vaadin.swingbridge.swt.internal.SwtFrame;
import com.vaadin.swingbridge.swt.internal.SwtTenant;
import com.vaadin.swingbridge.swt.internal.SwtTenantListener;

import java.lang.reflect.InvocationTargetException;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.swt.SWTException;
import org.eclipse.swt.graphics.Device;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An SWT application hosted on Windows. Its main method runs on a dedicated UI thread with
 * the application class loader as context class loader, attached to a private desktop that
 * the tenant creates and closes again when the application ends.
 */
final class WindowsTenant implements SwtTenant {

    private static final Logger LOG = LoggerFactory.getLogger(WindowsTenant.class);

    /**
     * Sentinel compared by identity in readInput to end the input thread; it is never run.
     */
    private static final Runnable STOP = () -> {
    };

    private static final long CAPTURE_TIMEOUT_MS = 2_000;
    private static final long END_TIMEOUT_MS = 5_000;

    private final String name;

    private final String mainClass;

    private final String[] args;

    private final ClassLoader appClassLoader;
    private final SwtTenantListener listener;
    private final ThreadGroup group;
    private final Thread uiThread;

    private final BlockingQueue<Runnable> input = new LinkedBlockingQueue<>();

    /**
     * Shells that have already been laid out once, so that a new top level shell is centered
     * only the first time it is seen. It is weak so that a closed shell is forgotten.
     */
    private final Set<Shell> placedShells = Collections.newSetFromMap(new WeakHashMap<>());
    private volatile Pointer desktop;

    private volatile Thread inputThread;

    private volatile Display display;

    private volatile Display createdByDefault;

    private volatile WindowsHost windows;

    private volatile int viewportWidth;
    private volatile int viewportHeight;

    private volatile String lastCursor = "default";

    private volatile boolean ending;

    /**
     * Creates the tenant without starting it yet.
     *
     * @param listener
     *            told about what happens to the tenant as it runs
     */
    WindowsTenant(String name, String mainClass, String[] args, ClassLoader appClassLoader,
            int width, int height, SwtTenantListener listener) {
        this.name = name;
        this.mainClass = mainClass;
        // Cloned so later changes to the caller's array do not reach the application's main.
        this.args = args.clone();
        this.appClassLoader = appClassLoader;
        this.listener = listener;

        // A zero or negative size becomes 1, so the viewport is never empty.
        this.viewportWidth = Math.max(1, width);
        this.viewportHeight = Math.max(1, height);

        group = new ThreadGroup(name);
        uiThread = new Thread(group, this::run, name + "-ui");
        uiThread.setDaemon(true);
        uiThread.setContextClassLoader(appClassLoader);
    }

    @Override
    public void start() {
        // Registered before the UI thread starts, so the group maps to this tenant before any of
        // its threads runs.
        Tenants.register(group, this);
        uiThread.start();
    }

    private void run() {
        try {
            // The UI thread moves to a desktop of its own before the application starts.
            desktop = WindowsHost.createDesktop("swt-bridge-" + ProcessHandle.current().pid()
                    + "-" + name);
            WindowsHost.enterDesktop(desktop);

            // Attaching happens on another thread, as this one blocks in the application's main.
            thread(this::attach, "attach");

            Class<?> app = Class.forName(mainClass, true, appClassLoader);
            // The cast passes the array as the single argument of main instead of spreading it as
            // varargs.
            app.getMethod("main", String[].class).invoke(null, (Object) args);
        } catch (InvocationTargetException e) {
            // A failure after the tenant started ending is expected from a disposed display and is
            // only logged at debug level.
            if (ending) {
                LOG.debug("{} ended with", mainClass, e.getCause());
                return;
            }
            LOG.error("{} failed", mainClass, e.getCause());
        } catch (Throwable t) {
            LOG.error("Could not run {}", mainClass, t);
        } finally {
            end();
        }
    }

    private void end() {
        // Set first so that queue, capture and attach stop taking new work while disposal runs.
        ending = true;

        Display d = currentDisplay();
        WindowsHost w = windows;
        try {
            if (w != null) {
                w.dispose();
            }
            if (d != null && !d.isDisposed()) {
                d.dispose();
            }
        } catch (RuntimeException e) {
            LOG.debug("Disposing the display of {} failed", mainClass, e);
        }

        // Queued behind any pending input, so the input thread runs that input before it exits.
        input.add(STOP);

        // The rest waits for the UI thread to end, so it cannot run on the UI thread itself.
        Thread.ofVirtual().name(name + "-cleanup").start(this::cleanUp);
    }

    private void cleanUp() {
        try {
            uiThread.join(END_TIMEOUT_MS);
            Thread in = inputThread;
            if (in != null) {
                in.join(END_TIMEOUT_MS);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        Tenants.unregister(group);

        // The extra 8 slots leave room for threads started after activeCount, since enumerate
        // drops threads that do not fit.
        Thread[] left = new Thread[group.activeCount() + 8];
        int count = group.enumerate(left, true);
        for (int i = 0; i < count; i++) {
            LOG.debug("Interrupting {}, left by {}", left[i].getName(), mainClass);
            left[i].interrupt();
        }

        // Closed only after the joins, so threads that entered the desktop have had time to leave
        // it.
        Pointer dt = desktop;
        if (dt != null) {
            WindowsHost.closeDesktop(dt);
        }

        listener.onExit();
    }

    /**
     * Returns the display of this tenant, creating a new one if there is none or it has been
     * disposed.
     */
    Display defaultDisplay() {
        // Locking on Device.class keeps two callers from both finding no display and each creating
        // one.
        synchronized (Device.class) {
            Display d = currentDisplay();
            if (d == null || d.isDisposed()) {
                d = new Display();
                if (Thread.currentThread() != uiThread) {
                    // Remembered so that it is found when it does not belong to the UI thread.
                    createdByDefault = d;
                }
            }
            return d;
        }
    }

    private Display currentDisplay() {
        Display d = display;

        if (d == null || d.isDisposed()) {
            // Finds the display the application created on its own UI thread.
            d = Display.findDisplay(uiThread);
        }
        if (d == null) {
            d = createdByDefault;
        }
        return d;
    }

    private void attach() {
        try {
            Display d;
            // Polls every 20 ms until the application creates its display, and gives up if the UI
            // thread has already ended.
            while ((d = currentDisplay()) == null) {
                if (!uiThread.isAlive()) {
                    return;
                }
                Thread.sleep(20);
            }

            // Retried until the display accepts a synchronous task without failing.
            while (true) {
                try {
                    d.syncExec(() -> {
                    });
                    break;
                } catch (NullPointerException e) {
                    Thread.sleep(20);
                }
            }

            // Published only once the display accepts tasks; until then execute returns false and
            // queue drops input.
            this.display = d;
            this.windows = new WindowsHost(d);

            // If end already ran, its STOP is still in the queue, so this thread takes it and
            // exits.
            this.inputThread = thread(this::readInput, "input");

            // end may have run while attaching; the display found here is then disposed through
            // destroy.
            if (ending) {
                destroy();
                return;
            }
            d.asyncExec(this::layoutShells);
            listener.onReady();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (SWTException e) {
            LOG.debug("{} ended while starting", mainClass, e);
        } catch (RuntimeException e) {
            LOG.error("Could not attach to {}", mainClass, e);
        }
    }

    private Thread thread(Runnable body, String role) {
        Thread t = new Thread(group, body, name + "-" + role);
        t.setDaemon(true);
        t.start();
        return t;
    }

    private void readInput() {
        // Input is injected from the same desktop the UI thread runs on.
        WindowsHost.enterDesktop(desktop);

        Runnable event;
        while (true) {
            try {
                // An interrupt, as sent by cleanUp to threads left in the group, also ends the
                // loop.
                event = input.take();
            } catch (InterruptedException e) {
                return;
            }
            if (event == STOP) {
                return;
            }
            try {
                // One failing event is logged and the loop goes on with the next.
                event.run();
            } catch (RuntimeException e) {
                LOG.warn("Input to {} failed", mainClass, e);
            }
        }
    }

    private void queue(Runnable event) {
        // Input that arrives before attaching has finished, or after ending, is dropped, not kept
        // for later.
        if (ending || windows == null) {
            return;
        }
        input.add(event);
    }

    @Override
    public void pointer(byte kind, int x, int y, int button) {
        queue(() -> {
            // Runs on the input thread, not on the display thread.
            windows.pointer(kind, x, y, button);

            // The cursor may have changed with the pointer; check it on the display thread.
            execute(this::updateCursor);
        });
    }

    @Override
    public void wheel(int x, int y, int lines) {
        queue(() -> windows.wheel(x, y, lines));
    }

    @Override
    public void key(byte kind, String key, String code) {
        queue(() -> windows.key(kind, key));
    }

    @Override
    public void flush() {
        // Input is sent as it is taken from the queue, so there is nothing to flush.
    }

    private void updateCursor() {
        Display d = display;
        if (d == null || d.isDisposed()) {
            return;
        }

        long hwnd = windows.pointerWindow();
        // A handle of 0, or a widget that is not a Control, leaves control null.
        Control control = hwnd != 0 && d.findWidget(hwnd) instanceof Control c ? c : null;
        String css = CursorMapping.cssCursor(d, control);

        // The listener hears only about changes, starting from "default".
        if (!css.equals(lastCursor)) {
            lastCursor = css;
            listener.onCursor(css);
        }
    }

    @Override
    public void resize(int width, int height) {
        viewportWidth = Math.max(1, width);
        viewportHeight = Math.max(1, height);
        execute(this::layoutShells);
    }

    @Override
    public SwtFrame capture() {
        Display d = display;
        WindowsHost w = windows;
        if (d == null || w == null || ending) {
            return null;
        }

        AtomicReference<SwtFrame> result = new AtomicReference<>();
        CountDownLatch done = new CountDownLatch(1);
        boolean queued = execute(() -> {
            try {
                if (!d.isDisposed()) {
                    layoutShells();
                    // Read once so the frame's size matches the size that was captured, even if
                    // resize runs meanwhile.
                    int width = viewportWidth;
                    int height = viewportHeight;
                    result.set(new SwtFrame(width, height, w.capture(width, height)));
                }
            } finally {
                // Counted down in finally so a failing capture does not keep the caller waiting
                // until the timeout.
                done.countDown();
            }
        });
        if (!queued) {
            return null;
        }

        try {
            // After 2,000 ms the caller gets null even though the task may still run later.
            return done.await(CAPTURE_TIMEOUT_MS, TimeUnit.MILLISECONDS) ? result.get() : null;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        }
    }

    /**
     * Fits the primary shell to the viewport, centers a new top level shell the first time it
     * is seen, and keeps every other visible shell within the viewport.
     */
    private void layoutShells() {
        Display d = display;
        if (d == null || d.isDisposed()) {
            return;
        }

        int w = viewportWidth;
        int h = viewportHeight;

        // The primary shell is the last visible top level shell that is resizable or marked
        // as the main window.
        Shell primary = null;
        for (Shell shell : d.getShells()) {
            if (shell.isVisible() && shell.getParent() == null
                    && ((shell.getStyle() & 0x10) != 0
                    || Boolean.TRUE.equals(shell.getData("swingbridge.swt.mainWindow")))) {
                primary = shell;
            }
        }

        if (primary != null) {
            // The returned array holds x, y, width and height in that order.
            int[] b = windows.fillBounds(primary.handle, w, h);
            Rectangle wanted = new Rectangle(b[0], b[1], b[2], b[3]);

            // Set only when different, so an unchanged shell gets no new bounds on each capture.
            if (!primary.getBounds().equals(wanted)) {
                primary.setBounds(wanted);
            }
        }

        for (Shell shell : d.getShells()) {
            if (shell == primary || !shell.isVisible()) {
                continue;
            }

            Rectangle b = shell.getBounds();
            int x = b.x;
            int y = b.y;

            // A top level shell is centered the first time it is laid out.
            if (placedShells.add(shell) && shell.getParent() == null) {
                // For example, a 400 x 300 shell in an 800 x 600 viewport goes to 200, 150.
                x = (w - b.width) / 2;
                y = (h - b.height) / 2;
            }

            // Keep the shell inside the viewport; one larger than it starts at 0, 0.
            x = Math.max(0, Math.min(x, w - b.width));
            y = Math.max(0, Math.min(y, h - b.height));

            if (x != b.x || y != b.y) {
                shell.setLocation(x, y);
            }
        }
    }

    @Override
    public boolean execute(Runnable task) {
        Display d = display;
        if (d == null || d.isDisposed()) {
            return false;
        }

        try {
            d.asyncExec(task);
            return true;
        } catch (SWTException e) {
            // The display was disposed after the check above.
            return false;
        }
    }

    @Override
    public boolean executeLater(int delayMs, Runnable task) {
        Display d = display;
        // timerExec must be called on the display thread, so the timer is set from a task run
        // there.
        return execute(() -> {
            if (!d.isDisposed()) {
                d.timerExec(delayMs, task);
            }
        });
    }

    @Override
    public void close() {
        execute(() -> {
            Display d = this.display;
            for (Shell shell : d.getShells()) {
                // Only top level shells are closed; child shells are left to their parents.
                if (!shell.isDisposed() && shell.getParent() == null) {
                    shell.close();
                }
            }
        });
    }

    @Override
    public void destroy() {
        ending = true;
        Display d = display;
        if (d != null) {
            execute(() -> {
                if (!d.isDisposed()) {
                    d.dispose();
                }
            });
        }

        // Waits on a separate thread so destroy returns at once, and interrupts the UI thread if
        // it is still alive 5,000 ms later.
        Thread.ofVirtual().name(name + "-watch").start(() -> {
            try {
                uiThread.join(END_TIMEOUT_MS);
            } catch (InterruptedException e) {
                return;
            }

            if (uiThread.isAlive()) {
                LOG.warn("{} did not end {} ms after its display was disposed; interrupting its UI"
                        + " thread", mainClass, END_TIMEOUT_MS);
                uiThread.interrupt();
            }
        });
    }
}
