package com.vaadin.swingbridge.logging.logback;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.turbo.TurboFilter;
import ch.qos.logback.core.spi.FilterReply;

import com.vaadin.swingbridge.internal.runtime.TenantLogIds;

import org.slf4j.MDC;
import org.slf4j.Marker;

/**
 * Refreshes SLF4J MDC for the current tenant at Logback filter boundaries,
 * setting the swing run id and, when user logging is enabled, the user
 * principal from {@link TenantLogIds}. It never changes the filter decision.
 */
public final class SwingSessionTurboFilter extends TurboFilter {
    /**
     * Turbo filters run before Logback creates the event and before the level check. The MDC
     * values set here are therefore copied into the event that follows.
     */
    @Override
    public FilterReply decide(Marker marker, Logger logger, Level level,
            String format, Object[] params, Throwable t) {
        String runId = TenantLogIds.currentRunId();
        // MDC is written only when the value changes. When no run is bound, nothing is written or
        // removed.
        if (runId != null && !runId.equals(MDC.get(SwingSessionConverter.MDC_KEY))) {
            MDC.put(SwingSessionConverter.MDC_KEY, runId);
        }
        if (runId != null && TenantLogIds.userInLogsEnabled()) {
            String user = TenantLogIds.currentUserPrincipal();
            // A missing principal removes any user left in MDC by an earlier call on this thread.
            if (user == null) {
                MDC.remove(SwingUserConverter.MDC_KEY);
            } else if (!user.equals(MDC.get(SwingUserConverter.MDC_KEY))) {
                MDC.put(SwingUserConverter.MDC_KEY, user);
            }
        }
        // NEUTRAL leaves the accept or deny decision to the other filters and the level threshold.
        return FilterReply.NEUTRAL;
    }
}
