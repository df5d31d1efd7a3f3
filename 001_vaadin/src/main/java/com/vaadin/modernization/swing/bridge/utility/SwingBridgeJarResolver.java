package com.vaadin.modernization.swing.bridge.utility;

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

/**
 * Finds the app jars, either from a listed resource file or by scanning an applibs directory.
 */
class SwingBridgeJarResolver {
    private static final Logger LOG =
            LoggerFactory.getLogger(SwingBridgeJarResolver.class);

    private static final String APP_LIBS_DIR_NAME = "applibs";
    private static final String APP_LIBS_SYS_PARAM = "applibs.dir";

    /**
     * Resource file listing the paths (relative to the base directory or absolute)
     * of the app jar files, one per line.
     */
    static final String JAR_LIST_FILE_NAME = "swing-app-jar-list.conf";

    private SwingBridgeJarResolver() {
    }

    /**
     * Loads a list of jar files from a resource file (see {@link SwingBridgeJarResolver#JAR_LIST_FILE_NAME})
     * @return List of Paths that point to a jar file
     */
    static List<Path> loadSwingAppJarList() {
        LOG.debug("Loading SwingBridgeRunner jar list from file: {}", JAR_LIST_FILE_NAME);

        // The list is looked up through SwingBridgeRunner's class loader, so it must be on that
        // classpath.
        try (
                InputStream in = SwingBridgeRunner.class.getClassLoader().getResourceAsStream(JAR_LIST_FILE_NAME)) {

            // A missing resource raises FileNotFoundException, which the catch below logs and
            // wraps in a RuntimeException.
            if (in == null) {
                String errorMessage =
                        String.format("Error reading the '%s' file. " +
                                        "Please make sure that the file " +
                                        "'src/main/resource/%s' exists, " +
                                        "and contains one jar path per line and try again. %n", JAR_LIST_FILE_NAME,
                                JAR_LIST_FILE_NAME);
                throw new FileNotFoundException(errorMessage);
            }

            final Path baseDir = resolveBaseDir();

            try (BufferedReader br = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
                // For example, "  lib/a.jar\r" becomes baseDir/lib/a.jar. A line that is not a
                // valid path throws InvalidPathException, which is not wrapped by the catch.
                return br.lines() // Stream out the lines through BR
                        .map(String::trim) // Trim away surrounding whitespace like windows line end chars
                        .filter(s -> !s.isBlank() && !s.startsWith("#")) // skip blanks and comments
                        .map(SwingBridgeJarResolver::expandPlaceholders)
                        .map(line -> toPath(line, baseDir))
                        .collect(Collectors.toList());
            }

        } catch (IOException e) {
            LOG.error("App jar list load error", e);
            throw new RuntimeException(e);
        }
    }

    private static Path resolveBaseDir() {
        // Relative entries resolve against this property when it is set and non-blank, otherwise
        // against user.dir.
        String configured = System.getProperty("swingbridge.jarlist.baseDir");
        if (configured != null && !configured.isBlank()) {
            return Path.of(configured).toAbsolutePath().normalize();
        }
        // default: the directory we are running from
        return Path.of(System.getProperty("user.dir")).toAbsolutePath().normalize();
    }

    private static String expandPlaceholders(String line) {
        String mm = System.getProperty("maven.multiModuleProjectDirectory");
        // When the property is absent, the placeholder stays as literal text inside the path.
        if (mm != null) {
            line = line.replace("${maven.multiModuleProjectDirectory}", mm);
        }
        return line;
    }

    private static Path toPath(String line, Path baseDir) {
        Path p = Path.of(line);
        // Absolute entries ignore baseDir and are only normalized.
        if (p.isAbsolute()) return p.normalize();
        return baseDir.resolve(p).toAbsolutePath().normalize();
    }

    /**
     * Loads a list of jar files by scanning a directory
     * @return List of Paths that point to a jar file
     */
    static List<Path> loadJarsFromDirectory() {
        LOG.debug("Loading jars from directory: {}", APP_LIBS_DIR_NAME);

        Path appLibsDir = resolveAppLibsDirectory();

        final ArrayList<Path> paths = new ArrayList<>();
        // Scans only the top level for names ending in ".jar". The order follows the directory
        // stream and is unspecified. An empty directory gives an empty list.
        try (DirectoryStream<Path> ds = Files.newDirectoryStream(appLibsDir, "*.jar")) {
            ds.forEach(paths::add);
            return paths;
        } catch (IOException e) {
            LOG.error("Jars directory load error", e);
            throw new RuntimeException(e);
        }
    }

    private static Path resolveAppLibsDirectory() {
        final String override = System.getProperty(APP_LIBS_SYS_PARAM);
        // The override is used as given, without an existence check; a missing directory fails in
        // newDirectoryStream and is rethrown as a RuntimeException.
        if (override != null && !override.isBlank()) {
            LOG.debug("Using '{}' directory defined by system property: {}", APP_LIBS_DIR_NAME, override);
            return Path.of(override);
        }
        // 1) Try next to the location this class (or fat-jar) is loaded from:
        try {
            URI loc = SwingBridgeRunner.class.getProtectionDomain().getCodeSource().getLocation().toURI();
            Path base = Paths.get(loc);
            // If loaded from a jar file, base is the jar -> parent dir; if from /classes, base is dir -> same dir
            Path jarBase = Files.isDirectory(base) ? base : base.getParent();
            if (jarBase != null) {
                Path pathToDir = jarBase.resolve("applibs");
                // This is used only if the path exists; otherwise resolution falls through to the
                // working directory.
                if (pathToDir.toFile().exists()) {
                    return pathToDir;
                }
            }
        } catch (URISyntaxException | IllegalArgumentException e) {
            // code base resolution failed - not a fatal error because we have secondary resolution strategies
            LOG.debug(
                    "Could not resolve '{}' directory from the location that current " +
                            "app is loaded from." +
                            "Falling back to the default directory resolution strategy.",
                    APP_LIBS_DIR_NAME, e
            );
        }
        LOG.debug("Falling back to the default directory resolution strategy, looking for a directory called '{}' " +
                "in the current working directory (where java was launched from).", APP_LIBS_DIR_NAME);
        // 2) Fallback: CWD/applibs
        Path appLibsDir = Path.of("").toAbsolutePath().resolve(APP_LIBS_DIR_NAME);
        // The exception is thrown and caught here only so it is logged before being rethrown
        // unchecked.
        try {
            if (!appLibsDir.toFile().exists()) {
                String errorMessage = String.format(
                        "Could not find the '%s' directory" +
                                " neither next to the Vaadin application " +
                                "nor in the current working directory (where java command was executed). " +
                                "%n" +
                                "Consider either defining that directory (containing the dependency jar files), or" +
                                " define the path to such a directory using -D%s property.",
                        APP_LIBS_DIR_NAME, APP_LIBS_SYS_PARAM);
                throw new FileNotFoundException(errorMessage);
            }
        } catch (FileNotFoundException fnfe) {
            LOG.error("App libs resolution error", fnfe);
            throw new RuntimeException(fnfe);
        }
        LOG.debug("Resolved '{}' directory: {}", APP_LIBS_DIR_NAME, appLibsDir);
        return appLibsDir;
    }
}
