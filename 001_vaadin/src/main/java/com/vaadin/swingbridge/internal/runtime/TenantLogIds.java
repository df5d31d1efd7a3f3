package com.vaadin.swingbridge.internal.runtime;

import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Cross-tenant log-correlation registry.
 *
 * <p><b>Run id ({@link #register(ThreadGroup)} /
 * {@link #runIdOf(ThreadGroup)}).</b> A short random id assigned once per
 * tenant anchor {@link ThreadGroup}. It is looked up by
 * {@link TenantPrefixingOutputStream} for every emitted line, so the lookup is
 * a plain map access.</p>
 *
 * <p>The id-to-tenant mapping uses a {@link WeakHashMap} keyed by
 * {@link ThreadGroup}, so entries disappear once a tenant's ThreadGroup is no
 * longer referenced.</p>
 *
 * <p><b>User identity.</b> A free-form identity provided by the Swing app via
 * {@link #setIdentity} (or by writing {@link #IDENTITY_PROPERTY}) is stored
 * keyed by the composite session id ({@code vaadinSessionId|...}), which is
 * the anchor ThreadGroup's name. Whether it appears in tenant log prefixes is
 * controlled by {@link #userInLogsEnabled()}.</p>
 */
public final class TenantLogIds {

    private static final Logger LOG = LoggerFactory.getLogger(TenantLogIds.class);

    /**
     * The system-property key the guest writes to set its user identity. It
     * is registered as a per-tenant key by {@link #bindIdentityProperty}.
     */
    public static final String IDENTITY_PROPERTY = "swingbridge.log.user";

    /**
     * System property that enables including the user identity in tenant log
     * output. Default false.
     */
    public static final String INCLUDE_USER_PROPERTY = "swingbridge.includeUserInLogs";

    private static final int RUN_ID_LENGTH = 6;
    /**
     * 36 symbols over 6 characters gives 36^6 = 2,176,782,336 possible ids. Each id is drawn
     * independently, with no check against ids already issued.
     */
    private static final char[] RUN_ID_ALPHABET = "0123456789abcdefghijklmnopqrstuvwxyz".toCharArray();

    /**
     * WeakHashMap is not thread-safe, hence the synchronized wrapper. Code that iterates it must
     * hold the wrapper's own monitor, as runIdOfSession does.
     */
    private static final Map<ThreadGroup, String> RUN_IDS =
            Collections.synchronizedMap(new WeakHashMap<>());

    /** User identities keyed by composite session id (the anchor ThreadGroup name). */
    private static final Map<String, String> IDENTITIES = new ConcurrentHashMap<>();

    private TenantLogIds() {
    }

    /** Assigns (or returns the existing) run id for {@code anchor}. Idempotent. */
    static String register(ThreadGroup anchor) {
        // The synchronized wrapper runs computeIfAbsent under its lock, so concurrent register
        // calls for one anchor all get the same id.
        return RUN_IDS.computeIfAbsent(anchor, k -> newRunId());
    }

    /** Returns the run id registered for {@code anchor}, or null if none. */
    static String runIdOf(ThreadGroup anchor) {
        return RUN_IDS.get(anchor);
    }

    /** Returns the identity registered for {@code anchor}, or null. */
    static String userPrincipalOf(ThreadGroup anchor) {
        // A null anchor yields null rather than throwing.
        return anchor == null ? null : identityOf(anchor.getName());
    }

    /** Whether the user-in-logs feature is enabled via system property. */
    public static boolean userInLogsEnabled() {
        // Re-read on every call, so changing the property at runtime affects the next emitted
        // line. It is only true when the value is "true", ignoring case.
        return Boolean.getBoolean(INCLUDE_USER_PROPERTY);
    }

    // --- Reads for the current thread's tenant ---

    /** The current tenant's run id, or null outside a tenant thread. */
    public static String currentRunId() {
        ThreadGroup a = IsolatedRootThreadGroup.currentAnchor();
        return a == null ? null : RUN_IDS.get(a);
    }

    /** Composite session id of the current tenant, or null. */
    public static String currentSessionId() {
        ThreadGroup a = IsolatedRootThreadGroup.currentAnchor();
        return a == null ? null : a.getName();
    }

    /** The identity the guest provided for the current tenant, or null. */
    public static String currentUserPrincipal() {
        String sid = currentSessionId();
        return sid == null ? null : identityOf(sid);
    }

    /**
     * Sets the user identity for a composite session id; {@code null} or blank
     * clears it. When a run id is known for that session, the assignment is
     * logged.
     */
    public static void setIdentity(String compositeSessionId, String identity) {
        // A null or blank identity clears the entry instead of storing it. compositeSessionId must
        // be non-null, because ConcurrentHashMap rejects null keys.
        if (identity == null || identity.isBlank()) {
            IDENTITIES.remove(compositeSessionId);
        } else {
            IDENTITIES.put(compositeSessionId, identity);
            // Resolve the run id from the session's anchor so the log line can be correlated.
            String runId = runIdOfSession(compositeSessionId);
            // Only logged when some registered anchor carries this session name. Otherwise the
            // identity is stored silently.
            if (runId != null) {
                LOG.info("Swing app run {}: user={} (session {})", runId, identity, compositeSessionId);
            }
        }
    }

    /** Returns the identity for a composite session id, or null. */
    static String identityOf(String compositeSessionId) {
        return IDENTITIES.get(compositeSessionId);
    }

    /**
     * Registers {@link #IDENTITY_PROPERTY} as a per-tenant key whose writes set
     * the writing tenant's identity.
     */
    static void bindIdentityProperty() {
        bindIdentityProperty(PerTenantSystemProperties.install());
    }

    static void bindIdentityProperty(PerTenantSystemProperties props) {
        props.markPerTenant(IDENTITY_PROPERTY);
        // The write listener receives the writing tenant's anchor. The anchor's name is the
        // composite session id the identity is keyed by.
        props.onPerTenantWrite(IDENTITY_PROPERTY, (anchor, v) -> setIdentity(anchor.getName(), v));
    }

    /** Drops all identities belonging to a Vaadin session. */
    static void clearForVaadinSession(String vaadinSessionId) {
        // Compares only the part before the first '|'. For "abc", both "abc|x" and "abc" are
        // removed, but "abcd|x" is kept.
        IDENTITIES.keySet().removeIf(k -> vaadinSessionIdOf(k).equals(vaadinSessionId));
    }

    /** Reverse map: composite session-id -> run id via the anchor lookup. */
    private static String runIdOfSession(String compositeSessionId) {
        // Holding the wrapper's monitor keeps the iteration consistent with concurrent register
        // calls. The scan is linear in the number of live anchors. If two anchors share a name,
        // the first one met wins, and WeakHashMap's order is unspecified.
        synchronized (RUN_IDS) {
            for (Map.Entry<ThreadGroup, String> e : RUN_IDS.entrySet()) {
                if (e.getKey().getName().equals(compositeSessionId)) {
                    return e.getValue();
                }
            }
        }
        return null;
    }

    private static String vaadinSessionIdOf(String compositeSessionId) {
        // For example, "s1|main" gives "s1". A string without '|' is returned whole.
        int bar = compositeSessionId.indexOf('|');
        return bar >= 0 ? compositeSessionId.substring(0, bar) : compositeSessionId;
    }

    private static String newRunId() {
        // These ids only correlate log lines. ThreadLocalRandom avoids contention between threads.
        ThreadLocalRandom rnd = ThreadLocalRandom.current();
        StringBuilder sb = new StringBuilder(RUN_ID_LENGTH);
        for (int i = 0; i < RUN_ID_LENGTH; i++) {
            sb.append(RUN_ID_ALPHABET[rnd.nextInt(RUN_ID_ALPHABET.length)]);
        }
        return sb.toString();
    }
}
