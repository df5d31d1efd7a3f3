/*
 * Windows SwtRuntime whose create returns a new WindowsTenant, passing every argument through
 * unchanged.
 */
package com.vaadin.swingbridge.swt.runtime;

import com.vaadin.swingbridge.swt.internal.SwtRuntime;
import com.vaadin.swingbridge.swt.internal.SwtTenant;
import com.vaadin.swingbridge.swt.internal.SwtTenantListener;

public final class WindowsRuntime implements SwtRuntime {

    /**
     * Nothing is checked or started here before the constructor runs.
     */
    @Override
    public SwtTenant create(String name, String mainClass, String[] args, ClassLoader appClassLoader,
            int width, int height, SwtTenantListener listener) {
        return new WindowsTenant(name, mainClass, args, appClassLoader, width, height, listener);
    }
}
