package com.vaadin.modernization.swing.bridge.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * By adding this annotation on method you can provide a non-default constructor
 * for the given class. It is often necessary to use this in code that cannot be
 * required because it may be used in constructor. For example if some of the
 * fields couldn't be required yet in constructor.
 *
 */
@Target({ ElementType.METHOD })
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface InstanceProvider {
}
