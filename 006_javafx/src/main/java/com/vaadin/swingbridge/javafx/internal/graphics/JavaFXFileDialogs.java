package com.vaadin.swingbridge.javafx.internal.graphics;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

/**
 * Routes the file choosers a JavaFX application opens to the browser. The Glass platform turns a
 * chooser into a {@link Request} and hands it to the handler of the window's session; the handler
 * (the bridge of that session) answers with a {@link Result} once the user is done.
 */
public final class JavaFXFileDialogs {

    /** What the application asked for. */
    public enum Kind {
        OPEN, SAVE, DIRECTORY
    }

    /** An extension filter, patterns such as {@code "*.txt"}. */
    public record Filter(String description, List<String> extensions) {
    }

    /** A chooser the application opened. {@code selectedFilter} may be {@code null}. */
    public record Request(Kind kind, String title, String initialFileName, List<Filter> filters,
            Filter selectedFilter, boolean multiple) {
    }

    /** The files the user chose; none when cancelled. */
    public record Result(List<File> files, Filter selectedFilter) {

        public static final Result CANCELLED = new Result(List.of(), null);
    }

    private static final Map<String, BiConsumer<Request, Consumer<Result>>> HANDLERS = new ConcurrentHashMap<>();

    private JavaFXFileDialogs() {
    }

    /** Sets the handler that shows the session's choosers in the browser. */
    public static void setHandler(String sessionId, BiConsumer<Request, Consumer<Result>> handler) {
        HANDLERS.put(sessionId, handler);
    }

    public static void remove(String sessionId) {
        HANDLERS.remove(sessionId);
    }

    /** The session's handler, or {@code null} when no bridge shows the session. */
    public static BiConsumer<Request, Consumer<Result>> handlerFor(String sessionId) {
        return sessionId == null ? null : HANDLERS.get(sessionId);
    }
}
