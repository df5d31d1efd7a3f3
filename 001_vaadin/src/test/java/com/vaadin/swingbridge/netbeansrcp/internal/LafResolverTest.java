/*
 * Tests LafResolver: resolveLaf takes the class after --laf in the branding conf and falls back to
 * DEFAULT_LAF, readLafFromConf parses a single conf file, and findLafJar searches platform/modules
 * for the jar holding a class. The cluster tree comes from ClusterLayoutDetectorTest.makeCluster.
 */
package com.vaadin.swingbridge.netbeansrcp.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LafResolverTest {

    @TempDir
    Path tmp;

    @Test
    void lafComesFromBrandConfOrFallsBackToDefault() throws IOException {
        Path root = ClusterLayoutDetectorTest.makeCluster(tmp);
        ClusterLayout layout = ClusterLayoutDetector.detect(root);
        assertEquals("javax.swing.plaf.metal.MetalLookAndFeel", LafResolver.resolveLaf(layout));

        // The layout detected earlier is reused after the conf is rewritten, so the conf is read
        // when resolveLaf runs; --laf with no value falls back to the default.
        Files.writeString(root.resolve("etc/app.conf"), "default_options=\"--branding app --laf\"\n");
        assertEquals(LafResolver.DEFAULT_LAF, LafResolver.resolveLaf(layout));
        Files.delete(root.resolve("etc/app.conf"));
        assertEquals(LafResolver.DEFAULT_LAF, LafResolver.resolveLaf(layout));
    }

    @Test
    void readLafFromConfSkipsCommentsAndQuotes() throws IOException {
        Path conf = tmp.resolve("x.conf");
        // The first line is commented out; the second is indented and single-quoted, and only the
        // token after --laf is returned.
        Files.writeString(conf, "# default_options=\"--laf Commented\"\n  default_options='--laf a.B -J-Xmx1g'\n");
        assertEquals("a.B", LafResolver.readLafFromConf(conf));
        // A missing file gives null, not an exception.
        assertNull(LafResolver.readLafFromConf(tmp.resolve("missing.conf")));
    }

    @Test
    void lafJarIsLookedUpInModulesExtFirst() throws IOException {
        Path root = ClusterLayoutDetectorTest.makeCluster(tmp);
        Path modules = root.resolve("platform/modules");
        // The same class is put both in modules/ext and directly in modules; the ext copy must
        // win.
        Path ext = jarWith(modules.resolve("ext/flatlaf.jar"), "com/formdev/flatlaf/FlatLightLaf.class");
        jarWith(modules.resolve("org-netbeans-swing-laf-flatlaf.jar"), "com/formdev/flatlaf/FlatLightLaf.class");
        Path onlyInModules = jarWith(modules.resolve("laf.jar"), "a/Laf.class");
        ClusterLayout layout = ClusterLayoutDetector.detect(root);

        assertEquals(ext.toAbsolutePath().normalize(), LafResolver.findLafJar(layout, LafResolver.DEFAULT_LAF));
        assertEquals(onlyInModules.toAbsolutePath().normalize(), LafResolver.findLafJar(layout, "a.Laf"));
        assertNull(LafResolver.findLafJar(layout, "no.Such"));
    }

    /**
     * Writes a zip with one empty entry: the lookup only needs the entry name.
     */
    private static Path jarWith(Path jar, String entry) throws IOException {
        Files.createDirectories(jar.getParent());
        try (OutputStream out = Files.newOutputStream(jar); ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry(entry));
            zip.closeEntry();
        }
        return jar;
    }
}
