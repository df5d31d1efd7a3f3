package com.vaadin.swingbridge.interop;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method on the <i>target</i> side of a bridged class as a
 * callback that receives Vaadin-side events.
 *
 * @see Dispatch
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface VaadinCallback {

  /**
   * The Vaadin-side observer type this method handles.
   *
   * @return the observer type
   */
  Class<?> observerFor();

  /**
   * Threading mode. Defaults to {@link Dispatch#ACCESS}.
   *
   * @return the dispatch mode
   */
  Dispatch dispatch() default Dispatch.ACCESS;
}
