package com.vaadin.swingbridge.swt.internal;

/** Notifications a tenant makes to the {@link SwtAppInstance} driving it. */
public interface SwtTenantListener {

  /** The application is ready. */
  void onReady();

  /** The application's cursor changed. */
  void onCursor(String cssClass);

  /** The application has exited. */
  void onExit();
}
