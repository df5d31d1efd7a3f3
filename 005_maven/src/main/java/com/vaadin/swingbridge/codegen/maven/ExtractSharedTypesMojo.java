package com.vaadin.swingbridge.codegen.maven;

import com.vaadin.swingbridge.codegen.transform.SharedTypeExtractor;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugins.annotations.LifecyclePhase;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;

/**
 * Maven plugin goal that extracts shared/DTO classes from a full JAR into a smaller
 * domain-only JAR for the bridge server.
 *
 * <pre>
 * {@code
 * <plugin>
 *   <groupId>com.vaadin.swingbridge</groupId>
 *   <artifactId>swingbridge-codegen-maven-plugin</artifactId>
 *   <executions>
 *     <execution>
 *       <goals><goal>extract-shared-types</goal></goals>
 *       <configuration>
 *         <inputJar>${project.build.directory}/original-${artifactId}-${version}-classes.jar</inputJar>
 *         <outputJar>${project.build.directory}/${artifactId}-${version}-domain.jar</outputJar>
 *         <includePackages>
 *           <includePackage>com.example.project.domain</includePackage>
 *           <includePackage>com.example.project.dto</includePackage>
 *         </includePackages>
 *       </configuration>
 *     </execution>
 *   </executions>
 * </plugin>
 * }
 * </pre>
 */
@Mojo(name = "extract-shared-types",
        defaultPhase = LifecyclePhase.GENERATE_SOURCES)
public class ExtractSharedTypesMojo extends AbstractMojo {

    @Parameter(property = "swingbridge.inputJar", required = true)
    private File inputJar;

    @Parameter(property = "swingbridge.outputJar", required = true)
    private File outputJar;

    /**
     * Packages to include in the output JAR. An empty list is passed on
     * when not configured.
     */
    @Parameter(property = "swingbridge.includePackages")
    private List<String> includePackages;

    @Override
    public void execute() throws MojoExecutionException {
        // Fail fast with a build error naming the missing file, before any extractor is created or
        // output is written.
        if (!inputJar.exists()) {
            throw new MojoExecutionException("Input JAR does not exist: " + inputJar);
        }

        getLog().info("Extracting shared types from "
                + inputJar + " -> " + outputJar);

        try {
            var extractor = new SharedTypeExtractor();
            // When includePackages is not configured, Maven leaves the field null. It is replaced
            // with an empty list here, so the extractor never receives null.
            extractor.extract(inputJar.toPath(), outputJar.toPath(),
                    includePackages != null ? includePackages : List.of());
            getLog().info("Extracted domain JAR written to " + outputJar);
        } catch (IOException e) {
            // Wrapping the IOException in MojoExecutionException makes Maven report a build error,
            // with the original exception kept as the cause.
            throw new MojoExecutionException("Failed to extract shared types", e);
        }
    }
}
