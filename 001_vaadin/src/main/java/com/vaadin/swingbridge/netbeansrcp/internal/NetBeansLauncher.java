package com.vaadin.swingbridge.netbeansrcp.internal;

import com.vaadin.swingbridge.internal.runtime.PerTenantSystemProperties;

import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Window;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.LookAndFeel;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <em>Internal Swing Bridge class — not a public API.</em>
 *
 * <p>Per-tenant bootstrapper for a NetBeans RCP application. {@code main} stages a per-tenant
 * userdir/cachedir, applies {@code netbeans.*} system properties, and invokes the
 * {@code org.netbeans.Main} launcher reflectively while holding the {@link BootstrapMutex}.
 */
public final class NetBeansLauncher {

    private static final Logger LOG = LoggerFactory.getLogger(NetBeansLauncher.class);

    /**
     * Per-tenant NetBeans classloader, keyed by the Vaadin session id. {@link #main} publishes the
     * context classloader that org.netbeans.Main booted under (or null on failure) in its finally
     * block; {@link #awaitTenantClassLoader} blocks until that happens.
     */
    private static final Map<String, CompletableFuture<ClassLoader>> TENANT_CLASSLOADERS =
            new ConcurrentHashMap<>();

    private NetBeansLauncher() {}

    /**
     * Per-tenant classloader if {@link #main} has already published it, otherwise null. Prefer
     * {@link #awaitTenantClassLoader} when NetBeans classes need to be loaded — a null here may
     * just mean "not yet".
     */
    public static ClassLoader tenantClassLoader(String vaadinSessionId) {
        var published = TENANT_CLASSLOADERS.get(vaadinSessionId);
        // getNow(null) cannot tell "not yet published" apart from "published null after a failed
        // boot".
        return published == null ? null : published.getNow(null);
    }

    /**
     * Blocks (up to {@code timeoutMs}) until {@link #main} has published the tenant's context
     * classloader and returns it. Returns null on timeout, on interruption, or if the launcher
     * published no classloader.
     */
    public static ClassLoader awaitTenantClassLoader(String vaadinSessionId, long timeoutMs) {
        try {
            // computeIfAbsent lets awaiters and the publisher share one future whichever arrives
            // first. Waiting before main() runs simply blocks until it publishes or the timeout
            // ends.
            return TENANT_CLASSLOADERS
                    .computeIfAbsent(vaadinSessionId, k -> new CompletableFuture<>())
                    .get(timeoutMs, TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
            return null;
        } catch (ExecutionException e) {
            return null;
        } catch (InterruptedException e) {
            // Restore the interrupt flag so callers up the stack can still see the interruption
            // after null is returned.
            Thread.currentThread().interrupt();
            return null;
        }
    }

    /** Drops a tenant's classloader entry. */
    static void forgetTenant(String vaadinSessionId) {
        // After this, a later await creates a fresh future that nothing completes unless main()
        // runs again for this session, so that await will time out.
        TENANT_CLASSLOADERS.remove(vaadinSessionId);
    }

    /**
     * Only the first completion counts. A second publish for the same session id leaves the
     * earlier value in place, and forgetTenant is the only way to start over.
     */
    private static void publishTenantClassLoader(String vaadinSessionId, ClassLoader systemClassLoader) {
        // completing with null is fine: awaiters wake and treat null as "no NB classloader".
        TENANT_CLASSLOADERS
                .computeIfAbsent(vaadinSessionId, k -> new CompletableFuture<>())
                .complete(systemClassLoader);
    }

    public static void main(String[] args) throws Exception {
        var tenant = shortTenantId();
        var vaadinSessionId = vaadinSessionId();
        var t0 = System.nanoTime();
        LOG.info(
                "[NB-cold] tenant={} NetBeansLauncher.main on thread {} (group={})",
                tenant,
                Thread.currentThread().getName(),
                Thread.currentThread().getThreadGroup().getName());

        var layout = ClusterLayoutDetector.discoverAndDetect();
        var tDiscover = System.nanoTime();
        LOG.info("[NB-cold] tenant={} cluster discovery: {} ms", tenant, millis(t0, tDiscover));

        // The random 8-character prefix keeps temp roots of tenants created at the same moment
        // apart.
        var tenantRoot = Files.createTempDirectory(
            "swingbridge-nb-" + UUID.randomUUID().toString().substring(0, 8) + "-");
        // Register tenantRoot for cleanup under this Vaadin session.
        TenantUserDirs.registerForCleanup(vaadinSessionId(), tenantRoot);
        // Register the per-session teardown for this thread group and context classloader.
        NbTenantTeardown.registerFor(
            vaadinSessionId(), Thread.currentThread().getThreadGroup(),
            Thread.currentThread().getContextClassLoader());
        // Pre-create the userdir's var/cache directory.
        var userDir = tenantRoot.resolve("userdir");
        var cacheDir = userDir.resolve("var").resolve("cache");
        // Also creates userdir and userdir/var as parents. Existing directories are not an error.
        Files.createDirectories(cacheDir);
        LOG.info(
                "[NB-cold] tenant={} cluster={} userDirRoot={} userDir={}",
                tenant, layout.root(), tenantRoot, userDir);

        // Serialise NB bootstrap across tenants; the finally below releases the mutex.
        var tBeforeMutex = System.nanoTime();
        // Acquired before the try, so the finally releases only a mutex this thread actually
        // holds. If acquire throws, nothing is published for this session.
        BootstrapMutex.acquire();
        var tAfterMutex = System.nanoTime();
        LOG.info("[NB-cold] tenant={} mutex acquire: {} ms", tenant, millis(tBeforeMutex, tAfterMutex));

        // Set only after org.netbeans.Main.main returns normally. It decides whether the finally
        // publishes the context classloader or null.
        var booted = false;
        try {
            // applySystemProperties marks netbeans.user and netbeans.default_userdir_root as
            // per-tenant before the two setProperty calls below write them. Keep this order.
            applySystemProperties(layout);
            // These two are set unconditionally, unlike the setIfAbsent keys, because each tenant
            // has its own userdir.
            System.setProperty("netbeans.user", userDir.toString());
            System.setProperty("netbeans.default_userdir_root", tenantRoot.toString());

            var loader = Thread.currentThread().getContextClassLoader();

            // Pass the resolved L&F to NetBeans via --laf, and re-apply it once NbMainWindow is
            // visible.
            var lafFqcn = LafResolver.resolveLaf(layout);
            // Started before org.netbeans.Main is invoked so it is already polling when
            // NbMainWindow appears. It then waits for the classloader that the finally publishes.
            spawnLafReapplyWatcher(loader, vaadinSessionId, lafFqcn, tenant);

            var tBeforeMain = System.nanoTime();
            invokeNetBeansMain(loader, layout, userDir, cacheDir, lafFqcn, tenant);
            var tAfterMain = System.nanoTime();
            LOG.info("[NB-cold] tenant={} org.netbeans.Main.main returned: {} ms", tenant, millis(tBeforeMain, tAfterMain));
            booted = true;
        } finally {
            // Release the mutex whether the boot finished cleanly or threw.
            var tBeforeRelease = System.nanoTime();
            BootstrapMutex.releaseAfterEarlyInit();
            var tAfterRelease = System.nanoTime();
            LOG.info(
                    "[NB-cold] tenant={} mutex release (incl. window-wait): {} ms",
                    tenant, millis(tBeforeRelease, tAfterRelease));
            LOG.info("[NB-cold] tenant={} TOTAL: {} ms", tenant, millis(t0, tAfterRelease));
            // Expose the tenant's context classloader (the one org.netbeans.Main booted under) to
            // same-process threads. On a main() throw we publish null so awaiters unblock instead of
            // hanging to their timeout.
            publishTenantClassLoader(vaadinSessionId, booted ? Thread.currentThread().getContextClassLoader() : null);
        }
    }

    /**
     * Reflectively returns the platform's main window from {@code WindowManager} as a JFrame.
     */
    public static JFrame resolveMainWindowFrame(ClassLoader tenantCl, String tenant)
            throws Exception {
        var wmClass = Class.forName("org.openide.windows.WindowManager", true, tenantCl);
        var wm = wmClass.getMethod("getDefault").invoke(null);
        var mainWindow = (Frame) wmClass.getMethod("getMainWindow").invoke(wm);
        LOG.info("[NB-tc] tenant={} resolved platform main window (full shell)", tenant);
        // A null main window passes the cast and is returned as null. A Frame that is not a JFrame
        // throws ClassCastException.
        return (JFrame) mainWindow;
    }

    /**
     * Reflectively resolves the {@code TopComponent} registered under {@code preferredId}, opens
     * it, hosts it in a new undecorated {@link JFrame} and hides the platform main window. Returns
     * the new frame, or null if the TopComponent isn't found or hosting fails.
     */
    public static JFrame hostTopComponentFrame(
            String preferredId, ClassLoader tenantCl, String tenant) throws Exception {
        var wmClass = Class.forName("org.openide.windows.WindowManager", true, tenantCl);
        var wm = wmClass.getMethod("getDefault").invoke(null);
        var findTopComponent = wmClass.getMethod("findTopComponent", String.class);
        // Everything from here runs synchronously on the EDT.
        JFrame[] holder = new JFrame[1];
        // invokeAndWait throws an Error when called on the EDT, so this method must be called from
        // another thread. Every failure is caught inside the task, so the caller sees null rather
        // than an exception.
        EventQueue.invokeAndWait(
                () -> {
                    try {
                        Object tc = findTopComponent.invoke(wm, preferredId);
                        if (tc == null) {
                            LOG.warn(
                                    "[NB-tc] tenant={} findTopComponent({}) returned null — TopComponent not registered, or not open (a multiton/non-persistent TC must be opened by the app first)",
                                    tenant,
                                    preferredId);
                            return;
                        }
                        // Open the TC so it becomes visible; a failure is logged and hosting
                        // continues.
                        try {
                            tc.getClass().getMethod("open").invoke(tc);
                        } catch (Throwable openFailure) {
                            LOG.warn(
                                    "[NB-tc] tenant={} open() on {} failed; UI may be unpopulated",
                                    tenant,
                                    preferredId,
                                    openFailure);
                        }

                        // If tc is not a JComponent, the ClassCastException reaches the outer
                        // catch, no frame is created and null is returned.
                        var tcComponent = (JComponent) tc;
                        var host = new JFrame();
                        host.setName("SwingBridgeTopComponentFrame-" + preferredId);
                        host.setUndecorated(true);
                        host.setContentPane(new JPanel(new BorderLayout()));
                        host.getContentPane().add(tcComponent, BorderLayout.CENTER);
                        host.setSize(1024, 768);
                        host.setVisible(true);
                        tcComponent.revalidate();
                        tcComponent.repaint();
                        // Stored before the main window is hidden, so a failure while hiding still
                        // returns the visible host frame.
                        holder[0] = host;
                        // Hide the platform main window; the hosted TC is what the user sees.
                        try {
                            var mainWindow = (Frame) wmClass.getMethod("getMainWindow").invoke(wm);
                            if (mainWindow != null) mainWindow.setVisible(false);
                        } catch (Throwable ignored) {
                        }
                        LOG.info(
                                "[NB-tc] tenant={} hosted TopComponent {} ({}) in chrome-less frame {}",
                                tenant,
                                preferredId,
                                tc.getClass().getName(),
                                host.getName());
                    } catch (Throwable t) {
                        LOG.error(
                                "[NB-tc] tenant={} failed to host TopComponent {}",
                                tenant,
                                preferredId,
                                t);
                    }
                });
        return holder[0];
    }

    /**
     * Registers a listener for newly-opened {@code TopComponent}s and returns the listener so the
     * caller can later unregister it. On each {@code tcOpened} event the listener passes the
     * opened TopComponent's registered id to {@code onOpenedTopComponentId}.
     *
     * <p>The registration itself runs on the EDT.
     */
    public static Object addTopComponentOpenListener(ClassLoader tenantCl, Consumer<String> onOpenedTopComponentId)
            throws Exception {
        var wmClass = Class.forName("org.openide.windows.WindowManager", true, tenantCl);
        var wm = wmClass.getMethod("getDefault").invoke(null);
        var registry = wmClass.getMethod("getRegistry").invoke(wm);
        var tcClass = Class.forName("org.openide.windows.TopComponent", true, tenantCl);
        // Maps an opened TopComponent instance back to its registered id.
        var findTopComponentID = wmClass.getMethod("findTopComponentID", tcClass);
        PropertyChangeListener listener = evt -> {
            if (!"tcOpened".equals(evt.getPropertyName())) {
                return;
            }
            var tc = evt.getNewValue();
            if (tc == null) return;
            try {
                var id = (String) findTopComponentID.invoke(wm, tc);
                if (id != null) {
                    onOpenedTopComponentId.accept(id);
                }
            } catch (Throwable t) {
                LOG.warn("[NB-tc] failed to read opened TopComponent id", t);
            }
        };
        // A registration failure is only logged; the listener is still returned even though it was
        // never added.
        EventQueue.invokeAndWait(() -> {
            try {
                registry.getClass().getMethod("addPropertyChangeListener", PropertyChangeListener.class).invoke(registry, listener);
            } catch (Throwable t) {
                LOG.warn("[NB-tc] failed to add TopComponent.Registry listener", t);
            }
        });
        return listener;
    }

    /** Best-effort removal of a listener registered via {@link #addTopComponentOpenListener}. */
    public static void removeTopComponentOpenListener(ClassLoader tenantCl, Object listener) {
        // Null is a no-op, so passing the result of a failed or skipped registration is allowed.
        if (listener == null) return;
        try {
            var wmClass = Class.forName("org.openide.windows.WindowManager", true, tenantCl);
            var wm = wmClass.getMethod("getDefault").invoke(null);
            var registry = wmClass.getMethod("getRegistry").invoke(wm);
            // Unlike registration, removal runs on the caller's thread, not the EDT.
            registry.getClass()
                    .getMethod("removePropertyChangeListener", PropertyChangeListener.class)
                    .invoke(registry, listener);
        } catch (Throwable t) {
            LOG.warn("[NB-tc] failed to remove TopComponent.Registry listener", t);
        }
    }

    private static String shortTenantId() {
        var id = vaadinSessionId();
        // Truncated to 8 characters for logs only, e.g. "abcdefghij" becomes "abcdefgh".
        return id.length() > 8 ? id.substring(0, 8) : id;
    }

    private static String vaadinSessionId() {
        var tg = Thread.currentThread().getThreadGroup().getName();
        var bar = tg.indexOf('|');
        // Everything before the first '|', e.g. "abc123|nb" gives "abc123". A name with no '|', or
        // one that starts with '|', is returned whole.
        return bar > 0 ? tg.substring(0, bar) : tg;
    }

    private static long millis(long startNanos, long endNanos) {
        // Truncates toward zero, so 1_999_999 ns logs as 1 ms.
        return TimeUnit.NANOSECONDS.toMillis(endNanos - startNanos);
    }

    private static void applySystemProperties(ClusterLayout layout) {
        // Install the per-tenant system-property facade and mark the tenant-specific keys.
        var perTenant = PerTenantSystemProperties.install();
        perTenant.markPerTenant("netbeans.user");
        perTenant.markPerTenant("netbeans.default_userdir_root");

        // These keys are shared by all tenants, so a value already set by the JVM or an earlier
        // tenant wins over the layout's value.
        setIfAbsent("netbeans.home", layout.platformDir().toString());
        setIfAbsent("netbeans.dirs", layout.netbeansDirsValue());
        setIfAbsent("netbeans.security.nocheck", "true");
        setIfAbsent("netbeans.close.no.exit", "true");
        setIfAbsent("netbeans.logger.console", "true");
        // Suppress NetBeans's splash window.
        setIfAbsent("netbeans.splash", "false");
        // Keep the macOS screen menu bar off and FlatLaf on its pure-Java path.
        setIfAbsent("apple.laf.useScreenMenuBar", "false");
        setIfAbsent("flatlaf.useNativeLibrary", "false");
    }

    private static void setIfAbsent(String key, String value) {
        // An empty string counts as already set and is left alone.
        if (System.getProperty(key) == null) {
            System.setProperty(key, value);
            LOG.debug("Set system property {}={}", key, value);
        } else {
            LOG.debug("System property {} already set; leaving as-is", key);
        }
    }

    /**
     * Starts a daemon thread that waits up to 60 s for a visible NbMainWindow, then waits for the
     * tenant's NetBeans classloader (falling back to {@code bootstrapLoader}) and re-applies or
     * leaves the L&F on our EDT.
     */
    private static void spawnLafReapplyWatcher(
            ClassLoader bootstrapLoader, String vaadinSessionId, String lafFqcn, String tenant) {
        // Read the gate up front so the watcher knows whether to install the L&F or only
        // neutralize the Aqua delegates.
        boolean applyLaf = isApplyLookAndFeelEnabled();
        // Runs in the launcher's thread group, so it stays inside the same tenant's group.
        var t = new Thread(Thread.currentThread().getThreadGroup(),
                () -> {
                    // Poll up to 60s for the visible NbMainWindow.
                    long deadline = System.currentTimeMillis() + 60_000;
                    while (System.currentTimeMillis() < deadline) {
                        var main = findVisibleMainWindow();
                        if (main != null) {
                            // Wait (bounded) for main() to publish the tenant's context classloader.
                            var loader = awaitTenantClassLoader(vaadinSessionId, LAF_CLASSLOADER_WAIT_MS);
                            if (loader == null) {
                                // No classloader appeared; fall back to the bootstrap loader.
                                LOG.warn(
                                        "[NB-cold] tenant={} no NetBeans system classloader; loading L&F classes through the bootstrap classloader",
                                        tenant);
                                loader = bootstrapLoader;
                            }
                            applyLafOnOurEdt(applyLaf, loader, lafFqcn, tenant);
                            return;
                        }
                        try {
                            Thread.sleep(150);
                        } catch (InterruptedException ie) {
                            Thread.currentThread().interrupt();
                            return;
                        }
                    }
                    LOG.warn("[NB-cold] tenant={} timed out waiting for NbMainWindow; L&F re-apply skipped", tenant);
                }, "swingbridge-nb-laf-reapply-" + tenant);
        // Daemon, so a watcher still polling never keeps the JVM alive.
        t.setDaemon(true);
        t.start();
    }

    // System property that turns the L&F re-apply off when set to "false".
    static final String APPLY_LOOK_AND_FEEL_PROPERTY = "swingbridge.rcp.applyLookAndFeel";

    private static final long LAF_CLASSLOADER_WAIT_MS = 10_000L;

    static boolean isApplyLookAndFeelEnabled() {
        var value = System.getProperty(APPLY_LOOK_AND_FEEL_PROPERTY);
        // Only "false", ignoring case and surrounding whitespace, turns it off. "FALSE " disables
        // it, while "no" or "0" leave it enabled.
        return value == null || !"false".equalsIgnoreCase(value.trim());
    }

    private static Window findVisibleMainWindow() {
        for (var w : Window.getWindows()) {
            // Both the name and visibility must match; a hidden NbMainWindow keeps the watcher
            // polling.
            if ("NbMainWindow".equals(w.getName()) && w.isVisible()) {
                return w;
            }
        }
        return null;
    }

    /**
     * Posts the L&F re-apply (or, when the gate is off, the hands-off path) to our EDT and always
     * registers the {@link AquaNeutralizingListener} afterwards.
     */
    static void applyLafOnOurEdt(
            boolean applyLaf, ClassLoader loader, String lafFqcn, String tenant) {
        // invokeLater, so the watcher thread ends without waiting for the L&F work.
        SwingUtilities.invokeLater(
                () -> {
                    try {
                        if (applyLaf) {
                            applyLaf(loader, lafFqcn, tenant);
                        } else {
                            leaveLafToApplication(loader, tenant);
                        }
                    } catch (Throwable e) {
                        LOG.warn("[NB-cold] tenant={} L&F re-apply failed", tenant, e);
                    } finally {
                        // In finally, so Aqua delegates are still neutralized on later L&F changes
                        // even if this re-apply threw.
                        AquaNeutralizingListener.register(loader, tenant);
                    }
                });
    }

    /**
     * UIManager listener that neutralizes Aqua UI delegates whenever the L&F changes. Registered
     * regardless of the {@code swingbridge.rcp.applyLookAndFeel} setting.
     */
    static final class AquaNeutralizingListener implements PropertyChangeListener {
        private final ClassLoader loader;
        private final String tenant;

        private AquaNeutralizingListener(ClassLoader loader, String tenant) {
            this.loader = loader;
            this.tenant = tenant;
        }

        /** Registers the listener unless one is already registered with UIManager. */
        static void register(ClassLoader loader, String tenant) {
            // Any existing instance blocks registration, so the first registrant's loader and
            // tenant are kept for every later L&F change.
            for (var l : UIManager.getPropertyChangeListeners()) {
                if (l instanceof AquaNeutralizingListener) return;
            }
            UIManager.addPropertyChangeListener(new AquaNeutralizingListener(loader, tenant));
        }

        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            // Short-circuits, so neutralizing runs only on "lookAndFeel" events.
            if ("lookAndFeel".equals(evt.getPropertyName())
                    && neutralizeAquaUIDelegates(loader)) {
                LOG.info(
                        "[NB-laf] tenant={} neutralized Aqua delegates of the new L&F {}",
                        tenant, evt.getNewValue());
            }
        }
    }

    /**
     * Installs {@code lafFqcn} (loaded through {@code loader}) on our EDT and refreshes all
     * windows; if it is already the current L&F, only refreshes.
     */
    private static void applyLaf(ClassLoader loader, String lafFqcn, String tenant) throws Exception {
        // Neutralize Aqua delegates before installing the L&F.
        neutralizeAquaUIDelegates(loader);

        // Compared by class name, so the same L&F class from another loader also counts as already
        // installed.
        if (UIManager.getLookAndFeel().getClass().getName().equals(lafFqcn)) {
            // Already installed: just refresh the windows.
            LOG.info("[NB-cold] tenant={} L&F already {} on our AppContext (Aqua delegates neutralized); skip re-apply", tenant, lafFqcn);
            refreshAllWindows(tenant);
            return;
        }
        var cls = Class.forName(lafFqcn, true, loader);
        // The L&F class needs an accessible no-argument constructor.
        var lafInstance = (LookAndFeel) cls.getDeclaredConstructor().newInstance();
        UIManager.setLookAndFeel(lafInstance);
        // And again after the install, in case it brought Aqua delegates back.
        neutralizeAquaUIDelegates(loader);
        refreshAllWindows(tenant);
        LOG.info("[NB-cold] tenant={} re-applied L&F {} on our AppContext's EDT", tenant, lafFqcn);
    }

    private static void leaveLafToApplication(ClassLoader loader, String tenant) {
        // Leave the L&F alone; only refresh windows if Aqua delegates were swapped.
        if (neutralizeAquaUIDelegates(loader)) {
            refreshAllWindows(tenant);
        }
        LOG.info(
                "[NB-cold] tenant={} {}=false: leaving the L&F ({}) to the application",
                tenant,
                APPLY_LOOK_AND_FEEL_PROPERTY,
                UIManager.getLookAndFeel().getClass().getName());
    }

    /** Refreshes every top-level window with the current L&F's UI delegates. */
    private static void refreshAllWindows(String tenant) {
        for (var w : Window.getWindows()) {
            refreshWindowUI(w, tenant);
        }
    }

    /**
     * Refreshes a window with the current L&F's UI delegates. The menu bar is detached from the
     * root pane during the tree refresh, updated on its own, and re-attached afterwards. Failures
     * are logged and leave the old delegates in place.
     */
    private static void refreshWindowUI(Window w, String tenant) {
        JMenuBar detached = null;
        RootPaneContainer rpc = null;
        if (w instanceof RootPaneContainer rp) {
            rpc = rp;
            detached = rp.getRootPane().getJMenuBar();
            if (detached != null) rp.getRootPane().setJMenuBar(null);
        }
        // Refresh the window subtree (without the menu bar).
        try {
            SwingUtilities.updateComponentTreeUI(w);
        } catch (Throwable wEx) {
            LOG.debug(
                    "[NB-cold] tenant={} updateComponentTreeUI({}) failed; window keeps its old UI delegates",
                    tenant,
                    w.getName(),
                    wEx);
        }
        // Refresh the detached menu bar directly, then re-attach it.
        if (detached != null) {
            try {
                detached.updateUI();
            } catch (Throwable mbEx) {
                LOG.debug(
                        "[NB-cold] tenant={} menu bar updateUI failed; menu bar keeps its old UI delegate",
                        tenant,
                        mbEx);
            }
            // rpc is non-null whenever detached is. Both updates catch their failures, so the menu
            // bar is always re-attached.
            rpc.getRootPane().setJMenuBar(detached);
        }
    }

    /**
     * Replaces Aqua UI delegate entries in {@link UIManager} with their FlatLaf equivalents when
     * the FlatLaf class is loadable through {@code loader}. Returns true if any entry was replaced.
     */
    private static boolean neutralizeAquaUIDelegates(ClassLoader loader) {
        // Each row is {UIManager key, replacement delegate class name}.
        String[][] swaps = {
            {"MenuBarUI", "com.formdev.flatlaf.ui.FlatMenuBarUI"},
        };
        boolean replaced = false;
        for (var entry : swaps) {
            var cur = UIManager.get(entry[0]);
            var curStr = cur == null ? null : cur.toString();
            // Matched on the string form of the UIManager value, so a non-null non-string entry is
            // compared by its toString().
            if (curStr != null && curStr.startsWith("com.apple.laf.Aqua")) {
                // Skip the swap if the FlatLaf class isn't reachable.
                try {
                    // initialize=false only checks that the class is reachable through loader,
                    // without running its static initializers.
                    Class.forName(entry[1], false, loader);
                    UIManager.put(entry[0], entry[1]);
                    replaced = true;
                    LOG.info("[NB-laf] replaced {}={} with {} (Aqua delegate is incompatible with --patch-module)", entry[0], curStr, entry[1]);
                } catch (ClassNotFoundException e) {
                    LOG.debug("[NB-laf] {} not on classpath; leaving {}={}", entry[1], entry[0], curStr);
                }
            }
        }
        return replaced;
    }

    private static void invokeNetBeansMain(
            ClassLoader loader, ClusterLayout layout, Path userDir, Path cacheDir, String lafFqcn, String tenant)
            throws Exception {
        var t0 = System.nanoTime();
        // initialize=true, so the static initializers of org.netbeans.Main run under loader before
        // main is looked up.
        var mainClass = Class.forName("org.netbeans.Main", true, loader);
        var main = mainClass.getMethod("main", String[].class);
        LOG.info("[NB-cold] tenant={} Class.forName(org.netbeans.Main): {} ms", tenant, millis(t0, System.nanoTime()));

        // Pass the resolved L&F, the cluster's branding token and the per-tenant user/cache dirs.
        String[] argv = {
            "--laf", lafFqcn,
            "--branding", layout.brandingToken(),
            "--userdir", userDir.toString(),
            "--cachedir", cacheDir.toString()
        };

        LOG.info("Invoking org.netbeans.Main.main({})", Arrays.toString(argv));
        // The cast to Object passes argv as the single String[] argument; without it the array
        // would be spread as the varargs list and main would be called with four separate
        // arguments.
        main.invoke(null, (Object) argv);
        LOG.info("org.netbeans.Main.main returned");
    }
}
