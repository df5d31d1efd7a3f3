package com.vaadin.modernization.swing.bridge.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method to be exposed for use in server side bridge. Remember that JDK
 * classes are not scanned, and public methods are not exposed unless marked
 * with this or a similar annotation.
 */
@Target({ ElementType.METHOD })
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface ExposedMethod {

    /**
     * Defines the type of invocation available on server side. The change
     * propagates to server in next round trip. If your method is important
     * enough that you need it implemented as a JSONRPC call, not just
     * asynchronous batch it needs to be marked with other than
     * {@link Invocation#SYNC}
     *
     * @return the invocation type, {@link Invocation#SYNC} by default
     */
    Invocation invocation() default Invocation.SYNC;

}
