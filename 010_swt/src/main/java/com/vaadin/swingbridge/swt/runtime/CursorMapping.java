package com.vaadin.swingbridge.swt.runtime;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Sash;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;

/**
 * Maps an SWT {@link Cursor} to a CSS <code>cursor</code> keyword. Resolution
 * prefers the widget's <em>explicitly</em> set cursor (walking up the parent
 * chain) when it is one of the known system cursors; otherwise it falls back to
 * per-control defaults (editable text -> text, read-only text -> arrow, links
 * -> pointer, sashes -> resize arrows, ...). Custom/image cursors aren't
 * transferable, so they also fall back to those defaults.
 */
final class CursorMapping {

    /**
     * Parallel to SYSTEM_CSS: index i here maps to SYSTEM_CSS[i], so both arrays must keep the
     * same length and order.
     */
    private static final int[] SYSTEM_CURSORS = {
        SWT.CURSOR_HAND, SWT.CURSOR_IBEAM, SWT.CURSOR_WAIT, SWT.CURSOR_CROSS,
        SWT.CURSOR_SIZEWE, SWT.CURSOR_SIZENS, SWT.CURSOR_SIZEALL, SWT.CURSOR_NO
    };
    private static final String[] SYSTEM_CSS = {
        "pointer", "text", "wait", "crosshair", "ew-resize", "ns-resize",
        "move", "not-allowed"
    };

    private CursorMapping() {
    }

    /** The CSS cursor keyword for the given widget. */
    static String cssCursor(Display display, Control control) {
        if (control == null) {
            return "default";
        }
        // Explicit cursor: nearest ancestor (or the widget) with one set.
        for (Control c = control; c != null; c = c.getParent()) {
            Cursor cursor = c.getCursor();
            if (cursor != null) {
                for (int i = 0; i < SYSTEM_CURSORS.length; i++) {
                    // Identity comparison, so it only matches the shared instances the Display
                    // hands out. A separately created cursor of the same style falls through to
                    // the defaults.
                    if (cursor == display.getSystemCursor(SYSTEM_CURSORS[i])) {
                        return SYSTEM_CSS[i];
                    }
                }
                // Only the nearest explicit cursor counts. A system cursor set on an ancestor
                // further up is never consulted.
                break; // custom cursor: nothing transferable, use defaults
            }
        }
        // From here on, only the control's own type decides, never its ancestors'.
        if (control instanceof Text text) {
            return text.getEditable() ? "text" : "default";
        }
        if (control instanceof StyledText styledText) {
            return styledText.getEditable() ? "text" : "default";
        }
        // A read-only Combo falls through to "default".
        if (control instanceof Combo combo
                && (combo.getStyle() & SWT.READ_ONLY) == 0 /* NOPMD */) {
            return "text";
        }
        if (control instanceof Spinner) { // NOPMD - content is an editable text field
            return "text";
        }
        if (control instanceof Link) {
            return "pointer";
        }
        // A vertical sash is dragged sideways, hence col-resize.
        if (control instanceof Sash sash) {
            return (sash.getStyle() & SWT.VERTICAL) != 0
                ? "col-resize" : "row-resize";
        }
        return "default";
    }
}
