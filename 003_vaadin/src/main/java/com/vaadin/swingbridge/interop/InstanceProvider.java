package com.vaadin.swingbridge.interop;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method on the bridged target class that supplies the
 * <i>singleton</i> instance used by the bridge.
 *
 * @see Discovery#SINGLETON
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface InstanceProvider {
}
