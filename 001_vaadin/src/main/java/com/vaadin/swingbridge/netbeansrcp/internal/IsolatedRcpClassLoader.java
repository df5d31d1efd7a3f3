package com.vaadin.swingbridge.netbeansrcp.internal;

import java.net.URL;
import java.net.URLClassLoader;
import java.util.List;

/**
 * <em>Internal Swing Bridge class — not a public API.</em>
 *
 * <p>Per-tenant class loader for a NetBeans RCP application, built by {@code NetBeansRcpBridge}
 * over the bridge jar and the cluster's {@code platform/lib} jars.
 *
 * <p>{@code org.netbeans.*}, {@code org.openide.*} and {@link HostFriendlyLifecycleManager} are
 * loaded from this loader's own jars first, so each tenant gets its own platform (and its own
 * static state in it), and the lifecycle manager extends that tenant's
 * {@code org.openide.LifecycleManager}. Every other class is asked of the parent first, so the
 * bridge classes holding state shared across tenants ({@link NetBeansLauncher},
 * {@link TenantUserDirs}, {@code SwingBridgeSessionTeardown}, {@code PerTenantSystemProperties},
 * the graphics package) stay single copies even though the bridge jar is on the URL list too.
 */
public final class IsolatedRcpClassLoader extends URLClassLoader {

    static {
        registerAsParallelCapable();
    }

    // A name, not a class literal: the parent has no org.openide.LifecycleManager to link it to.
    private static final String LIFECYCLE_MANAGER =
            "com.vaadin.swingbridge.netbeansrcp.internal.HostFriendlyLifecycleManager";

    public IsolatedRcpClassLoader(List<URL> urls, ClassLoader parent) {
        super(urls.toArray(new URL[0]), parent);
    }

    /** {@code true} for the classes this loader defines from its own jars before asking the parent. */
    static boolean isTenantClass(String name) {
        return name.startsWith("org.netbeans.")
                || name.startsWith("org.openide.")
                || name.equals(LIFECYCLE_MANAGER);
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        if (!isTenantClass(name)) {
            return super.loadClass(name, resolve);
        }
        synchronized (getClassLoadingLock(name)) {
            Class<?> c = findLoadedClass(name);
            if (c == null) {
                try {
                    c = findClass(name);
                } catch (ClassNotFoundException notInOwnJars) {
                    // Not in the tenant's jars: the parent may still have it.
                    return super.loadClass(name, resolve);
                }
            }
            if (resolve) {
                resolveClass(c);
            }
            return c;
        }
    }
}
