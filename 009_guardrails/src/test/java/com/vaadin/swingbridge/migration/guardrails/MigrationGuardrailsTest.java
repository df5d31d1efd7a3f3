/*
 * Tests the migration guardrails against small sample classes, each made to break one rule or
 * none. guardrailsFor imports only the listed classes, so each check sees exactly those samples. A
 * failing check or run throws an AssertionError whose message is searched for the offending
 * members. The allow methods return the guardrails, so they chain before the check.
 */
package com.vaadin.swingbridge.migration.guardrails;

import com.tngtech.archunit.core.importer.ClassFileImporter;
import com.vaadin.swingbridge.migration.guardrails.samples.CleanSample;
import com.vaadin.swingbridge.migration.guardrails.samples.IntentionallyStaticSample;
import com.vaadin.swingbridge.migration.guardrails.samples.JvmExitSample;
import com.vaadin.swingbridge.migration.guardrails.samples.MainExitSample;
import com.vaadin.swingbridge.migration.guardrails.samples.MutableStaticSample;
import com.vaadin.swingbridge.migration.guardrails.samples.StaticComponentSample;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MigrationGuardrailsTest {

    private static MigrationGuardrails guardrailsFor(Class<?>... samples) {
        return MigrationGuardrails.forImportedClasses(new ClassFileImporter().importClasses(samples));
    }

    private static void assertMentions(AssertionError error, String... parts) {
        for (String part : parts) {
            // The message is built only when the assertion fails.
            assertTrue(error.getMessage().contains(part), () -> part + " missing in:\n" + error.getMessage());
        }
    }

    @Test
    void cleanClassesPass() {
        // Mode is listed too, so the enum's own class, with its compiler-made fields, is checked
        // as well.
        guardrailsFor(CleanSample.class, CleanSample.Mode.class).run();
    }

    @Test
    void productionPackagesPassAndTestClassesAreLeftOut() {
        // The samples under this root sit in the test tree, so they are not scanned.
        new MigrationGuardrails("com.vaadin.swingbridge.migration").run();
    }

    @Test
    void mutableStaticStateFails() {
        AssertionError error = assertThrows(AssertionError.class,
                () -> guardrailsFor(MutableStaticSample.class).checkStaticState());
        // Both the non-final int and the final List are reported; the closing > matches the end of
        // each field's description.
        assertMentions(error, "MutableStaticSample.counter>", "MutableStaticSample.NAMES>");
    }

    @Test
    void intentionallyStaticFieldsAreExempt() {
        guardrailsFor(IntentionallyStaticSample.class).checkStaticState();
    }

    @Test
    void staticComponentFails() {
        AssertionError error = assertThrows(AssertionError.class,
                () -> guardrailsFor(StaticComponentSample.class).checkStaticComponents());
        // The message names both the field and the component type it holds.
        assertMentions(error, "StaticComponentSample.PANEL>", "javax.swing.JPanel");
    }

    @Test
    void jvmExitFails() {
        AssertionError error = assertThrows(AssertionError.class,
                () -> guardrailsFor(JvmExitSample.class).checkJvmExit());
        assertMentions(error, "JvmExitSample.quit()> calls method <java.lang.System.exit(int)>",
                "JvmExitSample.exit()> calls method <java.lang.Runtime.exit(int)>",
                "JvmExitSample.halt()> calls method <java.lang.Runtime.halt(int)>");
    }

    @Test
    void mainMethodsAreExemptOnceAllowed() {
        assertThrows(AssertionError.class, () -> guardrailsFor(MainExitSample.class).checkJvmExit());
        guardrailsFor(MainExitSample.class).allowSystemExitInMainMethods().checkJvmExit();
        // Allowing main methods does not exempt JvmExitSample, whose three calls sit in ordinary
        // methods.
        assertThrows(AssertionError.class,
                () -> guardrailsFor(JvmExitSample.class).allowSystemExitInMainMethods().checkJvmExit());
    }

    @Test
    void classesAllowedByNameAreExempt() {
        // Allowing both classes by name exempts all of their calls without allowing main methods.
        guardrailsFor(JvmExitSample.class, MainExitSample.class)
                .allowSystemExitIn(JvmExitSample.class.getName(), MainExitSample.class.getName())
                .checkJvmExit();
    }

    @Test
    void runListsEveryViolation() {
        AssertionError error = assertThrows(AssertionError.class, () -> guardrailsFor(
                MutableStaticSample.class, StaticComponentSample.class, JvmExitSample.class).run());
        // Expects six violation blocks separated by blank lines. counter and NAMES break the
        // static-state rule, PANEL holds a component, and quit, exit and halt each stop the JVM.
        // PANEL is final and not a collection, so the static-state rule does not flag it.
        assertEquals(6, error.getMessage().split("\n\n").length, error.getMessage());
    }
}
