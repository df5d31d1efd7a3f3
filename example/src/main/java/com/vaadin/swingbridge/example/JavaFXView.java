package com.vaadin.swingbridge.example;

import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.router.Route;
import com.vaadin.swingbridge.javafx.JavaFXBridge;

/** Shows the example's JavaFX application, whose jar lies in the app-jar folder. */
@Route("javafx")
public class JavaFXView extends Div {

    public JavaFXView() {
        JavaFXBridge bridge = new JavaFXBridge("com.vaadin.swingbridge.example.javafxapp.JavaFXDemoApp");
        bridge.setSizeFull();
        setSizeFull();
        add(bridge);
    }
}
