package com.vaadin.swingbridge.migration;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a static field as intentionally kept static.
 *
 * <p>Each annotated field states one of the {@link Reason} values below, with
 * an optional {@code note} explaining the rationale.
 *
 * <ol>
 *   <li>{@code IMMUTABLE_CONSTANT} -- immutable constant that never changes.</li>
 *   <li>{@code WORLD_GLOBAL_READ_MOSTLY} -- global state that is mostly read
 *       and rarely written.</li>
 *   <li>{@code JVM_INFRASTRUCTURE} -- JVM-level infrastructure.</li>
 *   <li>{@code COUNTER} -- counter shared across the JVM.</li>
 * </ol>
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.CLASS)
@Documented
public @interface IntentionallyStatic {

    /** Why this static field is intentionally retained. */
    Reason value();

    /** Rationale for retaining this static field. */
    String note() default "";

    /** Reasons to retain a static field. */
    enum Reason {
        /** Immutable constant; never changes. */
        IMMUTABLE_CONSTANT,

        /** Global state that is mostly read and rarely written. */
        WORLD_GLOBAL_READ_MOSTLY,

        /** JVM-level infrastructure. */
        JVM_INFRASTRUCTURE,

        /** Counter shared across the JVM. */
        COUNTER
    }
}
