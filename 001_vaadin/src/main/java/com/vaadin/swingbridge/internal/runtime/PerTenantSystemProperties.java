package com.vaadin.swingbridge.internal.runtime;

import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

/**
 * A {@link Properties} store installed as {@code System.properties} that keeps
 * per-tenant values for keys marked via {@link #markPerTenant}.
 * <p>
 * For unmarked keys, and for threads that are not below an
 * {@link IsolatedRootThreadGroup}, it behaves exactly like a plain
 * {@link Properties}. For marked keys on a tenant thread:
 * <ul>
 * <li>{@linkplain #getProperty read}: the tenant's own value is returned when
 *     it has written one; otherwise the inherited value.</li>
 * <li>{@linkplain #setProperty write}: the value lands in the tenant's
 *     side-table only, and the {@link #onPerTenantWrite registered listener}
 *     for the key is notified. The shared value is not changed.</li>
 * </ul>
 * <p>
 * Install through {@link #install()}.
 */
public final class PerTenantSystemProperties extends Properties {

    private static final long serialVersionUID = 1L;

    /**
     * Keys routed through the per-tenant side-table; read without a lock.
     */
    private final Set<String> perTenantKeys = ConcurrentHashMap.newKeySet();

    /**
     * Per-key listener fired by {@link #setProperty} after a tenant-scoped
     * write, with the writing tenant's root group and the value.
     */
    private final Map<String, BiConsumer<ThreadGroup, String>> perTenantWriteListeners =
            new ConcurrentHashMap<>();

    /**
     * Tenant-scoped values keyed weakly by the tenant's root group, so the
     * entries drop once the group is collected. Accessed under
     * {@code synchronized (this)}.
     */
    private final Map<ThreadGroup, Map<String, String>> tenantValues =
            new WeakHashMap<>();

    PerTenantSystemProperties(Properties initial) {
        // Snapshot-copy the current string properties.
        synchronized (initial) {
            // The lock on initial holds off its synchronized setters while names and values are
            // read, so the copy is a consistent snapshot.
            for (String name : initial.stringPropertyNames()) {
                String value = initial.getProperty(name);
                // Only non-null values are copied; a name whose value reads as null is dropped.
                if (value != null) {
                    // Goes through super so the copy fills the shared view, never a tenant slot.
                    super.setProperty(name, value);
                }
            }
        }
    }

    /**
     * Installs a {@link PerTenantSystemProperties} as the system properties if
     * not already present, returning the live store. Idempotent — when one is
     * already installed it is returned unchanged. The current system
     * properties are copied into the new store.
     */
    public static synchronized PerTenantSystemProperties install() {
        // Synchronized on the class so two concurrent first calls cannot each wrap and install a
        // store; the second one sees the first.
        Properties current = System.getProperties();
        if (current instanceof PerTenantSystemProperties existing) {
            return existing;
        }
        PerTenantSystemProperties installed = new PerTenantSystemProperties(
                current);
        // The new store is a snapshot; writes made to the old object after the copy are not seen.
        System.setProperties(installed);
        return installed;
    }

    /**
     * Mark a property key for per-tenant routing. Idempotent.
     *
     * @param key
     *            the property key to route per-tenant
     */
    public void markPerTenant(String key) {
        // Before a key is marked, tenant writes go to the shared view; marking does not move those
        // values into tenant slots.
        perTenantKeys.add(key);
    }

    /**
     * Register the listener fired by {@link #setProperty} after a tenant-scoped
     * write of {@code key}. A later registration for the same key replaces the
     * earlier one.
     */
    public void onPerTenantWrite(String key,
            BiConsumer<ThreadGroup, String> listener) {
        perTenantWriteListeners.put(key, listener);
    }

    /**
     * Tenant-scoped read. When the current thread is below a tenant root group
     * (see {@link #currentTenantAnchor()}) and the tenant has an entry for
     * {@code key}, return the scoped value. Otherwise fall through to the
     * inherited {@link Properties} read.
     *
     * @param key
     *            the property key
     * @return the scoped or inherited value
     */
    @Override
    public String getProperty(String key) {
        // Unmarked keys skip the thread-group walk and the lock entirely.
        if (!perTenantKeys.contains(key)) {
            return super.getProperty(key);
        }
        ThreadGroup anchor = currentTenantAnchor();
        if (anchor == null) {
            // Not a tenant thread — read the shared view.
            return super.getProperty(key);
        }
        // tenantValues is a WeakHashMap, which is not thread-safe, so every access holds this
        // monitor.
        synchronized (this) {
            Map<String, String> tenant = tenantValues.get(anchor);
            if (tenant != null && tenant.containsKey(key)) {
                return tenant.get(key);
            }
        }
        // Tenant has not written its own value yet — use the inherited one.
        return super.getProperty(key);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getProperty(String key, String defaultValue) {
        String value = getProperty(key);
        // Goes through the tenant-aware read; the default applies only when neither the tenant
        // slot nor the shared view has a value.
        return value != null ? value : defaultValue;
    }

    /**
     * Tenant-scoped write. When the current thread is below a tenant root group
     * and {@code key} is marked per-tenant, the value lands in the tenant's
     * scoped slot and the registered listener fires; the shared value is not
     * changed. Otherwise the write is a plain {@link Properties} write.
     *
     * @param key
     *            the property key
     * @param value
     *            the value to write
     * @return the previous scoped value for a tenant write, otherwise the
     *         previous shared value
     */
    @Override
    public Object setProperty(String key, String value) {
        if (!perTenantKeys.contains(key)) {
            return super.setProperty(key, value);
        }
        ThreadGroup anchor = currentTenantAnchor();
        if (anchor == null) {
            return super.setProperty(key, value);
        }
        Object previous;
        synchronized (this) {
            // Created on a tenant's first write; keyed by the root group, so all threads of one
            // tenant share the same slot.
            Map<String, String> tenant = tenantValues.computeIfAbsent(anchor,
                    k -> new ConcurrentHashMap<>());
            // The tenant's own earlier value, null on its first write even when a shared value
            // exists.
            previous = tenant.put(key, value);
        }
        // Notify with the writing tenant's root group.
        BiConsumer<ThreadGroup, String> listener = perTenantWriteListeners
                .get(key);
        // Runs on the writing thread after the lock is released, so a listener can read or write
        // properties without holding this store's monitor.
        if (listener != null) {
            listener.accept(anchor, value);
        }
        return previous;
    }

    private static ThreadGroup currentTenantAnchor() {
        return IsolatedRootThreadGroup.currentAnchor();
    }

}
