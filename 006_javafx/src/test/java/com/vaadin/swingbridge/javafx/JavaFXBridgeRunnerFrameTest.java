/*
 * Runs a one-stage JavaFX application through the bridge runner under a mocked production-mode
 * Vaadin service, then waits for the Glass platform to upload a first frame of the new window. It
 * checks that the window manager can return that frame as a PNG of the scene's size.
 */
package com.vaadin.swingbridge.javafx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.vaadin.flow.function.DeploymentConfiguration;
import com.vaadin.flow.server.VaadinService;
import com.vaadin.swingbridge.javafx.internal.graphics.JavaFXBridgeWindowManager;
import com.vaadin.swingbridge.javafx.internal.runtime.JavaFXBridgeRunner;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javafx.application.Application;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.stage.Stage;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class JavaFXBridgeRunnerFrameTest {

    public static class StageApp extends Application {
        @Override
        public void start(Stage stage) {
            // The 360 by 240 scene size is what the final assertion expects the frame to measure.
            stage.setScene(new Scene(new Label("A stage"), 360, 240));
            stage.show();
        }
    }

    @AfterEach
    void tearDown() {
        // Clears the mocked service so it does not stay current on this thread for later tests.
        VaadinService.setCurrent(null);
    }

    @Test
    void stageShownInSessionYieldsFrame() throws Exception {
        // A production-mode service: the runner itself decides to skip the licence check.
        DeploymentConfiguration configuration = mock(DeploymentConfiguration.class);
        when(configuration.isProductionMode()).thenReturn(true);
        VaadinService service = mock(VaadinService.class);
        when(service.getDeploymentConfiguration()).thenReturn(configuration);
        VaadinService.setCurrent(service);

        JavaFXBridgeSession session = new JavaFXBridgeSession("runner-test", StageApp.class.getName());
        // The runner gets an empty class loader whose parent is the test's own, so StageApp is
        // found through the parent; get waits at most 30 seconds for the window id.
        String windowId = JavaFXBridgeRunner.runJavaFXApp(session,
                () -> new URLClassLoader(new URL[0], getClass().getClassLoader())).get(30, TimeUnit.SECONDS);

        // lookup never creates a manager, so this relies on the runner having made one for the
        // session.
        JavaFXBridgeWindowManager wm = JavaFXBridgeWindowManager.lookup(session.id());
        JavaFXBridgeWindowManager.WindowInfo info = wm.getWindowInfo(windowId);
        long deadline = System.currentTimeMillis() + 10_000;
        // Frames arrive asynchronously after the stage is shown, so this polls every 50 ms for up
        // to 10 seconds.
        while (!info.hasFrame() && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
        assertTrue(info.hasFrame());
        BufferedImage frame = ImageIO.read(new ByteArrayInputStream(wm.getImageBufferOf(windowId)));
        // The PNG is in device pixels, so it matches the scene size only at a scale of one; the
        // test reports no render scale.
        assertEquals(List.of(360, 240), List.of(frame.getWidth(), frame.getHeight()));
    }
}
