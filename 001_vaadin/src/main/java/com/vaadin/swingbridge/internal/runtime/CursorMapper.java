package com.vaadin.swingbridge.internal.runtime;

import com.vaadin.swingbridge.internal.graphics.SwingBridgeCustomCursor;

import java.awt.Cursor;
import java.awt.Point;

public final class CursorMapper {

    private CursorMapper() {
    }

    /**
     * Converts an AWT {@link Cursor} to its CSS {@code cursor} value — a standard
     * keyword, or a {@code url(...)} referencing the bridge cursor's PNG with its
     * hotspot, falling back to {@code default} when the PNG is not producible.
     * {@code null} maps to {@code default}.
     */
    public static String toCss(Cursor cursor) {
        if (cursor == null) {
            return "default";
        }
        // Bridge cursors carry their own image, so their type constant is not used.
        if (cursor instanceof SwingBridgeCustomCursor custom) {
            String url = custom.toPngDataUrl();
            if (url == null) {
                return "default"; // no PNG available → plain default keyword
            }
            Point hotSpot = custom.getHotSpot();
            // CSS needs a generic keyword after a url() cursor; default is shown when the image
            // cannot be used. Example: hotspot (3, 7) gives url("…") 3 7, default.
            return "url(\"" + url + "\") " + hotSpot.x + " " + hotSpot.y
                    + ", default";
        }
        return toCss(cursor.getType());
    }

    /**
     * Converts an AWT {@link Cursor} type constant to its CSS {@code cursor}
     * keyword. Anything unrecognised is {@code default}.
     */
    public static String toCss(int cursorType) {
        return switch (cursorType) {
        case Cursor.DEFAULT_CURSOR -> "default";
        case Cursor.CROSSHAIR_CURSOR -> "crosshair";
        case Cursor.TEXT_CURSOR -> "text";
        case Cursor.WAIT_CURSOR -> "wait";
        // AWT has one constant per direction while CSS uses bidirectional keywords, so opposite
        // corners and edges share a value.
        case Cursor.SW_RESIZE_CURSOR, Cursor.NE_RESIZE_CURSOR -> "nesw-resize";
        case Cursor.SE_RESIZE_CURSOR, Cursor.NW_RESIZE_CURSOR -> "nwse-resize";
        case Cursor.N_RESIZE_CURSOR, Cursor.S_RESIZE_CURSOR -> "ns-resize";
        case Cursor.E_RESIZE_CURSOR, Cursor.W_RESIZE_CURSOR -> "ew-resize";
        case Cursor.HAND_CURSOR -> "pointer";
        case Cursor.MOVE_CURSOR -> "move";
        default -> "default";
        };
    }
}
