/*
 * Drives ClickApp, and small additions made to it in tests, through bridged sessions without a
 * browser. Each test opens one or more TestVaadinSession objects, waits for the app's frame, and
 * checks one path: encoded pixels, separation between sessions, batched pointer input reaching a
 * button and a drag and drop, focus, fonts, uploads into a JFileChooser, reattaching, dialogs as
 * overlays, teardown when a session closes, and the refusal in development mode. Code touching the
 * app runs on its event queue through postToTargetEventQueue or on one of its threads through
 * runInAppContext. Every session made through browser() is closed after each test.
 */
package com.vaadin.swingbridge;

import static com.vaadin.swingbridge.TestVaadinSession.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vaadin.flow.component.upload.Upload;
import com.vaadin.swingbridge.internal.graphics.SwingBridgeToolkit;
import com.vaadin.swingbridge.internal.graphics.SwingBridgeWindowManager;
import com.vaadin.swingbridge.internal.graphics.peer.VaadinDragSourceContextPeer;
import com.vaadin.swingbridge.testapp.ClickApp;

import java.awt.BorderLayout;
import java.awt.GraphicsEnvironment;
import java.awt.GridLayout;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Window;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import sun.awt.AppContext;

/**
 * SwingBridge in a view of a production-mode Vaadin session, running {@link ClickApp} under the
 * bridge toolkit that swingbridge.jvm.flags patches into java.desktop.
 */
class SwingBridgeTest {

    /**
     * Every session made through browser(), so closeSessions can close them even when a test
     * fails.
     */
    private final List<TestVaadinSession> browsers = new ArrayList<>();

    @AfterEach
    void closeSessions() {
        // close destroys each session; closingTheSessionTearsItsAppDown shows this disposes the
        // app and its windows.
        browsers.forEach(TestVaadinSession::close);
    }

    @Test
    void appRunsUnderTheBridgeToolkitAndItsPixelsReachTheEncodedFrame() {
        TestVaadinSession browser = browser("pixels", true);
        SwingBridge bridge = browser.open();
        JFrame frame = browser.frameOf(bridge);
        // The frame's toolkit is the bridge's, not the platform one.
        assertInstanceOf(SwingBridgeToolkit.class, frame.getToolkit());

        // The window manager is looked up by session id, so it is the one holding this session's
        // surfaces.
        SwingBridgeWindowManager manager = SwingBridgeWindowManager.lookup(bridge.getSwingBridgeSession().id());
        // getImageBufferOf returns the PNG bytes of this surface; before the first frame is stored
        // it may be null, which pixel turns into 0 so the await keeps polling.
        String surfaceId = manager.surfaceIdOf(frame);
        // Below the button, in the content pane the app fills with its background colour.
        await(() -> pixel(frame, () -> manager.getImageBufferOf(surfaceId), 200, 250) == ClickApp.BACKGROUND.getRGB());
    }

    @Test
    void twoSessionsRunTwoInstancesOfTheApp() {
        JFrame first = frameOf(browser("first", true));
        JFrame second = frameOf(browser("second", true));

        // Each app's context sees only its own JFrame, not the other session's.
        assertEquals(List.of(first), windowsSeenBy(first));
        assertEquals(List.of(second), windowsSeenBy(second));
        // Each launch loads the app's classes anew, so the two share no static state.
        assertNotEquals(appLoaderOf(first), appLoaderOf(second));
    }

    @Test
    void aBatchedClickFromTheBrowserReachesTheButton() {
        TestVaadinSession browser = browser("click", true);
        JFrame frame = frameOf(browser);
        // The button at the top of ClickApp's frame; its action listener counts clicks here.
        JButton open = button(frame);
        AtomicInteger clicks = new AtomicInteger();
        open.addActionListener(e -> clicks.incrementAndGet());

        // The button's centre in frame coordinates, the space the pointer rows use.
        Point p = SwingUtilities.convertPoint(open, open.getWidth() / 2, open.getHeight() / 2, frame);
        // Rows as swing-bridge-batched-input.js sends them: down (1), then up (2), left button.
        browser.callFromBrowser(browser.canvasOf(frame), "onBatchedPointerInput", new int[][] {
                {1, p.x, p.y, p.x, p.y, 0, 1, 0, 0, 0, 0, 0, 0, 1000},
                {2, p.x, p.y, p.x, p.y, 0, 1, 0, 0, 0, 0, 0, 0, 1080}});
        // Exactly one click results from the down and up rows.
        await(() -> clicks.get() == 1);
    }

    @Test
    void textDraggedIntoAnotherFieldMovesThere() throws Exception {
        TestVaadinSession browser = browser("drag", true);
        JFrame frame = frameOf(browser);
        // An array, so the lambda run on the app's event queue can store the fields.
        JTextField[] fields = new JTextField[2];
        CompletableFuture<Void> added = new CompletableFuture<>();
        // Components are made and added on the app's event queue; added is completed there so the
        // test waits for the layout before reading sizes.
        SwingBridgeToolkit.postToTargetEventQueue(frame, () -> {
            fields[0] = new JTextField("moved");
            fields[0].setDragEnabled(true);
            fields[0].selectAll();
            fields[1] = new JTextField();
            JPanel row = new JPanel(new GridLayout(1, 2));
            row.add(fields[0]);
            row.add(fields[1]);
            frame.add(row, BorderLayout.SOUTH);
            frame.validate();
            added.complete(null);
        });
        added.get(15, TimeUnit.SECONDS);
        // 10 and 20 pixels in from each field's left edge, at mid height, in frame coordinates;
        // the press lands on the selected text.
        Point from = SwingUtilities.convertPoint(fields[0], 10, fields[0].getHeight() / 2, frame);
        Point to = SwingUtilities.convertPoint(fields[1], 20, fields[1].getHeight() / 2, frame);

        // Press on the selected text, then drag it over the second field and release it there.
        SwingBridgeCanvas canvas = browser.canvasOf(frame);
        browser.callFromBrowser(canvas, "onBatchedPointerInput", new int[][] {
                {1, from.x, from.y, from.x, from.y, 0, 1, 0, 0, 0, 0, 0, 0, 1000},
                {0, to.x, to.y, to.x, to.y, 0, 0, 0, 0, 0, 0, 0, 0, 1100}});
        // The remaining rows wait until a drag is active in the app's context; checked there,
        // since the active peer is read on an app thread.
        await(() -> SwingBridge.runInAppContext(frame, () -> VaadinDragSourceContextPeer.getActive() != null).join());
        browser.callFromBrowser(canvas, "onBatchedPointerInput", new int[][] {
                {0, to.x + 5, to.y, to.x + 5, to.y, 0, 0, 0, 0, 0, 0, 0, 0, 1200},
                {2, to.x + 5, to.y, to.x + 5, to.y, 0, 1, 0, 0, 0, 0, 0, 0, 1300}});
        // The drop both fills the second field and empties the first, so the text moved rather
        // than being copied.
        await(() -> "moved".equals(fields[1].getText()) && fields[0].getText().isEmpty());
    }

    @Test
    void theShownFrameIsTheFocusedWindowSoTooltipsShow() {
        JFrame frame = frameOf(browser("focus", true));

        // The focused window is asked for in the app's context, since the current
        // KeyboardFocusManager is kept per AppContext.
        await(() -> SwingBridge.runInAppContext(frame,
                () -> KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusedWindow() == frame).join());
    }

    @Test
    void anAppCanLookUpAllFontFamilies() {
        JFrame frame = frameOf(browser("fonts", true));

        // Run on an app thread so the lookup goes through the bridge's graphics environment.
        String[] families = SwingBridge.runInAppContext(frame,
                () -> GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames()).join();
        assertTrue(families.length > 0);
    }

    @Test
    void twoUploadedFilesReachAMultiSelectionChooser() throws Exception {
        TestVaadinSession browser = browser("upload", true);
        JFrame frame = frameOf(browser);
        CompletableFuture<File[]> chosen = new CompletableFuture<>();
        // showOpenDialog blocks this event-queue task until the chooser closes; chosen then gets
        // the selected files, or null if the dialog was not approved.
        SwingBridgeToolkit.postToTargetEventQueue(frame, () -> {
            JFileChooser chooser = new JFileChooser();
            chooser.setMultiSelectionEnabled(true);
            int answer = chooser.showOpenDialog(frame);
            chosen.complete(answer == JFileChooser.APPROVE_OPTION ? chooser.getSelectedFiles() : null);
        });
        // The chooser shows up in the UI as an Upload component.
        await(() -> !browser.find(Upload.class).isEmpty());

        Upload upload = browser.find(Upload.class).get(0);
        browser.upload(upload, "first.txt");
        browser.upload(upload, "second.txt");
        // Pressing OK in the upload dialog closes the chooser with both files selected.
        browser.clickFooterButton(browser.find(SwingBridgeUploadDialog.class).get(0), "OK");
        // Sorted, since the order of the selected files is not what is checked here.
        assertEquals(List.of("first.txt", "second.txt"), Arrays.stream(chosen.get(15, TimeUnit.SECONDS))
                .map(File::getName).sorted().toList());
    }

    @Test
    void aReattachedBridgeShowsOneCanvas() {
        TestVaadinSession browser = browser("reattach", true);
        SwingBridge bridge = browser.open();
        browser.frameOf(bridge);
        // Remembered so the await below can tell a new container from this one.
        ResizableCanvasContainer first = browser.find(ResizableCanvasContainer.class).get(0);

        // Removal and addition in one access, as a view reattaching the same bridge.
        browser.ui.accessSynchronously(() -> {
            browser.ui.remove(bridge);
            browser.ui.add(bridge);
        });
        await(() -> browser.find(ResizableCanvasContainer.class).stream().anyMatch(c -> c != first));
        // After reattaching there is exactly one container: the old one is gone, not left beside
        // the new one.
        assertEquals(1, browser.find(ResizableCanvasContainer.class).size());
    }

    @Test
    void aJDialogBecomesAnOverlay() {
        TestVaadinSession browser = browser("dialog", true);
        JFrame frame = frameOf(browser);
        // The test expects this click to open a JDialog owned by the frame, which must show as an
        // open overlay.
        SwingBridgeToolkit.postToTargetEventQueue(frame, button(frame)::doClick);

        await(() -> browser.openDialogs().stream()
                .anyMatch(d -> d.getComponent() instanceof JDialog dialog && dialog.getOwner() == frame));
    }

    @Test
    void closingTheSessionTearsItsAppDown() {
        TestVaadinSession browser = browser("close", true);
        SwingBridge bridge = browser.open();
        JFrame frame = browser.frameOf(bridge);
        // Captured before closing, so its state can be checked after teardown.
        AppContext app = SwingBridge.runInAppContext(frame, AppContext::getAppContext).join();
        SwingBridgeWindowManager manager = SwingBridgeWindowManager.lookup(bridge.getSwingBridgeSession().id());

        // close returns once the session is destroyed, so the checks below need no await.
        browser.close();
        assertTrue(app.isDisposed());
        assertFalse(frame.isDisplayable());
        assertTrue(manager.surfaceIds().isEmpty());
    }

    @Test
    void inDevelopmentModeTheLicenceStandInRefusesAndNoAppStarts() {
        // Development mode: open itself throws, before any app starts.
        IllegalStateException refusal = assertThrows(IllegalStateException.class, browser("dev", false)::open);

        // The message must start with "No licence for vaadin-swingbridge " followed by a digit; it
        // is also the failure message.
        assertTrue(refusal.getMessage().matches("No licence for vaadin-swingbridge \\d.*"), refusal.getMessage());
        // No AppContext may have a thread group whose name starts with this session's id followed
        // by '|'.
        assertTrue(AppContext.getAppContexts().stream()
                .noneMatch(c -> c.getThreadGroup().getName().startsWith("dev|")));
    }

    private TestVaadinSession browser(String httpSessionId, boolean productionMode) {
        // Registered at creation, so cleanup covers sessions whose tests fail early.
        TestVaadinSession browser = new TestVaadinSession(httpSessionId, productionMode);
        browsers.add(browser);
        return browser;
    }

    private static JFrame frameOf(TestVaadinSession browser) {
        return browser.frameOf(browser.open());
    }

    private static List<Window> windowsSeenBy(JFrame app) {
        // Run in the app's context, so getWindows lists only that app's windows.
        return SwingBridge.runInAppContext(app, () -> Arrays.stream(Window.getWindows())
                .filter(w -> w instanceof JFrame).toList()).join();
    }

    private static ClassLoader appLoaderOf(JFrame frame) {
        // The first action listener's class comes from the app's own loader, made anew for each
        // launch by appClassLoader.
        return button(frame).getActionListeners()[0].getClass().getClassLoader();
    }

    private static JButton button(JFrame frame) {
        // Relies on ClickApp's layout: a BorderLayout content pane with the button at NORTH.
        return (JButton) ((java.awt.BorderLayout) frame.getContentPane().getLayout())
                .getLayoutComponent(java.awt.BorderLayout.NORTH);
    }

    /** Encodes and decodes on a thread of the app, as ImageIO needs an AppContext. */
    private static int pixel(JFrame app, Supplier<byte[]> png, int x, int y) {
        return SwingBridge.runInAppContext(app, () -> {
            byte[] bytes = png.get();
            // Returns 0 while no image is stored yet; otherwise the PNG is decoded and the ARGB of
            // one pixel is returned.
            return bytes == null ? 0 : ImageIO.read(new ByteArrayInputStream(bytes)).getRGB(x, y);
        }).join();
    }
}
