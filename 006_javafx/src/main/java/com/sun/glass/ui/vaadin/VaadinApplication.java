package com.sun.glass.ui.vaadin;

import com.sun.glass.ui.CommonDialogs;
import com.sun.glass.ui.CommonDialogs.ExtensionFilter;
import com.sun.glass.ui.CommonDialogs.FileChooserResult;
import com.sun.glass.ui.EventLoop;
import com.sun.glass.ui.Screen;
import com.sun.glass.ui.View;
import com.sun.glass.ui.Window;
import com.sun.glass.ui.headless.HeadlessApplication;
import com.sun.glass.ui.headless.HeadlessWindowManager;
import com.vaadin.swingbridge.javafx.internal.graphics.JavaFXFileDialogs;
import com.vaadin.swingbridge.javafx.internal.graphics.JavaFXSessionRegistry;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

/**
 * The Glass application of the Vaadin platform: the headless run loop, shared by all sessions,
 * with windows and views of its own, a screen the size of the current session's browser and file
 * choosers shown in the browser.
 */
public class VaadinApplication extends HeadlessApplication {

    /** Screen size while the session's browser size is unknown. */
    static final int DEFAULT_SCREEN_WIDTH = 1920;
    static final int DEFAULT_SCREEN_HEIGHT = 1080;

    private final HeadlessWindowManager windowManager = new HeadlessWindowManager();
    // The headless windows want a screen buffer; each window keeps its own pixels instead.
    private final ByteBuffer screenBuffer = ByteBuffer
            .allocateDirect(DEFAULT_SCREEN_WIDTH * DEFAULT_SCREEN_HEIGHT * 4);

    @Override
    public Window createWindow(Window owner, Screen screen, int styleMask) {
        return new VaadinWindow(windowManager, owner, screen, screenBuffer, styleMask);
    }

    @Override
    public View createView() {
        return new VaadinView();
    }

    /** Runnables posted for a session run for that session. */
    @Override
    protected void _invokeLater(Runnable runnable) {
        String sessionId = JavaFXSessionRegistry.currentSessionId();
        super._invokeLater(sessionId == null ? runnable : () -> VaadinView.runAsTenant(sessionId, runnable));
    }

    @Override
    protected Screen[] staticScreen_getScreens() {
        int[] size = JavaFXSessionRegistry.screenSizeFor(JavaFXSessionRegistry.currentSessionId());
        int width = size == null ? DEFAULT_SCREEN_WIDTH : size[0];
        int height = size == null ? DEFAULT_SCREEN_HEIGHT : size[1];
        return new Screen[] { new Screen(1L, 32, 0, 0, width, height, 0, 0, width, height, 0, 0, width, height,
                96, 96, 1f, 1f, 1f, 1f) };
    }

    @Override
    protected FileChooserResult staticCommonDialogs_showFileChooser(Window owner, String folder, String filename,
            String title, int type, boolean multipleMode, ExtensionFilter[] extensionFilters,
            int defaultFilterIndex) {
        List<JavaFXFileDialogs.Filter> filters = new ArrayList<>();
        for (ExtensionFilter filter : extensionFilters) {
            filters.add(new JavaFXFileDialogs.Filter(filter.getDescription(), filter.getExtensions()));
        }
        JavaFXFileDialogs.Filter selected = defaultFilterIndex >= 0 && defaultFilterIndex < filters.size()
                ? filters.get(defaultFilterIndex)
                : null;
        JavaFXFileDialogs.Kind kind = type == CommonDialogs.Type.SAVE ? JavaFXFileDialogs.Kind.SAVE
                : JavaFXFileDialogs.Kind.OPEN;
        JavaFXFileDialogs.Result result = showInBrowser(owner, new JavaFXFileDialogs.Request(kind, title, filename,
                filters, selected, multipleMode));
        int index = filters.indexOf(result.selectedFilter());
        return new FileChooserResult(result.files(), index < 0 ? null : extensionFilters[index]);
    }

    @Override
    protected File staticCommonDialogs_showFolderChooser(Window owner, String folder, String title) {
        JavaFXFileDialogs.Result result = showInBrowser(owner, new JavaFXFileDialogs.Request(
                JavaFXFileDialogs.Kind.DIRECTORY, title, null, List.of(), null, false));
        return result.files().isEmpty() ? null : result.files().get(0);
    }

    /**
     * Hands the request to the browser of the owner's session and waits for the answer in a
     * nested event loop, as a native chooser would. Without a handler the chooser is cancelled.
     */
    private JavaFXFileDialogs.Result showInBrowser(Window owner, JavaFXFileDialogs.Request request) {
        String sessionId = owner instanceof VaadinWindow window ? window.getSessionId()
                : JavaFXSessionRegistry.currentSessionId();
        BiConsumer<JavaFXFileDialogs.Request, Consumer<JavaFXFileDialogs.Result>> handler = JavaFXFileDialogs
                .handlerFor(sessionId);
        if (handler == null) {
            return JavaFXFileDialogs.Result.CANCELLED;
        }
        EventLoop loop = createEventLoop();
        handler.accept(request, result -> invokeLater(
                () -> loop.leave(result == null ? JavaFXFileDialogs.Result.CANCELLED : result)));
        return (JavaFXFileDialogs.Result) loop.enter();
    }
}
