/*
 * Builds the list of jar paths for the JavaFX application in one of two ways: from a classpath
 * resource listing one path per line, or by collecting the *.jar files in an "applibs" directory.
 * The list file is read through JavaFXBridgeRunner's class loader; blank and # lines are skipped,
 * one Maven placeholder is substituted, and relative paths are resolved against a base directory.
 * The applibs directory comes from a system property, from the folder next to the running code, or
 * from the working directory, in that order. I/O failures are logged and rethrown as
 * RuntimeException.
 */
package com.vaadin.swingbridge.javafx.internal.runtime;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class JavaFXBridgeJarResolver {

    private static final Logger LOG = LoggerFactory
            .getLogger(JavaFXBridgeJarResolver.class);

    private static final String APP_LIBS_DIR_NAME = "applibs";

    /**
     * System property that, when set and not blank, names the applibs directory directly.
     */
    private static final String APP_LIBS_SYS_PARAM = "applibs.dir";

    /**
     * Resolved as a classpath resource name, not a file system path.
     */
    static final String JAR_LIST_FILE_NAME = "javafx-app-jar-list.conf";

    private JavaFXBridgeJarResolver() {
    }

    static List<Path> loadJavaFXAppJarList() {
        LOG.debug("Loading JavaFXBridgeRunner jar list from file: {}",
                JAR_LIST_FILE_NAME);
        try (InputStream in = JavaFXBridgeRunner.class.getClassLoader()
                .getResourceAsStream(JAR_LIST_FILE_NAME)) {
            // A missing resource gives null rather than an exception.
            if (in == null) {
                final String errorMessage = String.format(
                        """
                                Error reading the '%s' file. Please make sure that the file 'src/main/resource/%s' exists, and contains one jar path per line and try again. %n""",
                        JAR_LIST_FILE_NAME, JAR_LIST_FILE_NAME);
                // Thrown inside the try so the catch below logs it and wraps it in a
                // RuntimeException like any other I/O failure.
                throw new FileNotFoundException(errorMessage);
            }

            final Path baseDir = resolveBaseDir();
            try (BufferedReader br = new BufferedReader(
                    new InputStreamReader(in, StandardCharsets.UTF_8))) {
                // Keeps file order. Example: with base /work, the line "  lib/a.jar " is trimmed
                // to "lib/a.jar" and becomes /work/lib/a.jar, while "" and "# note" are dropped.
                return br.lines().map(String::trim)
                        .filter(s -> !s.isBlank() && !s.startsWith("#"))
                        .map(JavaFXBridgeJarResolver::expandPlaceholders)
                        .map(line -> toPath(line, baseDir))
                        .collect(Collectors.toList());
            }
        } catch (IOException e) {
            LOG.error("App jar list load error", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Uses the javafxbridge.jarlist.baseDir property when set and not blank, otherwise user.dir;
     * either value is made absolute and normalized.
     */
    private static Path resolveBaseDir() {
        final String configured = System
                .getProperty("javafxbridge.jarlist.baseDir");
        if (configured != null && !configured.isBlank()) {
            return Path.of(configured).toAbsolutePath().normalize();
        }
        return Path.of(System.getProperty("user.dir")).toAbsolutePath()
                .normalize();
    }

    /**
     * Only this one placeholder is replaced. If the property is unset,
     * "${maven.multiModuleProjectDirectory}/x.jar" stays literal, is treated as relative and is
     * resolved against the base directory.
     */
    private static String expandPlaceholders(String line) {
        final String mm = System.getProperty("maven.multiModuleProjectDirectory");
        if (mm != null) {
            line = line.replace("${maven.multiModuleProjectDirectory}", mm);
        }
        return line;
    }

    /**
     * Absolute entries ignore the base directory and are only normalized; for example,
     * /opt/app/../lib/a.jar becomes /opt/lib/a.jar.
     */
    private static Path toPath(String line, Path baseDir) {
        final Path p = Path.of(line);
        if (p.isAbsolute()) {
            return p.normalize();
        } else {
            return baseDir.resolve(p).toAbsolutePath().normalize();
        }
    }

    /**
     * The "*.jar" glob matches only the top level of the directory, and the listing order is
     * whatever the file system returns; an empty directory yields an empty list.
     */
    static List<Path> loadJarsFromDirectory() {
        LOG.debug("Loading jars from directory: {}", APP_LIBS_DIR_NAME);
        final Path appLibsDir = resolveAppLibsDirectory();
        final var paths = new ArrayList<Path>();
        try (DirectoryStream<Path> ds = Files.newDirectoryStream(appLibsDir,
                "*.jar")) {
            ds.forEach(paths::add);
        } catch (IOException e) {
            LOG.error("Jars directory load error", e);
            throw new RuntimeException(e);
        }
        return paths;
    }

    private static Path resolveAppLibsDirectory() {
        final String override = System.getProperty(APP_LIBS_SYS_PARAM);
        if (override != null && !override.isBlank()) {
            LOG.debug("Using 'applibs' directory defined by system property: {}",
                    override);
            // The override is returned as given, without an existence check, so a wrong path fails
            // only when the directory is listed.
            return Path.of(override);
        }

        // Try strategy #1: resolve app libs dir next to the current app jar or
        // classes dir. Useful for when the app is launched from the current
        // location.
        try {
            final URI loc = JavaFXBridgeRunner.class.getProtectionDomain()
                    .getCodeSource().getLocation().toURI();
            // Paths.get throws IllegalArgumentException for a URI without a file path, which the
            // catch below handles by falling back.
            final Path base = Paths.get(loc);
            // Running from a classes directory uses that directory itself; running from
            // /app/lib/bridge.jar uses /app/lib, giving /app/lib/applibs.
            final Path jarBase = Files.isDirectory(base) ? base
                    : base.getParent();
            if (jarBase != null) {
                final Path pathToDir = jarBase.resolve(APP_LIBS_DIR_NAME);
                // Only existence is checked here, not whether the path is a directory.
                if (pathToDir.toFile().exists()) {
                    return pathToDir;
                }
            }
        } catch (URISyntaxException | IllegalArgumentException e) {
            LOG.debug(
                    """
                            Could not resolve 'applibs' directory from the location that current app is loaded from.\
                            Falling back to the default directory resolution strategy.""",
                    e);
        }

        // Try strategy #2: "the fall back mechanism".
        // Looks for the app libs location limiting search to the current working
        // directory, which is the place where java command was executed.
        LOG.debug(
                """
                        Falling back to the default directory resolution strategy, looking for a \
                        directory called '{}' in the current working directory (where java was launched from).""",
                APP_LIBS_DIR_NAME);
        // Path.of("").toAbsolutePath() gives the working directory.
        final Path appLibsDir = Path.of("").toAbsolutePath()
                .resolve(APP_LIBS_DIR_NAME);
        try {
            if (!appLibsDir.toFile().exists()) {
                final String errorMessage = String.format(
                        "Could not find the '%s' directory neither next to the Vaadin application nor in the current working directory (where java command was executed). %n"
                                + "Consider either defining that directory (containing the dependency jar files), or define the path to such a directory using -D%s property.",
                        APP_LIBS_DIR_NAME, APP_LIBS_SYS_PARAM);
                // Thrown and caught within the same method so that it is logged and then rethrown
                // as a RuntimeException.
                throw new FileNotFoundException(errorMessage);
            }
        } catch (FileNotFoundException fnfe) {
            LOG.error("App libs resolution error", fnfe);
            throw new RuntimeException(fnfe);
        }

        LOG.debug("Resolved 'applibs' directory: {}", appLibsDir);
        return appLibsDir;
    }
}
