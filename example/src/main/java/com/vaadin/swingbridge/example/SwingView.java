/*
 * Shows a Swing application in a full-size column, with a line for a greeting and the Swing frame
 * titles above a bridge that fills the rest. The main class and space-separated arguments come
 * from system properties. Once the application is ready, the interop proxy's greet result fills
 * the greeting, and this view is registered so accept receives the frame titles.
 */
package com.vaadin.swingbridge.example;

import java.util.function.Consumer;

import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.router.Route;
import com.vaadin.swingbridge.SwingBridge;
import com.vaadin.swingbridge.example.swingapp.GreeterBridge;
import com.vaadin.swingbridge.interop.VaadinCallback;

/**
 * Shows the Swing app named by {@code -Dexample.mainClass} (arguments in
 * {@code -Dexample.args}, split on spaces), whose jar lies in the app-jar folder.
 */
@Route("")
public class SwingView extends Div {

    private final Span greeting = new Span();
    private final Span frameTitles = new Span();

    public SwingView() {
        String mainClass = System.getProperty("example.mainClass",
                "com.vaadin.swingbridge.memharness.MidSizeSwingApp");
        String args = System.getProperty("example.args", "").trim();
        // Splitting on " +" treats a run of spaces as one separator; an empty property gives no
        // arguments rather than one empty string.
        SwingBridge bridge = new SwingBridge(mainClass, args.isEmpty() ? new String[0] : args.split(" +"));
        bridge.setSizeFull();
        // Fills what the line above it leaves.
        bridge.getStyle().set("flex", "1").set("min-height", "0");

        greeting.setId("greeting");
        frameTitles.setId("frame-titles");
        setSizeFull();
        // The column layout lets the bridge's flex 1 and min-height 0 take the remaining height
        // and shrink below its content size.
        getStyle().set("display", "flex").set("flex-direction", "column");
        add(new Div(greeting, new Span(" | "), frameTitles), bridge);

        var greeter = SwingBridge.interop(mainClass).of(GreeterBridge.class);
        greeter.onReady(b -> greeting.setText(b.greet("browser")));
        greeter.registerCallback(this);
    }

    /**
     * Each call replaces the shown titles with the latest value, whatever its type.
     */
    @VaadinCallback(observerFor = Consumer.class)
    public void accept(Object titles) {
        frameTitles.setText("Swing frames: " + titles);
    }
}
