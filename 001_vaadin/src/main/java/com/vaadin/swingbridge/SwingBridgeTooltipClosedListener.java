/*
 * Single-method listener whose event record carries only a UI.
 */
package com.vaadin.swingbridge;

import com.vaadin.flow.component.UI;

interface SwingBridgeTooltipClosedListener {
    void tooltipClosed(TooltipClosedEvent event);

    record TooltipClosedEvent(UI ui) {
    }
}
