package com.vaadin.swingbridge.javafx.internal.graphics;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

/**
 * The system clipboard of each JavaFX session. What the application copies is kept for the
 * session and its text is passed to the session's listener (which writes it to the browser's
 * clipboard); what the browser pastes becomes the session's clipboard content.
 */
public final class JavaFXClipboards {

    /** The MIME type Glass uses for plain text. */
    private static final String TEXT_TYPE = "text/plain";

    private static final Map<String, Consumer<String>> TEXT_LISTENERS = new ConcurrentHashMap<>();
    private static final Map<String, Map<String, Object>> CONTENTS = new ConcurrentHashMap<>();

    private JavaFXClipboards() {
    }

    public static void setTextListener(String sessionId, Consumer<String> listener) {
        TEXT_LISTENERS.put(sessionId, listener);
    }

    /** The browser pasted {@code text}: it replaces the session's clipboard content. */
    public static void pasted(String sessionId, String text) {
        Map<String, Object> content = new HashMap<>();
        content.put(TEXT_TYPE, text);
        CONTENTS.put(sessionId, content);
    }

    /** The application copied {@code content} (MIME type to data). */
    public static void copied(String sessionId, Map<String, Object> content) {
        CONTENTS.put(sessionId, new HashMap<>(content));
        Consumer<String> listener = TEXT_LISTENERS.get(sessionId);
        if (listener != null && content.get(TEXT_TYPE) instanceof String text) {
            listener.accept(text);
        }
    }

    /** The session's clipboard content; empty when nothing was copied or pasted. */
    public static Map<String, Object> contentOf(String sessionId) {
        Map<String, Object> content = sessionId == null ? null : CONTENTS.get(sessionId);
        return content == null ? Map.of() : content;
    }

    public static void remove(String sessionId) {
        TEXT_LISTENERS.remove(sessionId);
        CONTENTS.remove(sessionId);
    }
}
