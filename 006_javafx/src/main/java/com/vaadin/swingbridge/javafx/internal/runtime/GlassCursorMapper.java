/*
 * Maps integer Glass cursor type codes to CSS cursor keywords for the browser; several codes share
 * one keyword, and any unlisted code yields "default".
 */
package com.vaadin.swingbridge.javafx.internal.runtime;

public final class GlassCursorMapper {

    private GlassCursorMapper() {
    }

    public static String toCss(int glassCursorType) {
        return switch (glassCursorType) {
        case 2 -> "text";
        case 3 -> "crosshair";
        case 5 -> "grab";
        case 4 -> "grabbing";
        case 6 -> "pointer";
        case 13 -> "none";
        case 1 -> "default";
        case 18, 15 -> "nesw-resize";
        case 16, 17 -> "nwse-resize";
        case 11, 8, 7 -> "ew-resize";
        case 12, 9, 10 -> "ns-resize";
        case 19 -> "move";
        case 14 -> "wait";
        // Both -1 and 13 map to "none", so the browser hides the cursor for either.
        case -1 -> "none";
        default -> "default";
        };
    }
}
