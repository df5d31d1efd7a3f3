/*
 * Stand-in for the licence checker that SwingBridgeRunner, JavaFXBridgeRunner and
 * SwtBridge call (stubs/, see README). The real checker cannot be had here, so this one
 * always refuses: whatever it is given, it throws.
 */
package com.vaadin.pro.licensechecker;

public final class LicenseChecker {

    private LicenseChecker() {
    }

    public static void checkLicense(String productName, String productVersion,
            BuildType buildType) {
        throw new IllegalStateException("No licence for " + productName + " "
                + productVersion + " (" + buildType
                + "): this is the licence checker stand-in, which always refuses");
    }
}
