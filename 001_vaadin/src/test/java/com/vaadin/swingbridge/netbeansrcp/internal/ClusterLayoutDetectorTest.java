/*
 * Tests ClusterLayoutDetector against a small distribution tree that makeCluster writes under a
 * temporary directory. The tree has a clusters list, a conf file, platform jars in lib,
 * lib/patches and lib/locale, and an empty branding cluster. The first test checks each
 * ClusterLayout value derived from that tree, and the second checks how a root one level down is
 * found and when a tree is refused. The third checks that discover honours CLUSTER_DIR_PROP,
 * restoring the property afterwards so other tests see the value they started with.
 */
package com.vaadin.swingbridge.netbeansrcp.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ClusterLayoutDetectorTest {

    @TempDir
    Path tmp;

    /** dist/app: etc/app.clusters (platform, app, a missing cluster), platform/lib jars, app/. */
    static Path makeCluster(Path dist) throws IOException {
        Path root = dist.resolve("app");
        Files.createDirectories(root.resolve("etc"));
        // The list holds a comment line, a blank line and a cluster named missing that has no
        // directory; clusterDirs below expects only platform and app, in listed order.
        Files.writeString(root.resolve("etc/app.clusters"), "# clusters\nplatform\n\napp\nmissing\n");
        Files.writeString(root.resolve("etc/app.conf"),
                "default_options=\"--branding app -J-Xmx1g --laf javax.swing.plaf.metal.MetalLookAndFeel\"\n");
        // Two jars sit directly in lib, one in lib/patches and one in lib/locale; the test below
        // checks where each lands in bootClasspathJars.
        for (String jar : List.of("lib/boot.jar", "lib/org-openide-util.jar", "lib/patches/fix.jar",
                "lib/locale/boot_ja.jar")) {
            Path p = root.resolve("platform").resolve(jar);
            Files.createDirectories(p.getParent());
            Files.createFile(p);
        }
        Files.createDirectories(root.resolve("app"));
        return root;
    }

    @Test
    void detectReadsClustersFileAndPlatformJars() throws IOException {
        Path root = makeCluster(tmp).toAbsolutePath().normalize();
        ClusterLayout layout = ClusterLayoutDetector.detect(root);

        assertEquals(root, layout.root());
        assertEquals("app", layout.brandingToken());
        assertEquals(root.resolve("platform"), layout.platformDir());
        assertEquals(root.resolve("app"), layout.brandingClusterDir());
        assertEquals(List.of(root.resolve("platform"), root.resolve("app")), layout.clusterDirs());
        // Only the branding cluster, not platform, appears in this value.
        assertEquals(root.resolve("app").toString(), layout.netbeansDirsValue());
        assertEquals(List.of("--branding", "app", "-Xmx1g", "--laf", "javax.swing.plaf.metal.MetalLookAndFeel"),
                layout.jvmArgsFromConf());

        List<Path> jars = layout.bootClasspathJars();
        Path lib = root.resolve("platform/lib");
        // The two plain lib jars are compared as a set because their order is not fixed; the patch
        // jar and then the locale jar must follow them in that order.
        assertEquals(Set.of(lib.resolve("boot.jar"), lib.resolve("org-openide-util.jar")), Set.copyOf(jars.subList(0, 2)));
        assertEquals(List.of(lib.resolve("patches/fix.jar"), lib.resolve("locale/boot_ja.jar")), jars.subList(2, 4));
    }

    @Test
    void rootOneLevelDownIsFoundAndOtherTreesAreRejected() throws IOException {
        Path root = makeCluster(tmp);
        // tmp itself is accepted because the real root, app, is one directory below it.
        assertTrue(ClusterLayoutDetector.isValidClusterRoot(tmp));
        assertEquals(root.toAbsolutePath().normalize(), ClusterLayoutDetector.detect(tmp).root());

        // Without platform/lib/boot.jar the tree no longer counts as a cluster root, and detect
        // reports this with IllegalArgumentException instead of returning a layout.
        Files.delete(root.resolve("platform/lib/boot.jar"));
        assertFalse(ClusterLayoutDetector.isValidClusterRoot(root));
        assertThrows(IllegalArgumentException.class, () -> ClusterLayoutDetector.detect(root));
    }

    @Test
    void discoverTakesTheSystemProperty() throws IOException {
        Path root = makeCluster(tmp);
        String old = System.getProperty(ClusterLayoutDetector.CLUSTER_DIR_PROP);
        System.setProperty(ClusterLayoutDetector.CLUSTER_DIR_PROP, tmp.toString());
        try {
            assertEquals(root.toAbsolutePath().normalize(), ClusterLayoutDetector.discover());
        } finally {
            if (old == null) {
                System.clearProperty(ClusterLayoutDetector.CLUSTER_DIR_PROP);
            } else {
                System.setProperty(ClusterLayoutDetector.CLUSTER_DIR_PROP, old);
            }
        }
    }
}
