package com.vaadin.swingbridge.internal.graphics;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;

/**
 * Resolves the oversampled render scale applied to the single device-pixel
 * buffer.
 *
 * <p>Rendering at a scale above logical size is opt-in through the
 * {@link #HIDPI_PROPERTY} system property. {@code auto} tracks each screen's
 * reported pixel ratio; a number such as {@code 2} or {@code 1.5} pins a fixed
 * factor, disabling detection. Unset or {@code off} keeps rendering at logical
 * size.
 *
 * <p>The factor is quantised to quarter steps, capped by the maximum scale,
 * and lowered so the backing buffer stays inside the pixel budget.
 */
public final class SwingBridgeRenderScale {

    /** System property selecting the mode and, as a number, the scale. */
    public static final String HIDPI_PROPERTY = "swingbridge.hidpi";

    /** System property overriding {@link #DEFAULT_MAX_SCALE}. */
    public static final String MAX_SCALE_PROPERTY = "swingbridge.hidpiMaxScale";

    /** System property overriding {@link #DEFAULT_MAX_BUFFER_PIXELS}. */
    public static final String MAX_BUFFER_PIXELS_PROPERTY = "swingbridge.hidpiMaxBufferPixels";

    /** Mode value: derive the scale from each screen's reported pixel ratio. */
    public static final String AUTO_VALUE = "auto";

    /** Mode value: render at logical size (the default). */
    public static final String OFF_VALUE = "off";

    /** The logical scale, at which the render buffer equals the logical size. */
    public static final double NO_SCALE = 1.0;

    /** Lowest accepted scale: never render below logical size. */
    static final double MIN_SCALE = NO_SCALE;

    /** Highest value accepted for {@link #MAX_SCALE_PROPERTY}. */
    static final double SCALE_CEILING = 4.0;

    /** Default upper bound for the render scale. */
    static final double DEFAULT_MAX_SCALE = 2.0;

    /** Default pixel budget for one backing buffer. */
    static final long DEFAULT_MAX_BUFFER_PIXELS = 8_000_000L;

    /** Scales snap to this grid. */
    static final double QUANTUM = 0.25;

    private static final LogHelper LOG = new LogHelper(SwingBridgeRenderScale.class);

    /**
     * Must name the same property as SwingBridgeRepaintHook.SWING_DOUBLE_BUFFERING_PROPERTY; both
     * read one flag.
     */
    static final String SWING_DOUBLE_BUFFERING_PROPERTY = "swingbridge.swingDoubleBuffering";

    /**
     * Set on the first warning; only resetWarnings clears it.
     */
    private static final AtomicBoolean INCOMPATIBILITY_WARNED = new AtomicBoolean();

    /** Last value seen per key, so a bad config logs once. */
    private static final Map<String, String> WARNED = new ConcurrentHashMap<>();

    /** Keys under which the values of {@link #HIDPI_PROPERTY} are remembered. */
    private static final String HIDPI_SYNTAX = HIDPI_PROPERTY + "#syntax";
    /**
     * Syntax and range keep separate records, so one value can be warned about for each once.
     */
    private static final String HIDPI_RANGE = HIDPI_PROPERTY + "#range";

    private SwingBridgeRenderScale() {
        // static utility
    }

    /**
     * Whether device-pixel rendering is enabled: any usable value except
     * unset or {@code off}.
     */
    public static boolean enabled() {
        return mode() != Mode.OFF;
    }

    /**
     * Resolves the scale to render the current screen at.
     *
     * @param reportedRatio the screen's {@code devicePixelRatio}, zero or
     *                      below when no reliable value is known
     * @return a quantised scale between {@value #NO_SCALE} and the maximum
     *         scale; {@value #NO_SCALE} whenever rendering stays at logical size
     */
    public static double resolve(double reportedRatio) {
        Mode mode = mode();
        if (mode == Mode.OFF) {
            return NO_SCALE;
        }
        if (mode == Mode.AUTO) {
            // Without a usable ratio, stay at logical size.
            if (!(reportedRatio > 0)) {
                return NO_SCALE;
            }
            return clamp(quantise(reportedRatio));
        }
        String configured = property(HIDPI_PROPERTY);
        double max = maxScale();
        // "1.6" becomes 1.5. "0.1" quantises to 0, is clamped to 1.0 and warns. With the default
        // maximum, "3" renders at 2.0 and warns.
        double wanted = quantise(fixedValue());
        double allowed = clamp(wanted);
        // A request outside the supported range still paints at the nearest
        // supported factor instead of failing, and warns once rather than per
        // resolve().
        if (allowed != wanted) {
            warnOnce(HIDPI_RANGE, configured, () -> String.format(
                    "%s=%s is outside %s..%s; rendering at %s instead.",
                    HIDPI_PROPERTY, configured, MIN_SCALE, max, allowed));
        } else {
            // Recording the in-range value means a later return to a value warned about before
            // warns again.
            remember(HIDPI_RANGE, configured);
        }
        return allowed;
    }

    /**
     * Lowers a requested render scale in {@link #QUANTUM} steps until the
     * backing buffer for the given logical size fits the pixel budget.
     *
     * @param requestedScale the scale the batch was rendered at; at or below
     *                       {@link #NO_SCALE}, {@value #NO_SCALE} is returned
     * @param logicalWidth   CSS-pixel batch width
     * @param logicalHeight  CSS-pixel batch height
     * @return a scale between {@value #NO_SCALE} and {@code requestedScale}
     *         whose buffer stays within the pixel budget where possible
     */
    public static double effectiveScaleFor(double requestedScale, int logicalWidth, int logicalHeight) {
        if (requestedScale <= NO_SCALE || logicalWidth <= 0 || logicalHeight <= 0) {
            return NO_SCALE;
        }
        long cap = maxBufferPixels();
        double scale = requestedScale;
        // Steps from the requested value, so they may fall off the quarter grid. For 1920x1080 at
        // 2.0, 3840x2160 = 8,294,400 exceeds 8,000,000; at 1.75, 3360x1890 = 6,350,400 fits. At
        // 1.0 the loop stops even when the buffer is still over budget.
        while (scale > NO_SCALE && bufferPixels(scale, logicalWidth, logicalHeight) > cap) {
            scale -= QUANTUM;
        }
        // A step can land below 1, as 1.1 - 0.25 = 0.85 does; this raises it back to 1.
        return Math.max(NO_SCALE, scale);
    }

    /** Backing buffer area for a logical size at a scale, rounded up per side. */
    static long bufferPixels(double scale, int logicalWidth, int logicalHeight) {
        // Each side rounds up: 101 x 1.25 = 126.25 gives 127. A long product keeps large areas
        // from overflowing int.
        long width = (long) Math.ceil(logicalWidth * scale);
        long height = (long) Math.ceil(logicalHeight * scale);
        return width * height;
    }

    /**
     * Logs once when oversampling is combined with Swing's compatibility
     * double buffer, which blits a logical-size image and discards the extra
     * detail.
     */
    public static void warnIfIncompatible() {
        if (!enabled() || !Boolean.getBoolean(SWING_DOUBLE_BUFFERING_PROPERTY)) {
            return;
        }
        // compareAndSet makes only one thread log, even when several call at once.
        if (INCOMPATIBILITY_WARNED.compareAndSet(false, true)) {
            LOG.warn(() -> String.format(
                    "%s is on together with %s: Swing's double buffer is a "
                            + "logical-size image, so oversampled rendering is discarded when "
                            + "it is blitted. Turn off %s to get crisp output.",
                    SWING_DOUBLE_BUFFERING_PROPERTY, HIDPI_PROPERTY, SWING_DOUBLE_BUFFERING_PROPERTY));
        }
    }

    /** Logs a misconfiguration once, however often it is re-read afterwards. */
    private static void warnOnce(String key, String value, Supplier<String> message) {
        if (!remember(key, value)) {
            LOG.warn(message);
        }
    }

    /** @return whether {@code value} was already seen under {@code key} */
    private static boolean remember(String key, String value) {
        // ConcurrentHashMap rejects null values, so an unset property is stored as "" and counts
        // the same as an empty one.
        String seen = value == null ? "" : value;
        // The get skips a write when nothing changed. The put's previous value lets only one
        // racing thread see a new value as unseen.
        if (seen.equals(WARNED.get(key))) {
            return true;
        }
        return seen.equals(WARNED.put(key, seen));
    }

    /**
     * Clears both once-only records, so the next bad read warns again.
     */
    static void resetWarnings() {
        INCOMPATIBILITY_WARNED.set(false);
        WARNED.clear();
    }

    private static double clamp(double scale) {
        // The maximum is not quantised. A configured maximum of 1.6 with an auto ratio of 2 yields
        // 1.6, off the quarter grid.
        return Math.max(MIN_SCALE, Math.min(maxScale(), scale));
    }

    private static double quantise(double scale) {
        // Math.round rounds halves up: 1.125 gives 1.25, and 1.375 gives 1.5.
        return Math.round(scale / QUANTUM) * QUANTUM;
    }

    private static Mode mode() {
        String value = property(HIDPI_PROPERTY);
        // Compared after trimming and ignoring case, so " OFF " also disables rendering above
        // logical size.
        if (value == null || value.isEmpty() || OFF_VALUE.equalsIgnoreCase(value)) {
            remember(HIDPI_SYNTAX, value);
            return Mode.OFF;
        }
        if (AUTO_VALUE.equalsIgnoreCase(value)) {
            remember(HIDPI_SYNTAX, value);
            return Mode.AUTO;
        }
        Double parsed = parseDouble(value);
        // Anything Double.parseDouble accepts works, such as "2e0" or "2d". "0", "-1" and NaN fall
        // through to the warning and the mode stays off.
        if (parsed != null && parsed > 0) {
            remember(HIDPI_SYNTAX, value);
            return Mode.FIXED;
        }
        // A non-empty value that is neither mode nor a positive number:
        // stay at logical size, but say so instead of silently ignoring it.
        warnOnce(HIDPI_SYNTAX, value, () -> String.format(
                "Ignoring unusable %s=%s; expected \"%s\", \"%s\" or a "
                        + "decimal scale such as 2 or 1.5. HiDPI stays off.",
                HIDPI_PROPERTY, value, OFF_VALUE, AUTO_VALUE));
        return Mode.OFF;
    }

    private static double fixedValue() {
        Double parsed = parseDouble(property(HIDPI_PROPERTY));
        // Used only after mode() has seen a positive finite number. The fallback covers a property
        // changed between the two reads.
        return parsed == null ? NO_SCALE : parsed;
    }

    private static double maxScale() {
        String value = property(MAX_SCALE_PROPERTY);
        Double parsed = value == null || value.isEmpty() ? null : parseDouble(value);
        // Unset or empty selects 2.0. Otherwise the value must lie in 1..4 and is used as given;
        // "5" or "abc" warns and falls back.
        boolean usable = value == null || value.isEmpty()
                || (parsed != null && parsed >= NO_SCALE && parsed <= SCALE_CEILING);
        // An unusable ceiling falls back to the default; say so once.
        if (usable) {
            remember(MAX_SCALE_PROPERTY, value);
            return parsed == null ? DEFAULT_MAX_SCALE : parsed;
        }
        warnOnce(MAX_SCALE_PROPERTY, value, () -> String.format(
                "Ignoring unusable %s=%s; expected a decimal in %s..%s. "
                        + "Falling back to %s.",
                MAX_SCALE_PROPERTY, value, MIN_SCALE, SCALE_CEILING, DEFAULT_MAX_SCALE));
        return DEFAULT_MAX_SCALE;
    }

    private static long maxBufferPixels() {
        String value = property(MAX_BUFFER_PIXELS_PROPERTY);
        if (value == null || value.isEmpty()) {
            remember(MAX_BUFFER_PIXELS_PROPERTY, value);
            return DEFAULT_MAX_BUFFER_PIXELS;
        }
        try {
            // Decimal integers only: "8e6" and "8_000_000" are rejected. Zero and negative counts
            // are thrown so they share the same warning.
            long parsed = Long.parseLong(value);
            if (parsed <= 0) {
                throw new NumberFormatException(value);
            }
            remember(MAX_BUFFER_PIXELS_PROPERTY, value);
            return parsed;
        } catch (NumberFormatException e) {
            // Not a positive count: warn once and fall back to the default.
            warnOnce(MAX_BUFFER_PIXELS_PROPERTY, value, () -> String.format(
                    "Ignoring unusable %s=%s; expected a positive pixel "
                            + "count. Falling back to %d.",
                    MAX_BUFFER_PIXELS_PROPERTY, value, DEFAULT_MAX_BUFFER_PIXELS));
            return DEFAULT_MAX_BUFFER_PIXELS;
        }
    }

    private static String property(String key) {
        String value = System.getProperty(key);
        // Properties are read fresh on every call, so a change applies on the next resolve without
        // a restart.
        return value == null ? null : value.trim();
    }

    private static Double parseDouble(String value) {
        if (value == null || value.isEmpty()) {
            return null;
        }
        try {
            double parsed = Double.parseDouble(value);
            // Infinity and NaN count as unparseable, like non-numeric text.
            return Double.isFinite(parsed) ? parsed : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private enum Mode {OFF, AUTO, FIXED}
}
