/*
 * Static helpers that post work to the JavaFX application thread under one session's tenancy,
 * setting that session's id and class loader around the work, restoring them afterwards and
 * logging failures. dispatchStageResized and closeWindow both go through runAsTenant; the resize
 * helper reports the stage's resulting size through a future.
 */
package com.vaadin.swingbridge.javafx.internal.runtime;

import com.vaadin.swingbridge.javafx.internal.graphics.JavaFXSessionRegistry;

import java.util.concurrent.CompletableFuture;

import javafx.application.Platform;
import javafx.geometry.Dimension2D;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class JavaFXBridgeRobot {

    private static final Logger LOG = LoggerFactory
            .getLogger(JavaFXBridgeRobot.class);

    private JavaFXBridgeRobot() {
    }

    public static void runAsTenant(String sessionId, Runnable work) {
        // Captured on the caller thread; run on the JavaFX thread under that
        // session's tenancy.
        ClassLoader sessionCl = JavaFXSessionRegistry
                .classLoaderFor(sessionId);
        Platform.runLater(() -> {
            String previousSession = JavaFXSessionRegistry.currentSessionId();
            ClassLoader previousCl = Thread.currentThread()
                    .getContextClassLoader();
            JavaFXSessionRegistry.setCurrentSessionId(sessionId);
            // With no registered loader, the context class loader is neither changed nor restored,
            // but the session id is still switched.
            if (sessionCl != null) {
                Thread.currentThread().setContextClassLoader(sessionCl);
            }
            try {
                work.run();
            } catch (Throwable t) {
                LOG.error("Error running task for session {}", sessionId, t);
            } finally {
                JavaFXSessionRegistry.setCurrentSessionId(previousSession);
                if (sessionCl != null) {
                    Thread.currentThread()
                            .setContextClassLoader(previousCl);
                }
            }
        });
    }

    public static CompletableFuture<Dimension2D> dispatchStageResized(
            Stage stage, int newWidth, int newHeight) {
        CompletableFuture<Dimension2D> future = new CompletableFuture<>();
        // The session is looked up from the stage, so the caller does not supply it.
        runAsTenant(JavaFXSessionRegistry.sessionIdFor(stage),
                () -> {
                    try {
                        stage.setWidth(newWidth);
                        stage.setHeight(newHeight);
                        // The size is read in a separate later FX task rather than directly after
                        // the setters, so the future carries the size the stage reports then,
                        // which may differ from the requested values; that read runs without
                        // tenancy.
                        Platform.runLater(() -> future.complete(
                                new Dimension2D(stage.getWidth(),
                                        stage.getHeight())));
                    } catch (Throwable t) {
                        // Setter failures complete the future exceptionally here instead of
                        // reaching runAsTenant's own catch, so the caller sees them.
                        future.completeExceptionally(t);
                    }
                });
        return future;
    }

    /**
     * Objects that are not JavaFX windows are ignored; windows that are no longer showing are
     * skipped; a Stage is closed, any other window only hidden.
     */
    public static void closeWindow(Object window, String sessionId) {
        if (window instanceof Window fxWindow) {
            runAsTenant(sessionId, () -> {
                if (!fxWindow.isShowing()) {
                    return;
                }
                if (fxWindow instanceof Stage stage) {
                    stage.close();
                } else {
                    fxWindow.hide();
                }
            });
        }
    }
}
