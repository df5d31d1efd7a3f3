package com.vaadin.swingbridge.swt.internal;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The process-lifetime host of the SWT bridge: the one {@link SwtClassLoader loader} that isolates
 * {@code org.eclipse.swt.*}, the {@link SwtRuntime} loaded through it, and the registry of running
 * applications.
 */
public final class SwtRuntimeHost {

  /**
   * Configured at first use by get() and kept for the life of the JVM.
   */
  private static final Logger LOG = LoggerFactory.getLogger(SwtRuntimeHost.class);

  private static SwtRuntimeHost instance;

  private final SwtClassLoader swtClassLoader;
  private final SwtRuntime runtime;
  private final AtomicInteger ids = new AtomicInteger();
  private final Set<SwtAppInstance> running = ConcurrentHashMap.newKeySet();

  private SwtRuntimeHost(ClassLoader parent) {
    // Pin SWT to 100% scaling unless these properties are already set.
    setIfAbsent("swt.autoScale", "100");
    // These are JVM-wide properties, so they apply to every SWT application in the process. A
    // value already set, for example on the command line, is left untouched.
    setIfAbsent("swt.autoScale.updateOnRuntime", "false");

    List<Path> jars = SwtBridgeSettings.libJars();
    this.swtClassLoader =
        new SwtClassLoader(
            jars.stream().map(SwtRuntimeHost::toUrl).toArray(URL[]::new), parent);

    try {
      // Loaded by name through the SWT loader, so the runtime's SWT and JNA references resolve
      // against the configured jars. A missing jar shows up here as a LinkageError.
      this.runtime =
          (SwtRuntime)
              swtClassLoader
                  .loadClass("com.vaadin.swingbridge.swt.runtime.WindowsRuntime")
                  .getConstructor()
                  .newInstance();
    } catch (ReflectiveOperationException | LinkageError e) {
      throw new IllegalStateException(
          "Cannot load the SWT bridge runtime with "
              + jars
              + " (swingbridge.swt.libDir): it needs the Win32 SWT jar and JNA",
          e);
    }
    LOG.info("SWT bridge runtime loaded from {}", jars);
  }

  /** The host for this JVM, created on first use. Fails on any OS other than Windows. */
  public static synchronized SwtRuntimeHost get() {
    if (instance == null) {
      if (!SwtBridgeSettings.windows()) {
        throw new IllegalStateException(
            "The SWT bridge runs SWT applications on Windows only; this server runs on "
                + System.getProperty("os.name"));
      }
      // The context loader of the first caller becomes the parent for every later application in
      // this JVM.
      instance = new SwtRuntimeHost(applicationClassLoaderParent());
    }
    return instance;
  }

  /** The loader everything {@code org.eclipse.swt.*} comes from. */
  public ClassLoader swtClassLoader() {
    return swtClassLoader;
  }

  /** A new loader over the configured application jars, delegating to the SWT loader. */
  public URLClassLoader defaultAppClassLoader() {
    // Each call returns a fresh loader, so applications get their own copies of their classes
    // while sharing one copy of SWT.
    return new URLClassLoader(
        "swt-app",
        SwtBridgeSettings.appLibJars().stream().map(SwtRuntimeHost::toUrl).toArray(URL[]::new),
        swtClassLoader);
  }

  /**
   * Launches {@code mainClass} with the loader from {@code classLoader}, or with {@link
   * #defaultAppClassLoader()} when none is given.
   */
  public SwtAppInstance launch(
      String mainClass,
      List<String> args,
      Supplier<? extends ClassLoader> classLoader,
      int width,
      int height) {
    ClassLoader appLoader = classLoader == null ? defaultAppClassLoader() : classLoader.get();
    // The callback removes the app from the running set once it is released.
    SwtAppInstance app = new SwtAppInstance(mainClass, appLoader, this::released);
    // Names are unique per host: swt-1, swt-2, and so on.
    String name = "swt-" + ids.incrementAndGet();
    try {
      app.start(runtime.create(name, mainClass, args.toArray(String[]::new), appLoader, width, height, app));
    } catch (RuntimeException | Error e) {
      if (classLoader == null) {
        closeLoader((URLClassLoader) appLoader, e);
      }
      throw e;
    }
    // Registered only after start returns, so an app whose start throws is never tracked.
    running.add(app);
    LOG.info("Started {} as {}", mainClass, name);
    return app;
  }

  private void released(SwtAppInstance app) {
    running.remove(app);
  }

  private static void closeLoader(URLClassLoader loader, Throwable failure) {
    try {
      loader.close();
    } catch (IOException e) {
      failure.addSuppressed(e);
    }
  }

  private static ClassLoader applicationClassLoaderParent() {
    ClassLoader context = Thread.currentThread().getContextClassLoader();
    return context != null ? context : SwtRuntimeHost.class.getClassLoader();
  }

  private static void setIfAbsent(String key, String value) {
    if (System.getProperty(key) == null) {
      System.setProperty(key, value);
    }
  }

  private static URL toUrl(Path path) {
    try {
      return path.toUri().toURL();
    } catch (MalformedURLException e) {
      throw new IllegalArgumentException(path.toString(), e);
    }
  }
}
