package com.vaadin.swingbridge.example;

import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.router.Route;
import com.vaadin.swingbridge.NetBeansRcpBridge;

/** Shows the example NetBeans Platform application's main window (cluster: -Dswingbridge.rcp.cluster.dir). */
@Route("rcp")
public class RcpView extends Div {

    public RcpView() {
        NetBeansRcpBridge bridge = new NetBeansRcpBridge();
        bridge.setSizeFull();
        setSizeFull();
        add(bridge);
    }
}
