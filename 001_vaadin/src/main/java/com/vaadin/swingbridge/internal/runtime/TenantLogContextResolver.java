package com.vaadin.swingbridge.internal.runtime;

import com.vaadin.swingbridge.interop.SwingBridgeLogContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Built-in {@link SwingBridgeLogContext.Resolver} backed by the
 * {@link TenantLogIds} registry. Run id, session id and user are resolved
 * from the calling thread's tenant anchor; {@link #setUser} writes through to
 * {@link TenantLogIds#setIdentity}, and {@link #reportIncident} logs a warning
 * tagged with the current tenant's ids.
 */
final class TenantLogContextResolver implements SwingBridgeLogContext.Resolver {

    private static final Logger LOG = LoggerFactory.getLogger(TenantLogContextResolver.class);

    private static boolean installed;

    private TenantLogContextResolver() {
    }

    /**
     * Runs under the class monitor, so concurrent first callers install exactly one resolver. The
     * flag is never reset, so every later call does nothing.
     */
    static synchronized void installIfNeeded() {
        if (!installed) {
            SwingBridgeLogContext.install(new TenantLogContextResolver());
            installed = true;
        }
    }

    // --- Resolver contract ---

    @Override public String runId() { return TenantLogIds.currentRunId(); }

    @Override public String sessionId() { return TenantLogIds.currentSessionId(); }

    @Override
    public String userName() {
        // Identity is keyed by the composite session id. Outside a tenant thread there is no
        // session id, so this returns null.
        String sid = TenantLogIds.currentSessionId();
        return sid == null ? null : TenantLogIds.identityOf(sid);
    }

    @Override
    public void setUser(String name) {
        String sid = TenantLogIds.currentSessionId();
        // Outside a tenant thread the name is dropped without an error.
        if (sid != null) {
            TenantLogIds.setIdentity(sid, name);
        }
    }

    @Override
    public void reportIncident(String message, Throwable thrown) {
        LOG.warn("Swing app incident (run={}, session={}, user={}): {}",
                orDash(runId()), orDash(sessionId()), orDash(userName()), message, thrown);
    }

    /**
     * Missing ids print as "-" so the incident line keeps a fixed shape.
     */
    private static String orDash(String s) {
        return s != null ? s : "-";
    }
}
