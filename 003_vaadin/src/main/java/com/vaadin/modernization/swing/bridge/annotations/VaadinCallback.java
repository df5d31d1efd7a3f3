package com.vaadin.modernization.swing.bridge.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Notifies UI when there is a response from vaadin side. In order to reference server->client call you must
 * use a class literal ('class') in annotation parameter to ensure correct type.
 *
 */
@Target({ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface VaadinCallback {

    /**
     * Class to implement the annotation for.
     *
     * @return the observed class
     */
    Class<?> observerFor();

    /**
     * Defines how to dispatch the actual method call. Should return be
     * deterministic of some work to pass as a runnable to the calling thread
     * and it should use the default value.
     * <p>
     * There are some situations where the order of execution against other UI
     * things is not desired but it should happen immediately. See the different
     * values for behavior and allowed use cases. The values in the
     * {@link Dispatch} enum are designed so that it they block something there
     * is no need to add the custom dispatch.
     *
     * @return dispatch with default as minimal blocking
     */
    Dispatch dispatch() default Dispatch.ACCESS;

}
