package com.sun.glass.ui.vaadin;

import com.sun.glass.ui.Application;
import com.sun.glass.ui.Clipboard;
import com.sun.glass.ui.delegate.ClipboardDelegate;
import com.sun.glass.ui.headless.HeadlessPlatformFactory;

/**
 * Glass platform {@code Vaadin} ({@code -Dglass.platform=Vaadin}): the headless platform with
 * one pixel buffer per window, sent to the browser session the window belongs to.
 */
public class VaadinPlatformFactory extends HeadlessPlatformFactory {

    @Override
    public Application createApplication() {
        return new VaadinApplication();
    }

    @Override
    public ClipboardDelegate createClipboardDelegate() {
        ClipboardDelegate headless = super.createClipboardDelegate();
        // The system clipboard is per session; drag and drop stays headless.
        return name -> Clipboard.SYSTEM.equals(name) ? new VaadinSystemClipboard() : headless.createClipboard(name);
    }
}
