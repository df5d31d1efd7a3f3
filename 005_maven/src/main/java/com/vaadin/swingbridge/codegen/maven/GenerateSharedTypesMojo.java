/*
 * Checks that the configured input JAR exists, passes it to DtoGenerator to write DTO sources for
 * the given package into the output directory, and then registers that directory as a compile
 * source root. Maven injects the four fields before execute runs. An IOException from generation
 * is rethrown as a MojoExecutionException, so the source root is added only after generation
 * succeeds.
 */
package com.vaadin.swingbridge.codegen.maven;

import com.vaadin.swingbridge.codegen.transform.DtoGenerator;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugins.annotations.LifecyclePhase;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;
import org.apache.maven.project.MavenProject;

/**
 * Maven plugin goal that generates DTO classes from the domain model.
 *
 * <pre>
 * {@code
 * <plugin>
 *   <groupId>com.vaadin.swingbridge</groupId>
 *   <artifactId>swingbridge-codegen-maven-plugin</artifactId>
 *   <executions>
 *     <execution>
 *       <goals><goal>generate-shared-types</goal></goals>
 *       <configuration>
 *         <inputJar>${project.build.directory}/original-${project.artifactId}-${project.version}-classes.jar</inputJar>
 *         <dtoPackage>com.example.project.dto</dtoPackage>
 *       </configuration>
 *     </execution>
 *   </executions>
 * </plugin>
 * }
 * </pre>
 */
@Mojo(name = "generate-shared-types",
        defaultPhase = LifecyclePhase.GENERATE_SOURCES)
public class GenerateSharedTypesMojo extends AbstractMojo {

    /**
     * Injected read-only by Maven and used only to register the generated sources for compilation.
     */
    @Parameter(defaultValue = "${project}", readonly = true, required = true)
    private MavenProject project;

    @Parameter(property = "swingbridge.inputJar", required = true)
    private File inputJar;

    @Parameter(property = "swingbridge.outputDir",
            defaultValue = "${project.build.directory}/generated-sources/swing-bridge-dto")
    private File outputDirectory;

    /**
     * The package name for generated DTO classes.
     */
    @Parameter(property = "swingbridge.dtoPackage", required = true)
    private String dtoPackage;

    @Override
    public void execute() throws MojoExecutionException {
        // Checked before any generation, so a wrong path stops the goal here with the path in the
        // message.
        if (!inputJar.exists()) {
            throw new MojoExecutionException("Input JAR does not exist: " + inputJar);
        }

        getLog().info("Generating DTOs from " + inputJar
                + " into package " + dtoPackage);

        try {
            var generator = new DtoGenerator();
            List<Path> generated = generator.generate(
                    inputJar.toPath(), outputDirectory.toPath(), dtoPackage);
            // The count is the size of the list the generator returns, which may be zero.
            getLog().info("Generated " + generated.size() + " DTO source files");
        } catch (IOException e) {
            throw new MojoExecutionException("Failed to generate DTOs", e);
        }

        // Also reached when the generated list is empty, so the directory is registered either
        // way.
        project.addCompileSourceRoot(outputDirectory.getAbsolutePath());
    }
}
