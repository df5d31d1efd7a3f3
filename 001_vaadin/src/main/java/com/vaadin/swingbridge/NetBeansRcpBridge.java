package com.vaadin.swingbridge;

import com.vaadin.flow.component.DetachEvent;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.function.SerializableConsumer;
import com.vaadin.flow.server.Command;
import com.vaadin.swingbridge.netbeansrcp.internal.ClusterLayout;
import com.vaadin.swingbridge.netbeansrcp.internal.ClusterLayoutDetector;
import com.vaadin.swingbridge.netbeansrcp.internal.IsolatedRcpClassLoader;
import com.vaadin.swingbridge.netbeansrcp.internal.NetBeansLauncher;

import java.awt.Component;
import java.awt.Window;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.swing.JFrame;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A {@link SwingBridge} that embeds a NetBeans RCP application, loaded inside
 * an isolated per-tenant {@link IsolatedRcpClassLoader}. Either the full
 * NetBeans main window or a single {@code TopComponent} (see
 * {@link #embedTopComponent(String)}) is shown.
 *
 * @see NetBeansLauncher
 * @see IsolatedRcpClassLoader
 * @see ClusterLayoutDetector
 */
@SuppressWarnings("serial")
public class NetBeansRcpBridge extends SwingBridge {

    private static final long serialVersionUID = 1L;
    private static final Logger LOG = LoggerFactory.getLogger(NetBeansRcpBridge.class);

    private String topComponentId;
    private SerializableConsumer<String> topComponentOpenedHandler;
    /**
     * The listener the bridge registered in the tenant so it can be
     * unregistered in {@link #onDetach}. Stored as a {@code transient Object}
     * because the listener type lives in the tenant classloader.
     */
    private transient Object topComponentOpenListener;
    /**
     * Which tenant classloader the listener was registered against, so
     * {@link #onDetach} can unregister against the same one.
     */
    private transient ClassLoader listenerTenantClassLoader;

    /**
     * Creates a NetBeans RCP bridge using {@link NetBeansLauncher} as the
     * launched application.
     */
    public NetBeansRcpBridge() {
        super(NetBeansLauncher.class.getName());
    }

    /**
     * Embeds the NetBeans {@code TopComponent} with the given preferred id
     * instead of the full NetBeans main window.
     */
    public NetBeansRcpBridge embedTopComponent(String preferredId) {
        this.topComponentId = preferredId;
        return this;
    }

    /**
     * Installs a callback fired when a {@code TopComponent} is opened in the
     * tenant runtime. The handler receives the TopComponent's id and is run
     * via {@code UI.access(...)}.
     *
     * @param handler
     *            called for each opened TopComponent
     * @return this bridge for chaining
     */
    public NetBeansRcpBridge onTopComponentOpened(SerializableConsumer<String> handler) {
        this.topComponentOpenedHandler = handler;
        return this;
    }

    @Override
    protected Function<ThreadGroup, JFrame> frameResolver() {
        // Capture the TC id and the Vaadin session id; the tenant classloader
        // is looked up by the session id when the frame is resolved.
        final String tcId = this.topComponentId;
        // The session id is read once, when the resolver is built; the returned function only uses
        // these captured values when it runs later.
        final String vaadinSessionId = getSwingBridgeSession().vaadinSessionId();
        return threadGroup -> {
            // Waits up to 30 000 ms for this session's tenant classloader; null means none was
            // registered in that time.
            ClassLoader tenantCl = NetBeansLauncher.awaitTenantClassLoader(vaadinSessionId, 30_000L);
            if (tenantCl == null) {
                throw new IllegalStateException(
                        "NB tenant classloader not registered within timeout for Vaadin session " + vaadinSessionId);
            }
            try {
                // A null id shows the full NetBeans main window; any other id hosts just that
                // TopComponent in its own frame.
                JFrame frame = (tcId == null)
                        ? NetBeansLauncher.resolveMainWindowFrame(tenantCl, vaadinSessionId)
                        : NetBeansLauncher.hostTopComponentFrame(tcId, tenantCl, vaadinSessionId);
                // Runs only after the frame resolved, so a failed resolution never leaves a
                // listener behind.
                installTopComponentOpenListener(tenantCl);
                return frame;
            } catch (Exception e) {
                // Checked and unchecked failures alike surface as one RuntimeException naming the
                // full shell or the TopComponent id.
                throw new RuntimeException(
                        "Failed to resolve NetBeans frame"
                                + (tcId == null ? " (full shell)" : " for TopComponent " + tcId),
                        e);
            }
        };
    }

    /**
     * Registers the {@link #topComponentOpenedHandler} in the tenant. The
     * {@code topComponentOpenListener != null} guard keeps at most one
     * listener registered per bridge instance.
     *
     * @param tenantCl
     *            the tenant classloader to register against
     */
    @SuppressWarnings("unchecked")
    private void installTopComponentOpenListener(ClassLoader tenantCl) {
        if (topComponentOpenedHandler == null) {
            return;
        }
        // Resolving the frame again does not add a second listener while one is still registered.
        if (topComponentOpenListener != null) {
            return;
        }
        SerializableConsumer<String> handler = topComponentOpenedHandler;
        // Captured here so the listener can re-enter the UI via UI.access.
        UI ui = getComponentUI();
        try {
            topComponentOpenListener = NetBeansLauncher.addTopComponentOpenListener(
                    tenantCl,
                    tcId -> ui.access((Command & Serializable) () -> handler.accept(tcId)));
            // Remember which tenant classloader we registered against so
            // onDetach unregisters against the same instance.
            this.listenerTenantClassLoader = tenantCl;
        } catch (Exception e) {
            // Logged, not thrown, so the frame is still returned; the listener field stays null
            // and the next install attempt tries again.
            LOG.warn("Failed to install TopComponent open listener", e);
        }
    }

    @Override
    public void onDetach(DetachEvent detachEvent) {
        // Unregister the open-listener symmetrically with install.
        if (topComponentOpenListener != null && listenerTenantClassLoader != null) {
            // Unregistered against the same classloader used at install. Clearing the field lets a
            // later attach register a fresh listener.
            NetBeansLauncher.removeTopComponentOpenListener(listenerTenantClassLoader, topComponentOpenListener);
            topComponentOpenListener = null;
        }
        super.onDetach(detachEvent);
        // Only the frame hosting an embedded TopComponent is disposed; the
        // full-shell main window is left alone.
        if (topComponentId != null && getComponent() instanceof Window hostFrame) {
            disposeWindowInAppContext(hostFrame);
        }
    }

    /**
     * Ignores the NetBeans main window (named {@code NbMainWindow}) when it is
     * reported as a new window.
     *
     * @param newWindow
     *            the window reported as opened
     * @return {@code true} if the window is the NetBeans main window
     */
    @Override
    protected boolean isIgnoredNewWindow(Component newWindow) {
        // Matched by component name; a null window is never ignored.
        return newWindow != null && "NbMainWindow".equals(newWindow.getName());
    }

    @Override
    protected Supplier<URLClassLoader> createClassLoaderSupplier() {
        // Each call of the supplier builds a new, separate classloader.
        return NetBeansRcpBridge::buildClassLoader;
    }

    private static URLClassLoader buildClassLoader() {
        // Supplies the NetBeans jars appended after the bridge jar.
        ClusterLayout layout = ClusterLayoutDetector.discoverAndDetect();

        List<Path> jars = new ArrayList<>();

        // Bridge jar on the URL list so the NetBeansLauncher FQCN resolves.
        Path bridgeJar = ownJarLocation();
        // With no resolvable location the bridge jar is left out, and the classloader is still
        // built from the NetBeans jars alone.
        if (bridgeJar != null) {
            jars.add(bridgeJar);
        } else {
            LOG.warn(
                    "Could not resolve own jar location; NetBeansLauncher and HostFriendlyLifecycleManager may not be loadable inside the per-tenant URLClassLoader.");
        }

        // Hand every discovered NB jar to the isolated classloader.
        jars.addAll(layout.bootClasspathJars());

        // The thread's context classloader is the parent; the loader of this class is used only
        // when the thread has none.
        ClassLoader parent = Thread.currentThread().getContextClassLoader();
        if (parent == null) {
            parent = NetBeansRcpBridge.class.getClassLoader();
        }

        List<URL> urls = new ArrayList<>(jars.size());
        for (Path p : jars) {
            try {
                urls.add(p.toUri().toURL());
            } catch (MalformedURLException e) {
                // One path that cannot become a URL stops the whole build instead of silently
                // dropping that jar.
                throw new IllegalStateException("Bad jar URL: " + p, e);
            }
        }
        LOG.info("Building NB tenant IsolatedRcpClassLoader with {} jars (parent={})", urls.size(),
                parent.getClass().getName());
        return new IsolatedRcpClassLoader(urls, parent);
    }

    /**
     * Returns the filesystem location of the jar (or directory) that contains
     * this class, or {@code null} if it cannot be resolved.
     */
    private static Path ownJarLocation() {
        try {
            // A missing code source or location, or a non-file URI, ends in null below rather than
            // an exception.
            URL location = NetBeansRcpBridge.class.getProtectionDomain().getCodeSource().getLocation();
            if (location == null) {
                return null;
            }
            // Absolute and normalized so the same jar always yields the same path.
            return Paths.get(location.toURI()).toAbsolutePath().normalize();
        } catch (Exception e) {
            LOG.debug("Failed to resolve NetBeansRcpBridge jar location", e);
            return null;
        }
    }
}
