package com.vaadin.swingbridge.migration.guardrails;

import com.tngtech.archunit.core.domain.JavaClasses;
import com.vaadin.swingbridge.migration.tool.guardrails.GuardrailEngine;

import java.util.List;

/**
 * Fluent test-scope entry point for the migration guardrail checks.
 *
 * <p>The {@link #run() run()} method throws an
 * {@link AssertionError AssertionError} listing every violation found;
 * the per-rule methods remain available for running single checks.
 */
public final class MigrationGuardrails {

    private final GuardrailEngine engine;

    /**
     * Creates a guardrails instance over the given root packages.
     *
     * @param rootPackage the first source package to scan
     * @param moreRootPackages further source packages to scan
     */
    public MigrationGuardrails(String rootPackage, String... moreRootPackages) {
        // The required first root goes in slot 0 and the varargs follow, so at least one package
        // is always scanned; ("a", "b", "c") gives ["a", "b", "c"].
        String[] roots = new String[moreRootPackages.length + 1];
        roots[0] = rootPackage;
        System.arraycopy(moreRootPackages, 0, roots, 1, moreRootPackages.length);
        this.engine = new GuardrailEngine(roots);
    }

    /**
     * Lets forImportedClasses wrap an engine built from existing classes instead of root package
     * names.
     */
    private MigrationGuardrails(GuardrailEngine engine) {
        this.engine = engine;
    }

    /**
     * Creates a guardrails instance over <em>already imported</em> classes.
     *
     * @param alreadyImported the ArchUnit-imported production classes
     * @return a guardrails instance backed by the given classes
     */
    static MigrationGuardrails forImportedClasses(JavaClasses alreadyImported) {
        return new MigrationGuardrails(GuardrailEngine.forImportedClasses(alreadyImported));
    }

    /**
     * Exempts every {@code main(String[])} method in the scanned scope from
     * the JVM-exit rule.
     *
     * @return this builder
     */
    public MigrationGuardrails allowSystemExitInMainMethods() {
        engine.allowSystemExitInMainMethods();
        // Returns this so exemptions can be chained before run().
        return this;
    }

    /**
     * Exempts the named classes from the JVM-exit rule.
     *
     * @param fullyQualifiedClassNames classes allowed to call JVM-exit APIs
     * @return this builder
     */
    public MigrationGuardrails allowSystemExitIn(String... fullyQualifiedClassNames) {
        engine.allowSystemExitIn(fullyQualifiedClassNames);
        return this;
    }

    /**
     * Runs all rules.
     *
     * @throws AssertionError listing all violations, if there are any
     */
    public void run() {
        // All violations are collected before failing, so one run reports every broken rule.
        List<String> all = engine.violations();
        if (!all.isEmpty()) {
            // Violations are separated by a blank line so multi-line messages stay
            // distinguishable; nothing is thrown when the list is empty.
            throw new AssertionError(String.join("\n\n", all));
        }
    }

    /** Runs the static-state rule. */
    public void checkStaticState() {
        engine.checkStaticState();
    }

    /** Runs the static-components rule. */
    public void checkStaticComponents() {
        engine.checkStaticComponents();
    }

    /** Runs the JVM-exit rule. */
    public void checkJvmExit() {
        engine.checkJvmExit();
    }
}
