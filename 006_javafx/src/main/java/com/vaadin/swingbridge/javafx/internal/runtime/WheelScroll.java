package com.vaadin.swingbridge.javafx.internal.runtime;

/**
 * Converts a browser wheel event ({@code deltaY} in DOM units plus a
 * {@code deltaMode}) into a scroll rotation, a line count and a pixel
 * multiplier.
 */
public record WheelScroll(double rotation, int lines, double multiplier) {

    /** {@code WheelEvent.DOM_DELTA_PIXEL}. */
    public static final int DOM_DELTA_PIXEL = 0;
    /** {@code WheelEvent.DOM_DELTA_LINE}. */
    public static final int DOM_DELTA_LINE = 1;
    /** {@code WheelEvent.DOM_DELTA_PAGE}. */
    public static final int DOM_DELTA_PAGE = 2;

    /** Nominal lines per wheel notch. */
    public static final int LINES_PER_NOTCH = 3;

    /**
     * Pixels one scroll line covers. Defaults to 40; can be overridden via the
     * {@code swingbridge.wheel.pixelsPerLine} system property.
     */
    public static final double PIXELS_PER_LINE = parsePixelsPerLine(
            System.getProperty("swingbridge.wheel.pixelsPerLine"));

    /**
     * Resolves {@link #PIXELS_PER_LINE}: a positive numeric override wins,
     * anything blank, non-numeric, or non-positive keeps {@code 40}.
     */
    static double parsePixelsPerLine(String raw) {
        // A null or blank property keeps the 40-pixel default.
        if (raw == null || raw.isBlank()) {
            return 40.0;
        }
        try {
            double parsed = Double.parseDouble(raw.trim());
            // Zero, negative and NaN values all fall back to 40.
            return parsed > 0.0 ? parsed : 40.0;
        } catch (NumberFormatException ignored) {
            return 40.0;
        }
    }

    /**
     * @param deltaY
     *            the DOM wheel {@code deltaY}
     * @param deltaMode
     *            the DOM wheel {@code deltaMode}
     */
    public static WheelScroll fromBrowser(double deltaY, int deltaMode) {
        // DOM deltaY is positive downward, so rotation is negated. Examples at 40 px: LINE deltaY
        // 3 gives rotation -1, 3 lines, multiplier 120; PAGE deltaY 1 gives -1, -1, 120.
        return switch (deltaMode) {
            // One notch spans LINES_PER_NOTCH lines.
            case DOM_DELTA_LINE -> new WheelScroll(-deltaY / LINES_PER_NOTCH, LINES_PER_NOTCH,
                    PIXELS_PER_LINE * LINES_PER_NOTCH);
            // A page is reported with a line count of -1.
            case DOM_DELTA_PAGE -> new WheelScroll(-deltaY, -1, PIXELS_PER_LINE * LINES_PER_NOTCH);
            // Pixel mode and unknown modes: deltaY 120 gives rotation -3, 1 line, multiplier 40.
            default -> new WheelScroll(-deltaY / PIXELS_PER_LINE, 1, PIXELS_PER_LINE);
        };
    }
}
