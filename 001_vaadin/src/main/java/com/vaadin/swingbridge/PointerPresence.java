package com.vaadin.swingbridge;

/**
 * Tracks whether the pointer is outside the surface. Moves while outside are
 * dropped unless a button is held.
 */
final class PointerPresence {

    /**
     * True while the pointer is outside the surface.
     */
    private boolean outside;

    void pointerLeft() {
        outside = true;
    }

    void pointerEntered() {
        outside = false;
    }

    /**
     * Whether a move may be applied.
     *
     * @param buttonHeld
     *            whether a button is pressed during the move
     * @return true if the move should be applied, false if it must be dropped
     */
    boolean acceptsMove(boolean buttonHeld) {
        // A held button keeps a drag flowing after the pointer leaves the surface. Only a move
        // made outside with no button held is dropped.
        return buttonHeld || !outside;
    }
}
