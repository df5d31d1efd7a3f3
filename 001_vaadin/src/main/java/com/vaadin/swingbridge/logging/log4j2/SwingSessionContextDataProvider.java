package com.vaadin.swingbridge.logging.log4j2;

import com.vaadin.swingbridge.internal.runtime.TenantLogIds;

import java.util.Map;

import org.apache.logging.log4j.core.util.ContextDataProvider;

/**
 * Log4j2 context data provider that adds the current swing run id and,
 * when user logging is enabled, the user principal to every event's context
 * data.
 */
public final class SwingSessionContextDataProvider
        implements ContextDataProvider {
    /**
     * Supplies Log4j2 context-map entries for the current tenant.
     *
     * @return {@code swingSession} and, when user logging is enabled and a
     *         user is known, {@code swingUser}; an empty map outside swing
     *         sessions
     */
    @Override
    public Map<String, String> supplyContextData() {
        String runId = TenantLogIds.currentRunId();
        if (runId == null) {
            // Outside a run no keys are added, and the converters fall back to TenantLogIds and
            // then "-".
            return Map.of();
        }
        String user = TenantLogIds.userInLogsEnabled()
                ? TenantLogIds.currentUserPrincipal()
                : null;
        // Map.of rejects null values, so the single-entry map is used when there is no user. A
        // blank principal is still added.
        if (user == null) {
            // The keys are shared with the converters so %swingSession and %swingUser read the
            // values added here.
            return Map.of(SwingSessionConverter.CONTEXT_KEY, runId);
        }
        return Map.of(
                SwingSessionConverter.CONTEXT_KEY, runId,
                SwingUserConverter.CONTEXT_KEY, user);
    }
}
