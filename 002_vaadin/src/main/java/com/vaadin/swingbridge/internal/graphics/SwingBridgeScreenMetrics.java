package com.vaadin.swingbridge.internal.graphics;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

/**
 * Single source of truth for the screen dimensions SwingBridge reports. In <b>per-user mode</b> (the default)
 * the screen tracks the connecting browser's viewport, making the app behave like a desktop window on a desktop
 * display. In <b>fixed mode</b> every session reports the same configured size regardless of the real browser
 * window. Displays/monitors are <b>not</b> modeled: each session sees a single screen with its origin at
 * {@code 0,0}.
 *
 * <p>The reported size is read per session:
 * <ul>
 *     <li>{@link #currentSize()} returns the size the browser-viewport listener recorded for the current session
 *         (in per-user mode), or the configured {@link #SCREEN_SIZE_PROPERTY} / default (in fixed mode, or before
 *         the first viewport event arrives).</li>
 * </ul>
 *
 * <p>The optional {@link #SCREEN_SIZE_PROPERTY} system property overrides the size sessions are measured
 * against: the keyword {@link #PER_USER_VALUE} keeps per-user mode, a {@code <width>x<height>} value fixes every
 * session to that exact size (effectively disabling per-user tracking), and an unusable value is logged and
 * ignored, falling back to {@link #DEFAULT_WIDTH}x{@link #DEFAULT_HEIGHT}.
 *
 * <p>All state is keyed by the session id, so concurrent sessions never interfere. Entries are evicted
 * via {@link #clear(String)} or {@link #disposeSession(String)}.
 */
public final class SwingBridgeScreenMetrics {

    /** Base screen resolution in DPI (96 DPI = 100% scale). */
    public static final int SCREEN_RESOLUTION_DPI = 96;

    /** Fallback size when neither the viewport listener nor the system property provides a usable value. */
    static final int DEFAULT_WIDTH = 2560;
    static final int DEFAULT_HEIGHT = 1440;

    /**
     * Per-user (viewport-tracking) marker for {@link #SCREEN_SIZE_PROPERTY}. Also the default when the property
     * is unset.
     */
    public static final String PER_USER_VALUE = "per-user";

    /**
     * System property naming the screen size. {@value #PER_USER_VALUE} (the default) keeps per-user mode; a
     * {@code <width>x<height>} value fixes every session to that size.
     */
    public static final String SCREEN_SIZE_PROPERTY = "swingbridge.screenSize";

    /** Smallest usable edge, in CSS px. */
    public static final int MIN_EDGE = 240;

    /** Largest usable edge, in CSS px. */
    public static final int MAX_EDGE = 8192;

    private static final LogHelper LOG = new LogHelper(SwingBridgeScreenMetrics.class);

    /**
     * Both maps are static and shared by every session in the JVM. Entries stay until clear or
     * disposeSession removes them.
     */
    private static final Map<String, Dimension> SIZES = new ConcurrentHashMap<>();
    private static final Map<String, Double> SCALES = new ConcurrentHashMap<>();

    /**
     * The last value seen (and warned about) for each configuration property, with an empty string standing for
     * "unset". A property's misconfiguration warning is logged only when the value changes.
     */
    private static final Map<String, String> WARNED = new ConcurrentHashMap<>();

    private SwingBridgeScreenMetrics() {
    }

    /**
     * Whether sessions track their own browser viewport instead of one fixed screen. True when
     * {@link #SCREEN_SIZE_PROPERTY} is unset or set to {@link #PER_USER_VALUE}; any other value makes every
     * session report the configured size.
     *
     * @return {@code true} when the screen tracks the connecting browser's viewport
     */
    public static boolean perUserMode() {
        // The value is trimmed and compared ignoring case, so " per-user " and "PER-USER" both
        // select per-user mode. Any other non-empty text returns false, even text that
        // configuredSize rejects.
        String value = property();
        if (value == null || value.isEmpty()) {
            return true;
        }
        if (PER_USER_VALUE.equalsIgnoreCase(value)) {
            return true;
        }
        return false;
    }

    /**
     * The configured screen size: the {@link #SCREEN_SIZE_PROPERTY} override when it parses to a usable
     * {@code <width>x<height>}, otherwise the built-in default. This is what a session reports when no viewport
     * size has been recorded (fixed mode, or before the viewport listener fires).
     *
     * @return the configured screen size; never {@code null}
     */
    public static Dimension configuredSize() {
        String value = property();
        // Unset and per-user need no warning, but the value is still remembered. If a bad value
        // that was already warned about is set again later, it then warns again.
        if (value == null || value.isEmpty() || PER_USER_VALUE.equalsIgnoreCase(value)) {
            remember(SCREEN_SIZE_PROPERTY, value);
            return defaultSize();
        }

        // Example: "1920X1080" parses to 1920x1080. "100x100" and "1920x" give null, because an
        // out-of-range configured edge is rejected here, not clamped as put does.
        Dimension parsed = parseSize(value);
        if (parsed == null) {
            // This runs on every size query. Only the first read of a given bad value logs, and
            // later reads stay silent until the property changes.
            warnOnce(
                    SCREEN_SIZE_PROPERTY,
                    value,
                    () -> String.format(
                            "Ignoring unusable %s=%s; expected \"%s\" or <width>x<height> with each edge in %d..%d. Falling back to %dx%d.",
                            SCREEN_SIZE_PROPERTY,
                            value,
                            PER_USER_VALUE,
                            MIN_EDGE,
                            MAX_EDGE,
                            DEFAULT_WIDTH,
                            DEFAULT_HEIGHT));
            return defaultSize();
        }
        // Remembering a good value means a later switch back to a bad one counts as a change and
        // is warned about.
        remember(SCREEN_SIZE_PROPERTY, value);
        return parsed;
    }

    /**
     * Warns with the given message the first time {@code value} is seen for {@code property}, and stays quiet
     * while it is unchanged.
     */
    private static void warnOnce(String property, String value, Supplier<String> message) {
        if (!remember(property, value)) {
            LOG.warn(message);
        }
    }

    /**
     * Records {@code value} as the latest value seen for {@code property}.
     *
     * @return {@code true} when {@code value} was already the latest, so a warning would be redundant
     */
    private static boolean remember(String property, String value) {
        // ConcurrentHashMap does not accept null values, so an unset property is mapped to an
        // empty string before storing.
        String seen = value == null ? "" : value;
        // The plain get skips a write when nothing changed. Otherwise the previous value returned
        // by put decides. When two threads record the same new value at once, only one sees it as
        // new and warns.
        if (seen.equals(WARNED.get(property))) {
            return true;
        }
        return seen.equals(WARNED.put(property, seen));
    }

    /**
     * Clears the misconfiguration-warning bookkeeping so {@code WARNED}-gated warnings fire again on the next
     * read.
     */
    static void resetWarnings() {
        WARNED.clear();
    }

    private static String property() {
        String value = System.getProperty(SCREEN_SIZE_PROPERTY);
        return value == null ? null : value.trim();
    }

    private static Dimension defaultSize() {
        return new Dimension(DEFAULT_WIDTH, DEFAULT_HEIGHT);
    }

    /**
     * Parses a {@code <width>x<height>} CSS-pixel size, accepting a lower- or upper-case {@code x} separator.
     *
     * @return the size, or {@code null} when either edge is not an int in {@link #MIN_EDGE}..{@link #MAX_EDGE}
     */
    private static Dimension parseSize(String value) {
        // Lower-casing only locates the separator; both parts are cut from the original value. A
        // separator at index 0 ("x600") or at the end ("800x") would leave an edge empty, so both
        // are rejected before parsing.
        int separator = value.toLowerCase().indexOf('x');
        if (separator <= 0 || separator == value.length() - 1) {
            return null;
        }
        String widthPart = value.substring(0, separator).trim();
        String heightPart = value.substring(separator + 1).trim();
        try {
            // parseInt accepts a leading sign but no blanks, hence the trims. "+800x600" parses,
            // "8 00x600" does not.
            int width = Integer.parseInt(widthPart);
            int height = Integer.parseInt(heightPart);
            if (!inRange(width) || !inRange(height)) {
                return null;
            }
            return new Dimension(width, height);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** {@code true} when {@code edge} is a usable screen edge in CSS px. */
    private static boolean inRange(int edge) {
        return edge >= MIN_EDGE && edge <= MAX_EDGE;
    }

    /**
     * Records the CSS-pixel size of the given session's browser viewport. Non-positive dimensions are ignored;
     * positive dimensions are clamped into {@link #MIN_EDGE}..{@link #MAX_EDGE}.
     *
     * @param sessionId the session id whose viewport this is
     * @param width     viewport/screen width in CSS px
     * @param height    viewport/screen height in CSS px
     */
    public static void put(final String sessionId, final int width, final int height) {
        // Unlike parseSize, an out-of-range viewport is kept by clamping: 100x9000 is stored as
        // 240x8192. Only zero or negative edges are dropped, and then any earlier size for the
        // session stays in place.
        Dimension usable = sanitized(width, height);
        if (usable == null) {
            LOG.debug(() -> String.format("Ignoring unusable screen size %dx%d for session %s", width, height, sessionId));
            return;
        }
        SIZES.put(sessionId, usable);

    }

    /**
     * Returns a copy of the viewport size recorded for the given session, or {@code null} when none was found.
     *
     * @param sessionId the session id to look up
     * @return a copy of the recorded viewport size, or {@code null} when no size is recorded for this session
     */
    public static Dimension sizeOf(final String sessionId) {
        Dimension recorded = SIZES.get(sessionId);
        // Dimension has public mutable fields, so returning a copy keeps callers from altering the
        // stored entry.
        return recorded == null ? null : new Dimension(recorded);
    }

    /**
     * Records the device-pixel-ratio render scale for the given session. Non-positive values are ignored.
     *
     * @param sessionId the session id whose scale this is
     * @param scale     device-pixel-ratio render scale, {@code > 0}
     */
    public static void putScale(final String sessionId, final double scale) {
        // Written as !(scale > 0) so that NaN, which fails every comparison, is rejected along
        // with zero and negatives.
        if (!(scale > 0)) {
            LOG.debug(() -> String.format("Ignoring unusable render scale %s for session %s", scale, sessionId));
            return;
        }
        SCALES.put(sessionId, scale);
    }

    /**
     * Seeds the render scale only when the session has not recorded one yet; a later {@link #putScale} always
     * overrides it.
     *
     * @param sessionId the session id to seed
     * @param scale     a fallback scale; ignored unless {@code scale > 0} and nothing was recorded
     */
    public static void putScaleIfAbsent(final String sessionId, final double scale) {
        if (!(scale > 0)) {
            return;
        }
        // putIfAbsent keeps a scale already recorded by putScale or by an earlier seed.
        SCALES.putIfAbsent(sessionId, scale);
    }

    /**
     * Returns the device-pixel-ratio render scale for the given session, defaulting to {@code 1.0} when none is
     * recorded.
     *
     * @param sessionId the session id to look up
     * @return the render scale, {@code > 0}
     */
    public static double scaleOf(final String sessionId) {
        Double recorded = SCALES.get(sessionId);
        return recorded == null ? 1.0 : recorded;
    }

    /**
     * Returns the render scale of the {@linkplain #currentSessionId() current session}, or {@code 1.0} when unknown.
     *
     * @return the render scale, {@code > 0}
     */
    public static double currentScale() {
        return scaleOf(currentSessionId());
    }

    /**
     * Forgets any size and render scale recorded for the given session.
     *
     * @param sessionId the session id to drop
     */
    public static void clear(final String sessionId) {
        SIZES.remove(sessionId);
        SCALES.remove(sessionId);
    }

    /**
     * Evicts every recorded size and render scale belonging to a Vaadin session: entries keyed by the bare
     * {@code vaadinSessionId} as well as those keyed by a composite {@code <vaadinSessionId>|...} id.
     *
     * @param vaadinSessionId the Vaadin session id whose metrics should be evicted
     */
    public static void disposeSession(final String vaadinSessionId) {
        // Example: for "abc" this removes "abc" and "abc|1" but not "abcd" or "x|abc". Only the
        // part before the first bar is compared, and it must match exactly.
        SIZES.keySet().removeIf(key -> vaadinSessionIdOf(key).equals(vaadinSessionId));
        SCALES.keySet().removeIf(key -> vaadinSessionIdOf(key).equals(vaadinSessionId));
    }

    /**
     * Returns the screen size for the {@linkplain #currentSessionId() current session}: the viewport size recorded
     * from the browser (in per-user mode), or the configured/default size (in fixed mode, or when no viewport report
     * has arrived yet for this session).
     *
     * @return a copy of the screen dimension; never {@code null}
     */
    public static Dimension currentSize() {
        // The key is the current thread's thread-group name. Only threads in the session's group
        // see its recorded viewport; all other threads get the configured size.
        Dimension recorded = SIZES.get(currentSessionId());
        return recorded == null ? configuredSize() : new Dimension(recorded);
    }

    /**
     * Returns the screen bounds ({@code 0,0} origin at the screen size) for the {@linkplain #currentSessionId()
     * current session}.
     *
     * @return the screen bounds; never {@code null}
     */
    public static Rectangle currentBounds() {
        Dimension size = currentSize();
        return new Rectangle(0, 0, size.width, size.height);
    }

    /**
     * Validates a raw viewport size and returns a new dimension clamped to the sane screen range, or {@code null}
     * when it is unusable (a non-positive dimension).
     *
     * @param width  reported width in CSS px
     * @param height reported height in CSS px
     * @return a new dimension clamped to {@link #MIN_EDGE}..{@link #MAX_EDGE}, or {@code null} if unusable
     */
    public static Dimension sanitized(final int width, final int height) {
        if (width <= 0 || height <= 0) {
            return null;
        }
        return new Dimension(clampEdge(width), clampEdge(height));
    }

    /** Clamps a positive edge into {@link #MIN_EDGE}..{@link #MAX_EDGE}. */
    private static int clampEdge(int edge) {
        // Example: 100 becomes 240, 9000 becomes 8192, and 1366 is unchanged.
        return Math.min(MAX_EDGE, Math.max(MIN_EDGE, edge));
    }

    /** Returns the name of the current thread's thread group, which serves as the session id, or {@code ""} when none. */
    private static String currentSessionId() {
        // getThreadGroup returns null only once the thread has terminated.
        ThreadGroup group = Thread.currentThread().getThreadGroup();
        return group == null ? "" : group.getName();
    }

    /**
     * Extracts the bare Vaadin session id from a recorded key: the part before the first {@code |} of a composite
     * key, or the key itself when it has none.
     */
    private static String vaadinSessionIdOf(String compositeSessionId) {
        // Splits at the first bar only, so "a|b|c" yields "a".
        int bar = compositeSessionId.indexOf('|');
        return bar >= 0 ? compositeSessionId.substring(0, bar) : compositeSessionId;
    }
}
