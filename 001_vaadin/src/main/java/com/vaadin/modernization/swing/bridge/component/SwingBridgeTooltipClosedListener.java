/*
 * Callback interface fired with a TooltipClosedEvent record that carries a Vaadin UI.
 */
package com.vaadin.modernization.swing.bridge.component;

import com.vaadin.flow.component.UI;

public interface SwingBridgeTooltipClosedListener {

    void tooltipClosed(TooltipClosedEvent event);

    public static record TooltipClosedEvent(UI ui) {
    }
}
