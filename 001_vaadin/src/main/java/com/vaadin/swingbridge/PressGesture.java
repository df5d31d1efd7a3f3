package com.vaadin.swingbridge;

/**
 * The press-drag-release click contract, as a state machine. A release
 * counts as a click only when the gesture was not dragged and ends near the
 * press point:
 * <ul>
 *   <li><b>drag</b> — once a motion leaves the press's near-zone, or arrives
 *       {@link #CLICK_TIME_MS} or later after the press, the press is a drag
 *       and stays one until release;</li>
 *   <li><b>click</b> — a gesture that never became a drag and is released
 *       within the near-zone.</li>
 * </ul>
 */
final class PressGesture {

    /** Time, in ms after the press, within which a motion inside the
     * near-zone is still swallowed instead of starting a drag. */
    static final int CLICK_TIME_MS = 500;

    private final int tolerancePx;

    private boolean down;
    private boolean dragged;
    private int pressX;
    private int pressY;
    private int pressTime;
    private int button;
    private int clickCount;

    PressGesture(int tolerancePx) {
        this.tolerancePx = tolerancePx;
    }

    /**
     * Starts a fresh gesture. A press while one is already down simply overwrites the earlier
     * press.
     */
    void press(int x, int y, int time, int button, int clickCount) {
        down = true;
        dragged = false;
        pressX = x;
        pressY = y;
        pressTime = time;
        this.button = button;
        this.clickCount = clickCount;
    }

    boolean isDown() {
        return down;
    }

    int button() {
        return button;
    }

    int clickCount() {
        return clickCount;
    }

    /** Folds a drag motion into the gesture; {@code false} means the
     * near-zone swallowed the motion (a jitter too small to re-dispatch). */
    boolean dragsTo(int x, int y, int time) {
        if (!dragged) {
            // Only a motion soon after the press and still in the near-zone
            // is swallowed; anything else turns the gesture into a drag.
            boolean soon = time - pressTime < CLICK_TIME_MS;
            if (soon && isNearPress(x, y)) {
                return false;
            }
            // Sticky: only the next press() clears it. A later motion back inside the near-zone
            // does not undo the drag.
            dragged = true;
        }
        return true;
    }

    /**
     * Consumes the release, reporting whether it completes a click:
     * {@code true} when the gesture was never dragged and ends within the
     * press's near-zone.
     */
    boolean release(int x, int y) {
        // Cleared on every release, click or not. dragged is left as it is until the next press().
        down = false;
        return !dragged && isNearPress(x, y);
    }

    private boolean isNearPress(int x, int y) {
        // The near-zone is a square, and both bounds are inclusive. With tolerance 3, an offset of
        // (3, 3) is still near and (4, 0) is not. A tolerance of 0 accepts only the exact press
        // point.
        return Math.abs(x - pressX) <= tolerancePx
            && Math.abs(y - pressY) <= tolerancePx;
    }
}
