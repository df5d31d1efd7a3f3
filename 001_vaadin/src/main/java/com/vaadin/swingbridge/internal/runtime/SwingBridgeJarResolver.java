package com.vaadin.swingbridge.internal.runtime;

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
 * Resolves the list of application Swing JARs, either from the
 * {@code swing-app-jar-list.conf} classpath resource or from the
 * {@code applibs} directory.
 */
class SwingBridgeJarResolver {

    private static final Logger LOG = LoggerFactory
            .getLogger(SwingBridgeJarResolver.class);

    private static final String APP_LIBS_DIR_NAME = "applibs";
    private static final String APP_LIBS_SYS_PARAM = "applibs.dir";

    private SwingBridgeJarResolver() {
        // Resolving and loading helpers live in this class.
    }

    static final String JAR_LIST_FILE_NAME = "swing-app-jar-list.conf";

    static List<Path> loadSwingAppJarList() {
        LOG.debug("Loading SwingBridgeRunner jar list from file: {}",
                JAR_LIST_FILE_NAME);
        // Looked up through SwingBridgeRunner's class loader, so the file must be visible on that
        // loader's classpath.
        try (InputStream in = SwingBridgeRunner.class.getClassLoader()
                .getResourceAsStream(JAR_LIST_FILE_NAME)) {
            if (in == null) {
                String errorMessage = String.format("Error reading the '%s' file. "
                        + "Please make sure that the file 'src/main/resource/%s' exists, "
                        + "and contains one jar path per line and try again. %n",
                        JAR_LIST_FILE_NAME, JAR_LIST_FILE_NAME);
                throw new FileNotFoundException(errorMessage);
            } else {
                // Relative entries resolve against the configurable base dir;
                // blank lines and '#' comments are skipped.
                Path baseDir = resolveBaseDir();
                try (BufferedReader br = new BufferedReader(
                        new InputStreamReader(in, StandardCharsets.UTF_8))) {
                    // Per line: trim, drop blank lines and lines starting with '#', expand
                    // placeholders, then resolve. A '#' after a path is not stripped. Example:
                    // base /work, line libs/a.jar gives /work/libs/a.jar; /opt/x/../b.jar gives
                    // /opt/b.jar.
                    final List<Path> lines = br.lines()
                            .map(String::trim)
                            .filter(s -> !s.isBlank() && !s.startsWith("#"))
                                    .map(SwingBridgeJarResolver::expandPlaceholders)
                                    .map(line -> toPath(line, baseDir))
                                    .collect(Collectors.toList());
                    return lines;
                }
            }
        } catch (IOException e) {
            LOG.error("App jar list load error", e);
            // Wrapped unchecked, so a missing or unreadable list stops the caller.
            throw new RuntimeException(e);
        }
    }

    /**
     * Base directory used to resolve relative JAR entries in the jar list
     * file: the {@code swingbridge.jarlist.baseDir} system property when set,
     * otherwise {@code user.dir}.
     *
     * @return the absolute, normalized base path
     */
    private static Path resolveBaseDir() {
        final String configured = System.getProperty("swingbridge.jarlist.baseDir");
        // A blank value counts as unset.
        if (configured != null && !configured.isBlank()) {
            return Path.of(configured).toAbsolutePath().normalize();
        }
        return Path.of(System.getProperty("user.dir")).toAbsolutePath().normalize();
    }

    /**
     * Expand well-known Maven placeholders.
     * <p>
     * Currently resolves {@code ${maven.multiModuleProjectDirectory}}
     * against the JVM system property of the same name when set. When the
     * property is absent the string is returned unchanged.
     *
     * @param line
     *            path value read from the config file
     * @return the line with known placeholders replaced
     */
    private static String expandPlaceholders(String line) {
        final String mm = System.getProperty(
                "maven.multiModuleProjectDirectory");
        // Without the property the placeholder stays literal, and the line is then resolved as a
        // relative path under the base dir.
        if (mm != null) {
            line = line.replace("${maven.multiModuleProjectDirectory}", mm);
        }
        return line;
    }

    private static Path toPath(String line, Path baseDir) {
        // Path.of throws InvalidPathException for an entry the file system cannot parse; it is not
        // caught here.
        Path p = Path.of(line);
        if (p.isAbsolute()) {
            return p.normalize();
        }
        // Resolving against the absolute base already gives an absolute path; normalize removes .
        // and .. segments.
        return baseDir.resolve(p).toAbsolutePath().normalize();
    }

    /**
     * @return the paths of the jar files in the resolved {@code applibs}
     *         directory
     */
    static List<Path> loadJarsFromDirectory() {
        LOG.debug("Loading jars from directory: {}", APP_LIBS_DIR_NAME);
        Path appLibsDir = resolveAppLibsDirectory();
        final ArrayList<Path> paths = new ArrayList<>();
        // Only the top level is listed and DirectoryStream gives no order, so the result is
        // unsorted. A missing directory raises an IOException here, rethrown unchecked.
        try (DirectoryStream<Path> ds = Files.newDirectoryStream(appLibsDir,
                "*.jar")) {
            ds.forEach(paths::add);
            return paths;
        } catch (IOException e) {
            LOG.error("Jars directory load error", e);
            throw new RuntimeException(e);
        }
    }

    static Path resolveAppLibsDirectory() {
        // 1. apps could supply the location of their application jars (for loading app-related swing classes)
        String override = System.getProperty(APP_LIBS_SYS_PARAM);
        if ((override != null) && !override.isBlank()) {
            LOG.debug("Using 'applibs' directory defined by system property: {}",
                    override);
            // Returned as given, neither made absolute nor checked for existence.
            return Path.of(override);
        }
        // 2. If the directory containing the jar that launched the app contains a directory called "applibs" try that first.
        try {
            URI loc = SwingBridgeRunner.class.getProtectionDomain().getCodeSource()
                    .getLocation().toURI();
            // An IllegalArgumentException from here is caught below and falls through to the
            // working-directory lookup.
            Path base = Paths.get(loc);
            // The code source is a jar file in packaged runs and a class directory otherwise;
            // applibs is looked for next to the jar or inside that directory.
            Path jarBase = Files.isDirectory(base) ? base : base.getParent();
            if (jarBase != null) {
                Path pathToDir = jarBase.resolve(APP_LIBS_DIR_NAME);
                if (pathToDir.toFile().exists()) {
                    return pathToDir;
                }
            }
        } catch (URISyntaxException | IllegalArgumentException e) {
            LOG.debug("Could not resolve 'applibs' directory from the location "
                    + "that current app is loaded from."
                    + "Falling back to the default directory resolution strategy.",
                    e);
        }
        // 3. In case the directory containing the jar that launched the app does not contain a "applibs" directory,
        // look into the "applibs" directory where java command was executed. If that does not exist either:
        LOG.debug("Falling back to the default directory resolution strategy, " +
                "looking for a directory called '{}' in the current working directory (where java was launched from).",
                APP_LIBS_DIR_NAME);
        // Path.of("") resolves against the JVM working directory.
        Path appLibsDir = Path.of("").toAbsolutePath().resolve(APP_LIBS_DIR_NAME);
        try {
            // Thrown and caught right away so the error is logged before being rethrown unchecked.
            if (!appLibsDir.toFile().exists()) {
                String errorMessage = String.format(
                        "Could not find the '%s' directory neither next to the Vaadin application "
                                + "nor in the current working directory (where java command was executed). %n"
                                + "Consider either defining that directory (containing the dependency jar files), "
                                + "or define the path to such a directory using -D%s property.",
                        APP_LIBS_DIR_NAME, APP_LIBS_SYS_PARAM);
                // 4. Then bail with a clear error.
                throw new FileNotFoundException(errorMessage);
            }
        } catch (FileNotFoundException fnfe) {
            LOG.error("App libs resolution error", fnfe);
            throw new RuntimeException(fnfe);
        }
        // 5. But if the "applibs" directory was found where java was run, then return that.
        LOG.debug("Resolved 'applibs' directory: {}", appLibsDir);
        return appLibsDir;
    }

}
