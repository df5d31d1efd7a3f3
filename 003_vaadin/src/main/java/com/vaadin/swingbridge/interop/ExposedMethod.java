package com.vaadin.swingbridge.interop;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method on the <i>target</i> side of a bridged class as callable
 * from the Vaadin side.
 *
 * @see Invocation
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface ExposedMethod {

  /**
   * Transport mode. Defaults to {@link Invocation#SYNC}.
   *
   * @return the invocation mode
   */
  Invocation invocation() default Invocation.SYNC;
}
