/*
 * Translates an AWT cursor type constant into a CSS cursor keyword; opposite resize directions
 * share one two-way keyword, e.g. N and S both give ns-resize.
 */
package com.vaadin.modernization.swing.bridge.utility;

import java.awt.Cursor;

/**
 * Maps Cursor.getType() to CSS cursor value.
 */
public final class CursorMapper {

    private CursorMapper() {
    }

    public static String toCss(int cursorType) {
        return switch (cursorType) {
            case Cursor.DEFAULT_CURSOR -> "default";

            case Cursor.HAND_CURSOR -> "pointer";
            case Cursor.MOVE_CURSOR -> "move";

            case Cursor.TEXT_CURSOR -> "text";
            case Cursor.WAIT_CURSOR -> "wait";
            case Cursor.CROSSHAIR_CURSOR -> "crosshair";

            case Cursor.N_RESIZE_CURSOR, Cursor.S_RESIZE_CURSOR ->
                    "ns-resize";
            case Cursor.E_RESIZE_CURSOR, Cursor.W_RESIZE_CURSOR ->
                    "ew-resize";
            case Cursor.NE_RESIZE_CURSOR, Cursor.SW_RESIZE_CURSOR ->
                    "nesw-resize";
            case Cursor.NW_RESIZE_CURSOR, Cursor.SE_RESIZE_CURSOR ->
                    "nwse-resize";

            // Unlisted types, such as CUSTOM_CURSOR, fall back to the default arrow.
            default -> "default";
        };
    }
}
