package com.vaadin.swingbridge.migration.tool.guardrails;

import com.tngtech.archunit.core.domain.JavaClass;
import com.tngtech.archunit.core.domain.JavaClasses;
import com.tngtech.archunit.core.domain.JavaCodeUnit;
import com.tngtech.archunit.core.domain.JavaField;
import com.tngtech.archunit.core.domain.JavaMethodCall;
import com.tngtech.archunit.core.domain.JavaModifier;
import com.tngtech.archunit.core.importer.ClassFileImporter;
import com.tngtech.archunit.core.importer.ImportOption;
import com.tngtech.archunit.lang.ArchCondition;
import com.tngtech.archunit.lang.ArchRule;
import com.tngtech.archunit.lang.ConditionEvents;
import com.tngtech.archunit.lang.SimpleConditionEvent;
import com.vaadin.swingbridge.migration.IntentionallyStatic;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static com.tngtech.archunit.lang.syntax.ArchRuleDefinition.classes;
import static com.tngtech.archunit.lang.syntax.ArchRuleDefinition.fields;

/**
 * ArchUnit rules for application code that runs once per browser session in one shared JVM.
 *
 * <ol>
 *   <li>Static state: a static field that is not final, or is final but holds an array, a
 *       collection, a map or a {@code java.util.concurrent.atomic} type, is shared by every
 *       session; fields annotated with {@link IntentionallyStatic} are exempt.</li>
 *   <li>Static components: a static field must not hold an AWT/Swing component (a
 *       {@link Component} or an array of them).</li>
 *   <li>JVM exit: no calls to {@code System.exit}, {@code Runtime.exit} or {@code Runtime.halt},
 *       except in {@code main(String[])} methods once allowed, and in the classes (and their
 *       nested classes) allowed by name.</li>
 * </ol>
 */
public final class GuardrailEngine {

    private final JavaClasses classes;
    private final Set<String> exitAllowedClasses = new LinkedHashSet<>();
    private boolean exitAllowedInMainMethods;

    /**
     * Imports the production classes (test class folders left out) of the given packages and
     * their subpackages from the class path.
     */
    public GuardrailEngine(String[] rootPackages) {
        this(new ClassFileImporter()
                .withImportOption(ImportOption.Predefined.DO_NOT_INCLUDE_TESTS)
                .importPackages(rootPackages));
    }

    private GuardrailEngine(JavaClasses classes) {
        this.classes = classes;
    }

    /** Creates an engine over classes the caller has already imported. */
    public static GuardrailEngine forImportedClasses(JavaClasses classes) {
        return new GuardrailEngine(classes);
    }

    /** Exempts calls made directly in {@code main(String[])} methods from the JVM-exit rule. */
    public void allowSystemExitInMainMethods() {
        exitAllowedInMainMethods = true;
    }

    /** Exempts the named classes and their nested classes from the JVM-exit rule. */
    public void allowSystemExitIn(String... fullyQualifiedClassNames) {
        exitAllowedClasses.addAll(Arrays.asList(fullyQualifiedClassNames));
    }

    /** Every violation of the three rules, one readable line each; empty when all pass. */
    public List<String> violations() {
        List<String> all = new ArrayList<>();
        for (ArchRule rule : List.of(staticStateRule(), staticComponentsRule(), jvmExitRule())) {
            all.addAll(rule.evaluate(classes).getFailureReport().getDetails());
        }
        return all;
    }

    /** Throws ArchUnit's {@link AssertionError} if the static-state rule is violated. */
    public void checkStaticState() {
        staticStateRule().check(classes);
    }

    /** Throws ArchUnit's {@link AssertionError} if the static-components rule is violated. */
    public void checkStaticComponents() {
        staticComponentsRule().check(classes);
    }

    /** Throws ArchUnit's {@link AssertionError} if the JVM-exit rule is violated. */
    public void checkJvmExit() {
        jvmExitRule().check(classes);
    }

    private ArchRule staticStateRule() {
        return fields().that().areStatic()
                .should(new ArchCondition<JavaField>(
                        "be final and not hold a mutable array, collection, map or atomic, "
                                + "unless annotated with @IntentionallyStatic") {
                    @Override
                    public void check(JavaField field, ConditionEvents events) {
                        // Compiler-made fields ($VALUES, $assertionsDisabled, $SwitchMap$...) are
                        // not the application's state.
                        if (field.getModifiers().contains(JavaModifier.SYNTHETIC)
                                || field.isAnnotatedWith(IntentionallyStatic.class)) {
                            return;
                        }
                        String problem;
                        if (!field.getModifiers().contains(JavaModifier.FINAL)) {
                            problem = " is static and not final";
                        } else if (isMutableType(field.getRawType())) {
                            problem = " is static and holds a mutable " + field.getRawType().getName();
                        } else {
                            return;
                        }
                        events.add(SimpleConditionEvent.violated(field, field.getDescription() + problem
                                + ": state shared by all sessions (or annotate it @IntentionallyStatic)"));
                    }
                })
                .allowEmptyShould(true)
                .because("every browser session runs its own copy of the application in the same JVM");
    }

    private ArchRule staticComponentsRule() {
        return fields().that().areStatic()
                .should(new ArchCondition<JavaField>("not hold an AWT/Swing component") {
                    @Override
                    public void check(JavaField field, ConditionEvents events) {
                        if (field.getRawType().getBaseComponentType().isAssignableTo(Component.class)) {
                            events.add(SimpleConditionEvent.violated(field, field.getDescription()
                                    + " is static and holds an AWT/Swing component ("
                                    + field.getRawType().getName() + "): one component for all sessions"));
                        }
                    }
                })
                .allowEmptyShould(true)
                .because("every browser session needs its own components");
    }

    private ArchRule jvmExitRule() {
        return classes()
                .should(new ArchCondition<JavaClass>("not call System.exit, Runtime.exit or Runtime.halt") {
                    @Override
                    public void check(JavaClass javaClass, ConditionEvents events) {
                        if (isExitAllowedIn(javaClass)) {
                            return;
                        }
                        for (JavaMethodCall call : javaClass.getMethodCallsFromSelf()) {
                            if (isJvmExit(call) && !(exitAllowedInMainMethods && isMainMethod(call.getOrigin()))) {
                                events.add(SimpleConditionEvent.violated(call, call.getDescription()
                                        + ": stops the JVM of all sessions"));
                            }
                        }
                    }
                })
                .allowEmptyShould(true)
                .because("every browser session runs its own copy of the application in the same JVM");
    }

    private static boolean isMutableType(JavaClass type) {
        return type.isArray()
                || type.isAssignableTo(Collection.class)
                || type.isAssignableTo(Map.class)
                || type.getPackageName().equals("java.util.concurrent.atomic");
    }

    private static boolean isJvmExit(JavaMethodCall call) {
        String owner = call.getTargetOwner().getName();
        String name = call.getName();
        return owner.equals("java.lang.System") && name.equals("exit")
                || owner.equals("java.lang.Runtime") && (name.equals("exit") || name.equals("halt"));
    }

    private static boolean isMainMethod(JavaCodeUnit codeUnit) {
        return codeUnit.getName().equals("main")
                && codeUnit.getRawParameterTypes().size() == 1
                && codeUnit.getRawParameterTypes().get(0).isEquivalentTo(String[].class);
    }

    private boolean isExitAllowedIn(JavaClass javaClass) {
        String name = javaClass.getName();
        for (String allowed : exitAllowedClasses) {
            if (name.equals(allowed) || name.startsWith(allowed + "$")) {
                return true;
            }
        }
        return false;
    }
}
