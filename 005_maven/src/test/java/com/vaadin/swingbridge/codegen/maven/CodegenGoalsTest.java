/*
 * Exercises the four Maven goals of the codegen plugin without a Maven build. buildAppJar compiles
 * a few sources once into applibs/app.jar inside a class-wide temporary directory. Each test then
 * fills a mojo's private parameter fields through run and executes it. It checks the result by
 * compiling and loading generated sources, reading the written jar, or reading the plugin
 * descriptor. Tests share tmp and appJar but write to their own subdirectories, so their order
 * does not matter.
 */
package com.vaadin.swingbridge.codegen.maven;

import static org.junit.jupiter.api.Assertions.*;

import com.vaadin.swingbridge.interop.Discovery;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.tools.ToolProvider;

import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.project.MavenProject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs each goal's mojo on a small app jar compiled at test time. */
class CodegenGoalsTest {

    /**
     * Classpath entry holding the interop annotations, used when compiling the app and the
     * generated sources.
     */
    static final String ANNOTATIONS = path(Discovery.class);

    @TempDir
    static Path tmp;
    static Path appJar;

    @BeforeAll
    static void buildAppJar() throws Exception {
        // Entity is declared here with runtime retention so the strip test can see it by
        // reflection. Item mixes a field of another dto type, one of an app type, a boolean, a
        // transient and a static field. Counter carries the interop annotations, with a static
        // @InstanceProvider method and three @ExposedMethod methods.
        Path classes = compile(tmp.resolve("app"), ANNOTATIONS, Map.of(
                "javax/persistence/Entity.java", "package javax.persistence;"
                        + "@java.lang.annotation.Retention(java.lang.annotation.RetentionPolicy.RUNTIME)"
                        + "public @interface Entity {}",
                "demo/dto/Tag.java", "package demo.dto; public class Tag { public String label; }",
                "demo/dto/Item.java", "package demo.dto; @javax.persistence.Entity @Deprecated public class Item {"
                        + " public Tag tag; public demo.app.Counter owner; public boolean active;"
                        + " public transient int cache; public static int COUNT; }",
                "demo/app/Counter.java", "package demo.app; import com.vaadin.swingbridge.interop.*;"
                        + "public class Counter { static final Counter INSTANCE = new Counter();"
                        + " @InstanceProvider public static Counter current() { return INSTANCE; }"
                        + " @ExposedMethod public int count() { return 42; }"
                        + " @ExposedMethod public demo.dto.Item item() { return null; }"
                        + " @ExposedMethod public void read(Source source) {}"
                        + " public static void main(String[] args) {} }",
                // Generic methods, one with a throws clause: the stub must declare their type variables.
                "demo/app/Source.java", "package demo.app; public interface Source {"
                        + " <T> T get(Class<T> type); <E extends Exception> java.util.List<E> failures() throws E; }"));
        // The jar is the only file in applibs, the directory handed to generate-bridge as
        // applibsDir.
        appJar = Files.createDirectories(tmp.resolve("applibs")).resolve("app.jar");
        try (var out = new JarOutputStream(Files.newOutputStream(appJar)); var files = Files.walk(classes)) {
            for (Path f : files.filter(Files::isRegularFile).toList()) {
                // Jar entry names need '/' separators whatever the platform's file separator is.
                out.putNextEntry(new JarEntry(classes.relativize(f).toString().replace(File.separatorChar, '/')));
                out.write(Files.readAllBytes(f));
            }
        }
    }

    @Test
    void generateBridgeWritesCompilableSourcesNamedAsTheRuntimeLooksThemUp() throws Exception {
        MavenProject project = new MavenProject();
        Path out = tmp.resolve("bridge");
        run(new GenerateBridgeMojo(), "project", project, "applibsDir", appJar.getParent().toFile(),
                "outputDirectory", out.toFile());
        // The goal must register its output directory as a compile source root of the project.
        assertTrue(project.getCompileSourceRoots().contains(out.toFile().getAbsolutePath()));

        // The runtime's EdtInvoker / SwingMethodInvoker are not in this build: minimal same-named stand-ins.
        Path classes = compile(tmp.resolve("gen"), ANNOTATIONS + File.pathSeparator + appJar, Map.of(
                "com/vaadin/swingbridge/internal/interop/EdtInvoker.java",
                "package com.vaadin.swingbridge.internal.interop; public class EdtInvoker {"
                        + " public void invokeOnEdt(Runnable r) { r.run(); }"
                        + " public <T> T invokeOnEdtAndWait(java.util.concurrent.Callable<T> c) {"
                        + "  try { return c.call(); } catch (Exception e) { throw new RuntimeException(e); } } }",
                "com/vaadin/swingbridge/internal/interop/SwingMethodInvoker.java",
                "package com.vaadin.swingbridge.internal.interop; public class SwingMethodInvoker {"
                        + " public Object callOn(Object t, String m, Object... a) { try {"
                        + "  return t.getClass().getMethod(m).invoke(t); } catch (Exception e) { throw new RuntimeException(e); } } }"),
                out);

        // Generated classes come first, then the app jar, with the test's own loader as parent.
        try (var loader = new URLClassLoader(new URL[] {classes.toUri().toURL(), appJar.toUri().toURL()},
                getClass().getClassLoader())) {
            Class<?> bridge = loader.loadClass("demo.app.CounterBridge");
            // Resolved the way BridgeMetadataResolver does: the interface's name + "Metadata" / "Proxy".
            Class<?> metadata = Class.forName(bridge.getName() + "Metadata", true, loader);
            Class<?> proxy = Class.forName(bridge.getName() + "Proxy", true, loader);
            assertEquals("demo.app.Counter", metadata.getField("SWING_MAIN_CLASS").get(null));
            assertEquals("demo.app.Counter", metadata.getField("ANNOTATED_CLASS").get(null));
            // For a class whose instance comes from the static @InstanceProvider method current(),
            // discovery is expected to be SINGLETON with that method as factory.
            assertEquals(Discovery.SINGLETON, metadata.getField("DISCOVERY_TYPE").get(null));
            assertEquals("current", metadata.getField("FACTORY_METHOD").get(null));

            Class<?> edt = loader.loadClass("com.vaadin.swingbridge.internal.interop.EdtInvoker");
            Class<?> inv = loader.loadClass("com.vaadin.swingbridge.internal.interop.SwingMethodInvoker");
            Object target = loader.loadClass("demo.app.Counter").getMethod("current").invoke(null);
            // The proxy takes a supplier of the target plus an EdtInvoker and a
            // SwingMethodInvoker. The compiled versions run the call directly and invoke the named
            // no-argument method, so count() on the proxy reaches Counter.count and yields 42.
            Object p = proxy.getConstructor(Supplier.class, edt, inv).newInstance(
                    (Supplier<Object>) () -> target, edt.getConstructor().newInstance(), inv.getConstructor().newInstance());
            assertEquals(42, bridge.getMethod("count").invoke(p));
        }
    }

    @Test
    void generateBridgeWithoutJarsAddsNoSourceRoot() throws Exception {
        MavenProject project = new MavenProject();
        // applibsDir does not exist, so nothing is generated, no source root is added, and the
        // output directory is not even created.
        run(new GenerateBridgeMojo(), "project", project, "applibsDir", tmp.resolve("none").toFile(),
                "outputDirectory", tmp.resolve("nothing").toFile());
        assertEquals(List.of(), project.getCompileSourceRoots());
        assertFalse(Files.exists(tmp.resolve("nothing")));
    }

    @Test
    void extractSharedTypesCopiesTheReferencedTypesOfTheIncludedPackages() throws Exception {
        Path out = tmp.resolve("extract/domain.jar");
        run(new ExtractSharedTypesMojo(), "inputJar", appJar.toFile(), "outputJar", out.toFile(),
                "includePackages", List.of("demo.dto"));
        // Item is returned by an exposed method, Tag is a field of Item; Counter is referenced but excluded.
        try (var jar = new JarFile(out.toFile())) {
            // Exactly these two entries: neither Counter nor the javax.persistence annotation is
            // copied, and no directory entries are written.
            assertEquals(Set.of("demo/dto/Item.class", "demo/dto/Tag.class"),
                    jar.stream().map(JarEntry::getName).collect(Collectors.toSet()));
        }
    }

    @Test
    void generateSharedTypesWritesCompilableDtosForClassesWithInstanceFields() throws Exception {
        MavenProject project = new MavenProject();
        Path out = tmp.resolve("dto");
        run(new GenerateSharedTypesMojo(), "project", project, "inputJar", appJar.toFile(),
                "outputDirectory", out.toFile(), "dtoPackage", "demo.shared");
        assertEquals(List.of(out.toFile().getAbsolutePath()), project.getCompileSourceRoots());
        try (Stream<Path> files = Files.list(out.resolve("demo/shared"))) {
            // Each dto is named after its class plus Dto, in dtoPackage; Counter, whose only field
            // is static, gets none.
            assertEquals(Set.of("ItemDto.java", "TagDto.java"),
                    files.map(p -> p.getFileName().toString()).collect(Collectors.toSet()));
        }
        String item = Files.readString(out.resolve("demo/shared/ItemDto.java"));
        // The boolean field gets an is-getter, the app-typed field a get-getter, and the transient
        // field is left out entirely.
        assertTrue(item.contains("isActive()") && item.contains("getOwner()") && !item.contains("cache"), item);
        // The dtos must compile against the app jar alone; compile fails the test on any error.
        compile(tmp.resolve("dtoClasses"), appJar.toString(), Map.of(), out);
    }

    @Test
    void stripAnnotationsRemovesTheDefaultNamespacesAndKeepsOtherAnnotations() throws Exception {
        Path out = tmp.resolve("strip/stripped.jar");
        run(new StripAnnotationsMojo(), "inputJar", appJar.toFile(), "outputJar", out.toFile());
        // A null parent means classes resolve only from the stripped jar and the platform, not
        // from the test classpath.
        try (var loader = new URLClassLoader(new URL[] {out.toUri().toURL()}, null)) {
            var annotations = loader.loadClass("demo.dto.Item").getAnnotations();
            // Only @Deprecated remains: the javax.persistence annotation is gone and the JDK one
            // is kept.
            assertEquals(1, annotations.length);
            assertEquals(Deprecated.class, annotations[0].annotationType());
        }
    }

    @Test
    void jarGoalsFailOnAMissingInputJar() {
        File missing = tmp.resolve("missing.jar").toFile();
        for (AbstractMojo mojo : List.of(new ExtractSharedTypesMojo(), new GenerateSharedTypesMojo(),
                new StripAnnotationsMojo())) {
            // Only inputJar is set, and the failure message must name the missing file.
            var e = assertThrows(MojoExecutionException.class, () -> run(mojo, "inputJar", missing));
            assertTrue(e.getMessage().contains("missing.jar"), e.getMessage());
        }
    }

    @Test
    void pluginDescriptorListsTheFourGoals() throws Exception {
        // path gives the location of the plugin classes; the descriptor is read from it as a
        // directory, one goal per trimmed line.
        Path descriptor = Path.of(path(GenerateBridgeMojo.class), "META-INF/maven/plugin.xml");
        Set<String> goals = Files.readAllLines(descriptor).stream().map(String::trim)
                .filter(l -> l.startsWith("<goal>")).collect(Collectors.toSet());
        assertEquals(Set.of("<goal>generate-bridge</goal>", "<goal>extract-shared-types</goal>",
                "<goal>generate-shared-types</goal>", "<goal>strip-annotations</goal>"), goals);
    }

    /** Sets the mojo's private parameter fields (name, value pairs) and runs it. */
    static void run(AbstractMojo mojo, Object... params) throws Exception {
        // params alternate field name and value; getDeclaredField sees only fields declared on the
        // mojo's own class, and an odd count fails with an index error.
        for (int i = 0; i < params.length; i += 2) {
            Field f = mojo.getClass().getDeclaredField((String) params[i]);
            f.setAccessible(true);
            f.set(mojo, params[i + 1]);
        }
        mojo.execute();
    }

    /** Writes the sources under dir/src and compiles them, with those under moreRoots, into dir/classes. */
    static Path compile(Path dir, String classpath, Map<String, String> sources, Path... moreRoots)
            throws Exception {
        for (var s : sources.entrySet()) {
            Path file = dir.resolve("src").resolve(s.getKey());
            Files.createDirectories(file.getParent());
            Files.writeString(file, s.getValue());
        }
        // A mutable list, because source paths are appended below.
        List<String> args = new java.util.ArrayList<>(List.of("-d", dir.resolve("classes").toString(), "-cp", classpath));
        // dir/src is created even when sources is empty, so the walk works when only moreRoots
        // carry files, as in the shared-types test.
        for (Path root : Stream.concat(Stream.of(Files.createDirectories(dir.resolve("src"))), Stream.of(moreRoots)).toList()) {
            try (Stream<Path> files = Files.walk(root)) {
                files.filter(p -> p.toString().endsWith(".java")).forEach(p -> args.add(p.toString()));
            }
        }
        // Null streams make javac use the process's standard streams; exit code 0 means every file
        // compiled.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, args.toArray(String[]::new)));
        return dir.resolve("classes");
    }

    static String path(Class<?> c) {
        try {
            // The location URI is turned into a path so escaped characters, such as spaces in a
            // directory name, decode correctly.
            return Path.of(c.getProtectionDomain().getCodeSource().getLocation().toURI()).toString();
        } catch (java.net.URISyntaxException e) {
            throw new IllegalStateException(e);
        }
    }
}
