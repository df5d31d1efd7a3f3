package com.vaadin.swingbridge.codegen.maven;

import com.vaadin.swingbridge.codegen.transform.AnnotationStripper;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugins.annotations.LifecyclePhase;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;

/**
 * Maven plugin goal that strips annotations of the configured namespaces
 * (by default JPA/EJB/JAXB) from a JAR at build time.
 *
 * <pre>
 * {@code
 * <plugin>
 *   <groupId>com.vaadin.swingbridge</groupId>
 *   <artifactId>swingbridge-codegen-maven-plugin</artifactId>
 *   <executions>
 *     <execution>
 *       <goals><goal>strip-annotations</goal></goals>
 *       <configuration>
 *         <inputJar>${project.build.directory}/original-${project.artifactId}-${project.version}-classes.jar</inputJar>
 *         <outputJar>${project.build.directory}/${project.artifactId}-${project.version}-stripped-classes.jar</outputJar>
 *         <stripNamespaces>
 *           <stripNamespace>javax.persistence</stripNamespace>
 *           <stripNamespace>javax.ejb</stripNamespace>
 *           <stripNamespace>javax.xml.bind</stripNamespace>
 *         </stripNamespaces>
 *       </configuration>
 *     </execution>
 *   </executions>
 * </plugin>
 * }
 * </pre>
 */
@Mojo(name = "strip-annotations",
        defaultPhase = LifecyclePhase.GENERATE_SOURCES)
public class StripAnnotationsMojo extends AbstractMojo {

    @Parameter(property = "swingbridge.inputJar", required = true)
    private File inputJar;

    @Parameter(property = "swingbridge.outputJar", required = true)
    private File outputJar;

    /**
     * Annotation namespaces to strip. Falls back to javax.persistence,
     * javax.ejb and javax.xml.bind when not configured or empty.
     */
    @Parameter(property = "swingbridge.stripNamespaces")
    private List<String> stripNamespaces;

    @Override
    public void execute() throws MojoExecutionException {
        // Fail fast with a build error naming the missing file, before the defaults are applied or
        // the stripper runs.
        if (!inputJar.exists()) {
            throw new MojoExecutionException("Input JAR does not exist: " + inputJar);
        }

        // Null and empty are both replaced by the three defaults. An explicitly empty list
        // therefore cannot mean "strip nothing". The field itself is overwritten, so the later log
        // line and the stripper see the same effective list.
        if (stripNamespaces == null || stripNamespaces.isEmpty()) {
            stripNamespaces = List.of("javax.persistence", "javax.ejb", "javax.xml.bind");
        }

        getLog().info("Stripping annotations from " + inputJar + " -> " + outputJar);
        // This logs the effective namespace list after defaulting, not the raw configuration.
        getLog().info("Namespaces to strip: " + stripNamespaces);

        try {
            var stripper = new AnnotationStripper();
            stripper.strip(inputJar.toPath(), outputJar.toPath(), stripNamespaces);
            getLog().info("Stripped JAR written to " + outputJar);
        } catch (IOException e) {
            // Wrapping the IOException makes Maven report a build error, with the original
            // exception kept as the cause.
            throw new MojoExecutionException("Failed to strip annotations", e);
        }
    }
}
