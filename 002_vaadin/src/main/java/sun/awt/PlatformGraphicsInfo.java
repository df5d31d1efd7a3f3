package sun.awt;

import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;

import com.vaadin.swingbridge.internal.graphics.SwingBridgeGraphicsEnvironment;
import com.vaadin.swingbridge.internal.graphics.SwingBridgeToolkit;

/**
 * Replaces the JDK's platform class of the same name when this jar is patched into java.desktop
 * ({@code --patch-module java.desktop=<jar>}): Toolkit.getDefaultToolkit() and
 * GraphicsEnvironment.getLocalGraphicsEnvironment() then get the bridge's toolkit and graphics
 * environment, which need no display.
 */
public final class PlatformGraphicsInfo {

    public static GraphicsEnvironment createGE() {
        return new SwingBridgeGraphicsEnvironment();
    }

    public static Toolkit createToolkit() {
        return new SwingBridgeToolkit();
    }

    /**
     * Not headless: windows are painted into back buffers and shown in the browser.
     */
    public static boolean getDefaultHeadlessProperty() {
        return false;
    }

    /**
     * Only shown when headless mode was forced with -Djava.awt.headless=true.
     */
    public static String getDefaultHeadlessMessage() {
        return "\nThe Swing bridge toolkit is installed, but java.awt.headless=true was set:"
                + " start the JVM with -Djava.awt.headless=false.";
    }
}
