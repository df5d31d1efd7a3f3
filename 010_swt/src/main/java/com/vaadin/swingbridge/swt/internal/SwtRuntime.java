package com.vaadin.swingbridge.swt.internal;

/**
 * Creates tenants. The implementation is loaded through the {@link SwtClassLoader}, so it sees that
 * loader's SWT; this interface comes from the parent so the bridge can call it.
 */
public interface SwtRuntime {

  /** A new, not yet started tenant running {@code mainClass} from {@code appClassLoader}. */
  SwtTenant create(
      String name,
      String mainClass,
      String[] args,
      ClassLoader appClassLoader,
      int width,
      int height,
      SwtTenantListener listener);
}
