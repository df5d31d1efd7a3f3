/*
 * Routes rcp-hello to a full-size view holding a NetBeansRcpBridge that embeds only the top
 * component with preferred ID HelloTopComponent.
 */
package com.vaadin.swingbridge.example;

import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.router.Route;
import com.vaadin.swingbridge.NetBeansRcpBridge;

/** Shows just the example platform application's HelloTopComponent. */
@Route("rcp-hello")
public class RcpTopComponentView extends Div {

    public RcpTopComponentView() {
        NetBeansRcpBridge bridge = new NetBeansRcpBridge().embedTopComponent("HelloTopComponent");
        bridge.setSizeFull();
        setSizeFull();
        add(bridge);
    }
}
