/*
 * Builds an SwtClassLoader with no jars over the test's own loader. It checks that SWT, JNA and
 * runtime classes are defined by the new loader from the parent's bytes, while the shared bridge
 * types come back as the parent's own Class objects.
 */
package com.vaadin.swingbridge.swt.internal;

import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URL;
import org.junit.jupiter.api.Test;

class SwtClassLoaderTest {

  @Test
  void loadsSwtJnaAndTheRuntimeItselfAndSharesTheBridgeTypes() throws Exception {
    ClassLoader parent = getClass().getClassLoader();
    SwtClassLoader loader = new SwtClassLoader(new URL[0], parent);

    for (String own :
        new String[] {
          "org.eclipse.swt.widgets.Display",
          "com.sun.jna.Pointer",
          "com.vaadin.swingbridge.swt.runtime.WindowsRuntime"
        }) {
      // With no URLs, findClass always fails, so each of these comes from defineFromParent.
      assertSame(loader, loader.loadClass(own).getClassLoader(), own);
    }
    for (Class<?> shared :
        new Class<?>[] {SwtRuntime.class, SwtTenant.class, SwtFrame.class, InputTarget.class}) {
      assertSame(shared, loader.loadClass(shared.getName()));
    }
    // The runtime loaded here still implements the parent's SwtRuntime, so SwtRuntimeHost's cast
    // holds.
    Class<?> runtime = loader.loadClass("com.vaadin.swingbridge.swt.runtime.WindowsRuntime");
    assertTrue(SwtRuntime.class.isAssignableFrom(runtime));
    // A second load must return the same class through findLoadedClass; defining it again would
    // fail as a duplicate definition.
    assertSame(runtime, loader.loadClass(runtime.getName()));
  }
}
