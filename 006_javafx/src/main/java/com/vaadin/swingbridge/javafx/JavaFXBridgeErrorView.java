/*
 * Builds the Vaadin Div shown when a JavaFX launch fails: a heading, a sentence of explanation,
 * the error line in error colours, and the stack trace under a Details summary. Styling is set
 * inline through Lumo CSS custom properties, and the class names on the two pre blocks let
 * stylesheets target them.
 */
package com.vaadin.swingbridge.javafx;

import com.vaadin.flow.component.details.Details;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.H3;
import com.vaadin.flow.component.html.Paragraph;
import com.vaadin.flow.component.html.Pre;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Error view shown in place of the canvas when a JavaFX application fails to launch: the error
 * and, folded away, its stack trace.
 */
class JavaFXBridgeErrorView extends Div {

    JavaFXBridgeErrorView(Throwable cause) {
        addClassName("javafx-bridge-error-view");
        getStyle()
                .set("padding", "var(--lumo-space-m)")
                .set("display", "flex")
                .set("flex-direction", "column")
                .set("gap", "var(--lumo-space-s)")
                .set("font-family", "var(--lumo-font-family)")
                .set("border", "2px solid var(--lumo-error-color)")
                .set("border-radius", "var(--lumo-border-radius-l)");

        add(new H3("Failed to launch the JavaFX application"));
        add(new Paragraph("There was an error starting your JavaFX application, see the stack trace below."));

        // pre-wrap with break-word lets a long message wrap inside the view instead of widening
        // it.
        Pre error = new Pre(formatErrorHeading(cause));
        error.addClassName("javafx-bridge-error-view__error");
        error.getStyle()
                .set("white-space", "pre-wrap")
                .set("word-break", "break-word")
                .set("background", "var(--lumo-error-color-10pct)")
                .set("color", "var(--lumo-error-text-color)")
                .set("padding", "var(--lumo-space-s)")
                .set("border-radius", "var(--lumo-border-radius-m)")
                .set("margin", "0");
        add(error);

        Pre stackTrace = new Pre(stackTraceAsString(cause));
        stackTrace.addClassName("javafx-bridge-error-view__stacktrace");
        // Unlike the error line, the trace keeps its line layout and scrolls inside a 300px box,
        // so a long trace does not stretch the page.
        stackTrace.getStyle()
                .set("white-space", "pre")
                .set("overflow", "auto")
                .set("max-height", "300px")
                .set("background", "var(--lumo-contrast-5pct)")
                .set("padding", "var(--lumo-space-s)")
                .set("border-radius", "var(--lumo-border-radius-m)")
                .set("margin", "0")
                .set("font-size", "var(--lumo-font-size-s)");
        // The trace sits under the "Stack trace" summary of a Details component.
        add(new Details("Stack trace", stackTrace));
    }

    private static String formatErrorHeading(Throwable cause) {
        String message = cause.getMessage();
        // A blank message gives the class name alone.
        if (message == null || message.isBlank()) {
            return cause.getClass().getName();
        }
        // For example, an IOException with the message "disk full" gives "java.io.IOException:
        // disk full".
        return cause.getClass().getName() + ": " + message;
    }

    private static String stackTraceAsString(Throwable cause) {
        // The trace text is collected in memory and returned as a single string for the pre block.
        StringWriter sw = new StringWriter();
        // printStackTrace includes the "Caused by" chain.
        cause.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }
}
