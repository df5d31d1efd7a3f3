package com.vaadin.swingbridge.codegen.maven;

import com.vaadin.swingbridge.codegen.generator.BridgeCodeGenerator;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugins.annotations.LifecyclePhase;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;
import org.apache.maven.project.MavenProject;

/**
 * Maven plugin goal that generates bridge sources from the JARs found in the
 * applibs directory and adds them as a compile source root.
 *
 * <pre>
 * {@code
 * <plugin>
 *   <groupId>com.vaadin.swingbridge</groupId>
 *   <artifactId>swingbridge-codegen-maven-plugin</artifactId>
 *   <executions>
 *     <execution>
 *       <goals><goal>generate-bridge</goal></goals>
 *     </execution>
 *   </executions>
 * </plugin>
 * }
 * </pre>
 *
 * Generation is skipped when the applibs directory (by default
 * {@code applibs/} at the project root) contains no JAR files.
 */
@Mojo(name = "generate-bridge",
        defaultPhase = LifecyclePhase.GENERATE_SOURCES)
public class GenerateBridgeMojo extends AbstractMojo {

    @Parameter(defaultValue = "${project}", readonly = true, required = true)
    private MavenProject project;

    /**
     * Directory containing the JARs to scan.
     */
    @Parameter(property = "swingbridge.applibsDir",
            defaultValue = "${project.basedir}/applibs")
    private File applibsDir;

    /**
     * Output directory for generated bridge sources.
     */
    @Parameter(property = "swingbridge.outputDir",
            defaultValue = "${project.build.directory}/generated-sources/swing-bridge")
    private File outputDirectory;

    @Override
    public void execute() throws MojoExecutionException {
        List<Path> jarPaths = collectJarPaths();

        // With no JARs the goal only warns and returns. The generator is not run, and
        // outputDirectory is not added as a compile source root.
        if (jarPaths.isEmpty()) {
            getLog().warn("No JAR files found in " + applibsDir
                    + ". Skipping bridge generation.");
            return;
        }

        try {
            var generator = new BridgeCodeGenerator();
            List<Path> generated = generator.generate(jarPaths,
                    outputDirectory.toPath());

            // An empty result is not an error. Execution still falls through and registers the
            // output directory as a source root.
            if (generated.isEmpty()) {
                getLog().info("No @ExposedMethod or @VaadinCallback annotations found.");
            } else {
                getLog().info("Generated " + generated.size()
                        + " bridge source files in " + outputDirectory);
            }
        } catch (IOException e) {
            throw new MojoExecutionException("Failed to generate bridge sources", e);
        }

        // This is reached only after generation succeeded, because the IOException path throws
        // first. Registering the directory lets the compile phase pick up the generated sources.
        project.addCompileSourceRoot(outputDirectory.getAbsolutePath());
    }

    /**
     * Only direct children whose names end in ".jar" are collected. The match is case-sensitive,
     * so "x.JAR" is skipped, and subdirectories are not searched. A missing or non-directory
     * applibsDir, or a null result from listFiles, yields an empty list.
     */
    private List<Path> collectJarPaths() {
        List<Path> paths = new ArrayList<>();
        if (applibsDir.isDirectory()) {
            File[] jars = applibsDir.listFiles((dir, name) -> name.endsWith(".jar"));
            if (jars != null) {
                for (File jar : jars) {
                    paths.add(jar.toPath());
                }
            }
        }
        return paths;
    }
}
