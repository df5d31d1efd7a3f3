package com.vaadin.swingbridge.swt.internal;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * The SWT bridge's settings, read from system properties:
 *
 * <ul>
 *   <li>{@code swingbridge.swt.mainClass}: the application a {@code new SwtBridge()} shows;
 *   <li>{@code swingbridge.swt.libDir} (default {@code swtlibs}): the Win32 SWT jar and JNA, loaded
 *       once per JVM by the {@link SwtClassLoader};
 *   <li>{@code swingbridge.swt.appLibDir} (default {@code applibs}): the application's jars.
 * </ul>
 *
 * Relative directories resolve against the working directory; a missing one holds no jars.
 */
public final class SwtBridgeSettings {

  private SwtBridgeSettings() {}

  /** The main class of {@code swingbridge.swt.mainClass}; fails when it is not set. */
  public static String defaultMainClass() {
    String mainClass = System.getProperty("swingbridge.swt.mainClass");
    if (mainClass == null || mainClass.isBlank()) {
      throw new IllegalStateException(
          "No SWT application given: set swingbridge.swt.mainClass or pass the main class");
    }
    return mainClass.trim();
  }

  /** The jars of {@code swingbridge.swt.libDir}. */
  public static List<Path> libJars() {
    return jars("swingbridge.swt.libDir", "swtlibs");
  }

  /** The jars of {@code swingbridge.swt.appLibDir}. */
  public static List<Path> appLibJars() {
    return jars("swingbridge.swt.appLibDir", "applibs");
  }

  /** {@code true} when this server runs on Windows, the only system the runtime supports. */
  public static boolean windows() {
    return System.getProperty("os.name", "").startsWith("Windows");
  }

  private static List<Path> jars(String property, String defaultDir) {
    Path dir = Path.of(System.getProperty(property, defaultDir)).toAbsolutePath().normalize();
    List<Path> jars = new ArrayList<>();
    if (!Files.isDirectory(dir)) {
      return jars;
    }
    // Sorted, so the class path order does not depend on the directory listing.
    try (DirectoryStream<Path> ds = Files.newDirectoryStream(dir, "*.jar")) {
      ds.forEach(jars::add);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
    jars.sort(null);
    return jars;
  }
}
