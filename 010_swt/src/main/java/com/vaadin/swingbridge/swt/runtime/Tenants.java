package com.vaadin.swingbridge.swt.runtime;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.swt.widgets.Display;

/**
 * Registry mapping the {@link ThreadGroup} of the threads running a tenant to
 * its {@link WindowsTenant}, so code on those threads (or on threads in nested
 * groups) can find the tenant and its default {@link Display}.
 */
public final class Tenants {

    /**
     * Concurrent because tenants register and unregister on different threads than the ones that
     * look them up.
     */
    private static final Map<ThreadGroup, WindowsTenant> BY_GROUP = new ConcurrentHashMap<>();

    private Tenants() {
    }

    static void register(ThreadGroup group, WindowsTenant tenant) {
        BY_GROUP.put(group, tenant);
    }

    static void unregister(ThreadGroup group) {
        BY_GROUP.remove(group);
    }

    /** The tenant running on the calling thread, or {@code null}. */
    static WindowsTenant current() {
        // The nearest registered group wins, so a tenant registered on a nested group shadows one
        // on an enclosing group. The loop ends at the root group, whose parent is null.
        for (ThreadGroup g = Thread.currentThread().getThreadGroup(); g != null; g = g.getParent()) {
            WindowsTenant t = BY_GROUP.get(g);
            if (t != null) {
                return t;
            }
        }
        return null;
    }

    /**
     * The current tenant's default {@link Display}, or {@code null} if the
     * calling thread isn't part of one.
     */
    public static Display defaultDisplay() {
        WindowsTenant t = current();
        return t == null ? null : t.defaultDisplay();
    }
}
