/*
 * Checks which classes IsolatedRcpClassLoader defines itself and which it hands to its parent. The
 * loader is built over the locations of the bridge classes and the openide jars, and the parent
 * can load all of them too. A class whose loader is the new one therefore shows it was defined
 * again rather than delegated. Each test closes the loader through try-with-resources.
 */
package com.vaadin.swingbridge.netbeansrcp.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.vaadin.swingbridge.internal.runtime.PerTenantSystemProperties;
import com.vaadin.swingbridge.internal.runtime.SwingBridgeSessionTeardown;

import java.net.URL;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.openide.LifecycleManager;
import org.openide.util.Lookup;

class IsolatedRcpClassLoaderTest {

    private static final ClassLoader PARENT = IsolatedRcpClassLoaderTest.class.getClassLoader();

    /** The bridge classes and the openide jars, which the parent has as well. */
    private static IsolatedRcpClassLoader newLoader() {
        return new IsolatedRcpClassLoader(List.of(location(NetBeansLauncher.class),
                location(LifecycleManager.class), location(Lookup.class)), PARENT);
    }

    private static URL location(Class<?> c) {
        return c.getProtectionDomain().getCodeSource().getLocation();
    }

    @Test
    void platformClassesAndLifecycleManagerComeFromTheTenantJars() throws Exception {
        try (var cl = newLoader()) {
            Class<?> lm = cl.loadClass("org.openide.LifecycleManager");
            assertSame(cl, lm.getClassLoader());
            // Same name but a distinct Class object: the tenant holds its own copy.
            assertNotSame(LifecycleManager.class, lm);
            assertSame(cl, cl.loadClass("org.netbeans.modules.openide.util.GlobalLookup").getClassLoader());

            Class<?> hflm = cl.loadClass(HostFriendlyLifecycleManager.class.getName());
            assertSame(cl, hflm.getClassLoader());
            // The tenant's HostFriendlyLifecycleManager extends the tenant's LifecycleManager, not
            // the parent's.
            assertSame(lm, hflm.getSuperclass());
        }
    }

    @Test
    void bridgeClassesWithSharedStateComeFromTheParent() throws Exception {
        try (var cl = newLoader()) {
            // These resolve to the parent's very Class objects, so their static fields form one
            // set shared by every loader built this way.
            for (Class<?> shared : List.of(NetBeansLauncher.class, TenantUserDirs.class,
                    SwingBridgeSessionTeardown.class, PerTenantSystemProperties.class)) {
                assertSame(shared, cl.loadClass(shared.getName()));
            }
            String graphics = "com.vaadin.swingbridge.internal.graphics.SwingBridgeWindowManager";
            // initialize=false loads the class without running its static initializer.
            assertSame(Class.forName(graphics, false, PARENT), cl.loadClass(graphics));
        }
    }

    @Test
    void tenantLookupFindsHostFriendlyLifecycleManager() throws Exception {
        try (var cl = newLoader()) {
            // Reflection is needed because the tenant's Lookup types differ from those the test
            // was compiled against, so casts to them would fail.
            Class<?> lookupClass = cl.loadClass("org.openide.util.Lookup");
            Object lookup = cl.loadClass("org.openide.util.lookup.Lookups")
                    .getMethod("metaInfServices", ClassLoader.class).invoke(null, cl);
            Object lm = lookupClass.getMethod("lookup", Class.class)
                    .invoke(lookup, cl.loadClass("org.openide.LifecycleManager"));
            // Compared by name since the instance's class belongs to the tenant loader.
            assertEquals(HostFriendlyLifecycleManager.class.getName(), lm.getClass().getName());
            assertSame(cl, lm.getClass().getClassLoader());
        }
    }
}
