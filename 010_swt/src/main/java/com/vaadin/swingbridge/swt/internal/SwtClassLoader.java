package com.vaadin.swingbridge.swt.internal;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * The one loader per JVM that isolates SWT: it loads {@code org.eclipse.swt.*}, JNA and the
 * bridge's runtime ({@code com.vaadin.swingbridge.swt.runtime.*}) itself, from its jars or else
 * from the bytes the parent sees, so the runtime links against this loader's SWT. Everything else,
 * including the types the bridge shares with the runtime ({@link SwtRuntime}, {@link SwtTenant},
 * {@link SwtFrame}, {@link InputTarget}), comes from the parent.
 */
public final class SwtClassLoader extends URLClassLoader {

  private static final String[] OWN = {
    "org.eclipse.swt.", "com.sun.jna.", "com.vaadin.swingbridge.swt.runtime."
  };

  static {
    registerAsParallelCapable();
  }

  public SwtClassLoader(URL[] urls, ClassLoader parent) {
    super("swt", urls, parent);
  }

  @Override
  protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
    if (!own(name)) {
      return super.loadClass(name, resolve);
    }
    synchronized (getClassLoadingLock(name)) {
      Class<?> c = findLoadedClass(name);
      if (c == null) {
        try {
          c = findClass(name);
        } catch (ClassNotFoundException e) {
          c = defineFromParent(name);
        }
      }
      if (resolve) {
        resolveClass(c);
      }
      return c;
    }
  }

  private static boolean own(String name) {
    for (String prefix : OWN) {
      if (name.startsWith(prefix)) {
        return true;
      }
    }
    return false;
  }

  /** Defines {@code name} here from the class file the parent would load it from. */
  private Class<?> defineFromParent(String name) throws ClassNotFoundException {
    String path = name.replace('.', '/') + ".class";
    try (InputStream in = getParent().getResourceAsStream(path)) {
      if (in == null) {
        throw new ClassNotFoundException(name);
      }
      byte[] bytes = in.readAllBytes();
      return defineClass(name, bytes, 0, bytes.length);
    } catch (IOException e) {
      throw new ClassNotFoundException(name, e);
    }
  }
}
