package com.vaadin.swingbridge.example;

import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.router.Route;
import com.vaadin.swingbridge.swt.SwtBridge;

/**
 * Shows the example's SWT application, whose jar lies in the app-jar folder. The SWT runtime runs
 * on a Windows server only; elsewhere the bridge shows that it could not start the application.
 */
@Route("swt")
public class SwtView extends Div {

    public SwtView() {
        SwtBridge bridge = new SwtBridge("com.vaadin.swingbridge.example.swtapp.SwtDemoApp");
        bridge.setSizeFull();
        setSizeFull();
        add(bridge);
    }
}
