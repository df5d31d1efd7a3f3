package com.sun.glass.ui.vaadin;

import com.sun.glass.ui.Clipboard;
import com.sun.glass.ui.SystemClipboard;
import com.vaadin.swingbridge.javafx.internal.graphics.JavaFXClipboards;
import com.vaadin.swingbridge.javafx.internal.graphics.JavaFXSessionRegistry;

import java.util.HashMap;

/**
 * The system clipboard, kept per session in {@link JavaFXClipboards}: the session is the one the
 * FX thread works for when the application copies or pastes.
 */
class VaadinSystemClipboard extends SystemClipboard {

    VaadinSystemClipboard() {
        super(Clipboard.SYSTEM);
    }

    @Override
    protected boolean isOwner() {
        // Always read the session's content, never Glass's cache of the last copy.
        return false;
    }

    @Override
    protected void pushToSystem(HashMap<String, Object> data, int supportedActions) {
        String sessionId = JavaFXSessionRegistry.currentSessionId();
        if (sessionId != null) {
            JavaFXClipboards.copied(sessionId, data);
        }
    }

    @Override
    protected void pushTargetActionToSystem(int actionDone) {
    }

    @Override
    protected Object popFromSystem(String mimeType) {
        return JavaFXClipboards.contentOf(JavaFXSessionRegistry.currentSessionId()).get(mimeType);
    }

    @Override
    protected int supportedSourceActionsFromSystem() {
        return Clipboard.ACTION_COPY;
    }

    @Override
    protected String[] mimesFromSystem() {
        return JavaFXClipboards.contentOf(JavaFXSessionRegistry.currentSessionId()).keySet()
                .toArray(new String[0]);
    }
}
