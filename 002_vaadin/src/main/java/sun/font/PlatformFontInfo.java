package sun.font;

import sun.awt.FcFontManager;

/**
 * Replaces the JDK's platform class of the same name when this jar is patched into java.desktop,
 * beside {@link sun.awt.PlatformGraphicsInfo}: the font manager reads fonts through fontconfig
 * alone. The JDK's X11FontManager asks X11 for its font path, and no X11 toolkit runs under the
 * bridge toolkit, so looking up a font that is not loaded yet would crash the JVM.
 */
final class PlatformFontInfo {

    static FontManager createFontManager() {
        return new FcFontManager();
    }
}
