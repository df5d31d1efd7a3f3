package com.vaadin.swingbridge.internal.runtime;

import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.page.ExtendedClientDetails;
import com.vaadin.swingbridge.internal.graphics.SwingBridgeRenderScale;
import com.vaadin.swingbridge.internal.graphics.SwingBridgeScreenMetrics;

import java.awt.Dimension;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Maintains the per-session client-screen metrics, fed by Vaadin Flow extended
 * client-details. {@link #seed} reads the initial body size once,
 * {@link #update} keeps a responsive dimension live as the browser window
 * resizes. Both only track metrics per user; {@link #seed} clears the metrics
 * when not per user.
 */
public final class ClientScreenMetrics {

    private static final Logger LOG = LoggerFactory.getLogger(
            ClientScreenMetrics.class);

    private ClientScreenMetrics() {
    }

    /**
     * Seeds the session's screen metrics from the client's reported body size
     * (or screen size when the body size is unusable). Per-user only; otherwise
     * any metrics for the session are cleared.
     *
     * @param sessionId
     *            the session id owning the metrics
     * @param ui
     *            the {@link UI}; supplies the extended client-details
     * @param perUser
     *            {@code true} to track metrics per user; {@code false} clears
     *            any metrics
     */
    public static void seed(String sessionId, UI ui, boolean perUser) {
        // Checked before the UI so that turning per-user tracking off clears the session's metrics
        // even when no UI or client details are available.
        if (!perUser) {
            SwingBridgeScreenMetrics.clear(sessionId);
            return;
        }
        if (ui == null) {
            return;
        }
        // When the client details are not available yet, nothing is stored and any earlier metrics
        // for the session stay as they are.
        ExtendedClientDetails details = ui.getPage().getExtendedClientDetails();
        if (details == null) {
            return;
        }
        Dimension seed = resolveSeed(details.getBodyClientWidth(),
                details.getBodyClientHeight(), details.getScreenWidth(),
                details.getScreenHeight());
        // Null only when both the body size and the screen size were rejected by sanitized;
        // nothing is stored then.
        if (seed != null) {
            SwingBridgeScreenMetrics.put(sessionId, seed.width, seed.height);
        }
    }

    /**
     * Applies a client screen-resize CSS size to the session's metrics, keeping
     * the responsive dimension(s) and preserving the rest. Skipped when metrics
     * are not tracked per user or no dimension is responsive.
     *
     * @param sessionId
     *            the session id owning the metrics
     * @param cssWidth
     *            the browser-reported window width in CSS px
     * @param cssHeight
     *            the browser-reported window height in CSS px
     * @param responsiveWidth
     *            whether the window width follows the screen
     * @param responsiveHeight
     *            whether the window height follows the screen
     * @param perUser
     *            {@code true} to track metrics per user; {@code false} is a no-op
     */
    public static void update(String sessionId, int cssWidth, int cssHeight,
            boolean responsiveWidth, boolean responsiveHeight,
            boolean perUser) {
        // With neither dimension responsive a resize would change nothing, so no write is made.
        if (!perUser || !(responsiveWidth || responsiveHeight)) {
            return;
        }
        // A session without metrics yet starts from the configured size, so the first resize
        // stores a full size and not only the responsive part.
        Dimension merged = merge(SwingBridgeScreenMetrics.sizeOf(sessionId),
                cssWidth, cssHeight, responsiveWidth, responsiveHeight);
        SwingBridgeScreenMetrics.put(sessionId, merged.width, merged.height);
    }

    /**
     * Captures the render scale for this session from the browser
     * window.devicePixelRatio the client reported in its extended client
     * details, into the per-session {@link SwingBridgeScreenMetrics}. Only in
     * effect when {@link SwingBridgeRenderScale} is enabled. When the browser
     * reports no device pixel ratio, it logs and leaves the scale unseeded, so
     * a later report can still set it. An already seeded scale is kept.
     *
     * @param sessionId
     *            the session id owning the metrics
     * @param ui
     *            the live {@link UI}; its extended client-details supply the
     *            devicePixelRatio
     */
    public static void seedRenderScale(String sessionId, UI ui) {
        if (!SwingBridgeRenderScale.enabled()) {
            return;
        }
        // Runs on every call while scaling is enabled, before the reported ratio is checked.
        SwingBridgeRenderScale.warnIfIncompatible();
        double reported = reportedDevicePixelRatio(ui);
        // The negated comparison rejects NaN as well as zero and the -1 returned when no details
        // exist.
        if (!(reported > 0)) {
            LOG.debug(
                    "No device pixel ratio reported yet for session {}; leaving "
                            + "its render scale unseeded so a later report can "
                            + "still set it.",
                    sessionId);
            return;
        }
        // If-absent keeps the first resolved scale; a later report with a different ratio does not
        // replace it.
        SwingBridgeScreenMetrics.putScaleIfAbsent(sessionId,
                SwingBridgeRenderScale.resolve(reported));
    }

    /**
     * The browser-reported {@code window.devicePixelRatio} from the UI's extended
     * client-details, or {@code -1} when none is available (no UI, no details yet).
     */
    private static double reportedDevicePixelRatio(UI ui) {
        if (ui == null) {
            return -1;
        }
        ExtendedClientDetails details = ui.getPage().getExtendedClientDetails();
        return details == null ? -1 : details.getDevicePixelRatio();
    }

    /**
     * Resolves the initial client-screen seed from the reported body size, falling
     * back to the screen size when the body size is degenerate; {@code null} when
     * neither is usable.
     */
    static Dimension resolveSeed(int bodyWidth, int bodyHeight,
            int screenWidth, int screenHeight) {
        Dimension body = SwingBridgeScreenMetrics.sanitized(bodyWidth, bodyHeight);
        // Example: if the body size is rejected and the screen reports 1920x1080, the seed is
        // 1920x1080.
        return body != null ? body
                : SwingBridgeScreenMetrics.sanitized(screenWidth, screenHeight);
    }

    /**
     * Merges a reported CSS size into the current metrics for the responsive
     * dimensions only, keeping any non-responsive dimension from {@code current} (or
     * the configured size when untracked).
     */
    static Dimension merge(Dimension current, int cssWidth, int cssHeight,
            boolean responsiveWidth, boolean responsiveHeight) {
        Dimension base = current != null
                ? new Dimension(current)
                : SwingBridgeScreenMetrics.configuredSize();
        // Example: current 1280x800, report 1024x700, only width responsive, gives 1024x800. The
        // CSS values are used as given, without sanitizing.
        return new Dimension(responsiveWidth ? cssWidth : base.width,
                responsiveHeight ? cssHeight : base.height);
    }
}
