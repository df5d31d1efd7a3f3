package com.vaadin.modernization.swing.bridge.component;

import com.vaadin.flow.component.AttachEvent;
import com.vaadin.flow.component.DetachEvent;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.dependency.Uses;
import com.vaadin.flow.component.dialog.DialogVariant;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.notification.Notification;
import com.vaadin.flow.component.notification.NotificationVariant;
import com.vaadin.modernization.swing.bridge.utility.SwingBridgeRobot;
import com.vaadin.modernization.swing.bridge.utility.SwingBridgeRunner;
import com.vaadin.modernization.swing.bridge.utility.SwingBridgeSession;
import com.vaadin.modernization.swing.graphics.SwingBridgeToolkit;
import com.vaadin.modernization.swing.graphics.SwingBridgeWindowManager;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JPopupMenu;
import javax.swing.JWindow;
import javax.swing.Popup;
import javax.swing.SwingUtilities;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.plaf.basic.ComboPopup;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Vaadin Flow component that bridges a Swing application's UI. It fetches image buffers
 * from the {@link SwingBridgeWindowManager} and maps dialogs and forwards events to the
 * headless sandbox.
 */
@Uses(Notification.class)
public class SwingBridge extends Div implements SwingBridgeTooltipClosedListener {

    private static final Logger LOG = LoggerFactory.getLogger(SwingBridge.class);

    /** System property to override frame update interval (in milliseconds). */
    private static final String FRAME_UPDATE_INTERVAL_PROPERTY = "swingbridge.frameUpdateInterval";

    /** Default frame update interval delay in milliseconds. */
    private static final int DEFAULT_FRAME_UPDATE_INTERVAL_MS = 100;

    /** Minimum allowed frame update interval. */
    private static final int MIN_FRAME_UPDATE_INTERVAL_MS = 71; // 14Hz

    /** Delay between JFrame lookups while waiting for a transition window to appear. */
    private static final int TRANSITION_WINDOW_LOOKUP_DELAY_MS = 100;

    /** Maximum time to wait for a transition JFrame to appear. */
    private static final int TRANSITION_WINDOW_LOOKUP_TIMEOUT_MS = 5_000;

    /**
     * Insertion order lets getTopMostOverlay return the last overlay added; putting an existing
     * key again keeps its old position. The map is used from both the scheduler and the UI thread.
     */
    private final Map<String, SwingBridgeOverlay> flowDialogs = Collections.synchronizedMap(new LinkedHashMap<>());
    /**
     * One thread only; it is shut down on detach and replaced on the next attach.
     */
    private ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    private final Supplier<URLClassLoader> classLoaderSupplier;
    private final SwingBridgeSession swingBridgeSession;
    private final String[] mainMethodArgs;
    /**
     * Holds the single visible tooltip; getAndSet(null) makes sure only one caller closes it.
     */
    private final AtomicReference<SwingBridgePopup> tooltip = new AtomicReference<>();
    private final UI ui;
    private Component component;
    private SwingBridgeCanvas mainWindowCanvas;
    private ResizableCanvasContainer canvasContainer;
    private SwingBridgeUploadDialog uploadDialog;
    private SwingBridgeDownloadDialog downloadDialog;

    /**
     * Constructs a SwingBridge for a Swing application loaded by the given classloader.
     *
     * @param mainClassFQN fully qualified name of the main Swing application class
     * @param classLoaderSupplier supplies the URL classloader for loading the Swing application
     */
    public SwingBridge(String mainClassFQN, Supplier<URLClassLoader> classLoaderSupplier) {
        this.classLoaderSupplier = classLoaderSupplier;
        this.swingBridgeSession = SwingBridgeRunner.createSession(mainClassFQN);
        this.mainMethodArgs = new String[0];
        this.canvasContainer = new ResizableCanvasContainer();
        // The UI is taken from the constructing thread, so a SwingBridge must be created while a
        // Vaadin UI is current.
        this.ui = UI.getCurrent();
    }

    /**
     * Constructs a SwingBridge for a Swing application.
     * Uses the default classloader supplier.
     *
     * @param mainClassFQN fully qualified name of the main Swing application class
     */
    public SwingBridge(String mainClassFQN) {
        this.classLoaderSupplier = createClassLoaderSupplier();
        this.swingBridgeSession = SwingBridgeRunner.createSession(mainClassFQN);
        this.mainMethodArgs = new String[0];
        this.canvasContainer = new ResizableCanvasContainer();
        this.ui = UI.getCurrent();
    }

    /**
     * Constructs a SwingBridge for a Swing application.
     * Uses the default classloader supplier.
     *
     * @param mainClassFQN fully qualified name of the main Swing application class
     * @param args command-line arguments to pass to the Swing application's main method
     */
    public SwingBridge(String mainClassFQN, String[] args) {
        this.classLoaderSupplier = createClassLoaderSupplier();
        this.swingBridgeSession = SwingBridgeRunner.createSession(mainClassFQN);
        this.mainMethodArgs = args;
        this.canvasContainer = new ResizableCanvasContainer();
        this.ui = UI.getCurrent();
    }

    /**
     * The supplier is lazy; the jars are read only when it is called.
     */
    protected Supplier<URLClassLoader> createClassLoaderSupplier() {
        return () -> SwingBridgeRunner.createClassLoader(SwingBridgeRunner.loadJarsFromDirectory(),
                SwingBridge.class.getClassLoader());
    }

    protected void init(Component component) {
        setComponent(component);

        // Add a window close listener to watch for transition windows
        if (component instanceof Window) {
            var window = (Window) component;
            final WindowAdapter windowCloseListener = new WindowAdapter() {
                @Override
                public void windowClosed(WindowEvent e) {
                    // Clear current component reference before lookup
                    setComponent(null);

                    // The lookup polls until a visible JFrame appears or 5 s pass.
                    lookupCurrentlyVisibleJFrameInWindowAppContext(window)
                            .thenAccept(visibleFrame -> {
                                if (visibleFrame == null) {
                                    return;
                                }
                                // Update the component reference
                                setComponent(visibleFrame);
                                visibleFrame.repaint();

                                // Register listener to the newly created JFrame
                                visibleFrame.addWindowListener(this);

                                // Re-initialize canvas with new component
                                ui.access(SwingBridge.this::initAndAddCanvas);
                            })
                            .thenAccept(ignore -> SwingBridgeWindowManager.getInstance(swingBridgeSession.id()).removeWindow(window));
                }
            };
            window.addWindowListener(windowCloseListener);
        }

        // Create canvas container which handles resize events internally
        canvasContainer = new ResizableCanvasContainer();

        // Initialize canvas from current drawable (captures init-time rendered content)
        initAndAddCanvas();

        // Handle resize events — re-init canvas after resize
        canvasContainer.addResizeListener(event ->
            runInWindowAppContext(() -> {
                // The resize is applied on the sandbox event dispatch thread, and the canvas is
                // rebuilt on the UI thread only after it has finished.
                SwingBridgeRobot.dispatchWindowResized((Window) getComponent(), event.newWidth(), event.newHeight());
            }, (Window) getComponent())
            .thenAccept(newDimension -> ui.access(this::initAndAddCanvas))
        );

        add(canvasContainer);

        // Start frame updater for tracking headless image buffer updates
        startFrameUpdater();
    }

    private void updateWindowImageBuffer(byte[] imageData, Rectangle bounds) {
        mainWindowCanvas.updateImage(imageData, bounds.x, bounds.y, bounds.width, bounds.height);
    }

    private void updateWindowImageBuffer(byte[] imageData) {
        mainWindowCanvas.updateImage(imageData);
    }

    /**
     * Returns the Swing component currently being bridged (usually {@link JFrame} or {@link JDialog}).
     *
     * @return current Swing component, or {@code null} if none
     */
    public Component getComponent() {
        return component;
    }

    /**
     * Returns the Vaadin UI associated with this bridge.
     *
     * @return Vaadin UI
     */
    public UI getComponentUI() {
        return ui;
    }

    /**
     * Returns the encapsulating sandbox session for this SwingBridge.
     *
     * @return swing bridge session
     */
    public SwingBridgeSession getSwingBridgeSession() {
        return swingBridgeSession;
    }

    private void setComponent(Component component) {
        this.component = component;
    }

    /**
     * Runs the Swing app, initializes UI mirroring, and starts frame updates.
     *
     * @param swingBridgeSession session to run the Swing app in
     */
    protected void runSwingApp(SwingBridgeSession swingBridgeSession) {
        SwingBridgeRunner.runSwingApp(swingBridgeSession, classLoaderSupplier, mainMethodArgs)
                .thenAccept(frame -> {
                    // The future completes off the UI thread, so the hooks and init run inside
                    // ui.access in the order before, init, after.
                    ui.access(() -> {
                        beforeInit(frame);
                        init(frame);
                        afterInit(frame);
                    });
                });
    }

    /**
     * Hook executed after the Swing window has started but before SwingBridge initialization.
     */
    protected void beforeInit(Component component) {}

    /**
     * Hook executed after SwingBridge initialization.
     */
    protected void afterInit(Component component) {}

    @Override
    public void onAttach(AttachEvent attachEvent) {
        if (scheduler.isShutdown()) {
            scheduler = Executors.newSingleThreadScheduledExecutor();
        }
        runSwingApp(swingBridgeSession);
    }

    @Override
    public void onDetach(DetachEvent detachEvent) {
        // Close any active flow dialogs
        flowDialogs.entrySet().removeIf(entry -> {
            com.vaadin.flow.component.UI.getCurrent().access(() -> entry.getValue().close());
            return true;
        });

        // Stop the scheduler
        scheduler.shutdownNow();

        if (component instanceof Window) {
            SwingBridgeWindowManager.getInstance(swingBridgeSession.id()).removeWindow((Window) component);
        }
    }

    /**
     * Periodically scans Swing windows and syncs their images to the Flow UI.
     */
    protected void startFrameUpdater() {
        int intervalMs = getFrameUpdateIntervalMs();

        // Each tick only starts a thread in the sandbox thread group and returns, so ticks don't
        // wait for each other; the bodies run one at a time on the sandbox event dispatch thread
        // through invokeAndWait. getComponent() is read on every tick, so the updater follows a
        // transition frame.
        this.scheduler.scheduleAtFixedRate(() -> runInWindowAppContext(() -> {
            try {
                // Close flow dialogs for disposed windows
                closeFlowDialogsForDisposedWindows();

                var componentIds = new ArrayList<String>();
                // The keys are copied so the window manager may add or remove windows while this
                // loop runs.
                componentIds.addAll(SwingBridgeWindowManager.getInstance(swingBridgeSession.id()).getWindows().keySet());

                for (String componentId: componentIds) {
                    // The id may already be unregistered and give null; handleNewlyOpenedWindows
                    // then does nothing.
                    var currComp = SwingBridgeWindowManager.getInstance(swingBridgeSession.id()).getComponent(componentId);
                    // Handle newly opened windows
                    handleNewlyOpenedWindows(currComp, componentId);

                    // Update image buffers
                    updateImageBuffers(componentId);
                }
            } catch (Exception e) {
                LOG.error("Frame updater error", e);
            }
        }, (Window) getComponent()), 0, intervalMs, TimeUnit.MILLISECONDS);
    }

    static int getFrameUpdateIntervalMs() {
        // Examples: unset or blank gives 100, " 200 " gives 200, "50" or "-5" gives the default
        // 100 rather than the minimum, "abc" gives 100. There is no upper limit.
        var value = System.getProperty(FRAME_UPDATE_INTERVAL_PROPERTY);
        if (value == null || value.isBlank()) {
            return DEFAULT_FRAME_UPDATE_INTERVAL_MS;
        }
        try {
            var parsed = Integer.parseInt(value.trim());
            if (parsed < MIN_FRAME_UPDATE_INTERVAL_MS) {
                LOG.warn("System property '{}' value {} is below minimum {}. Using default: {} ms.",
                        FRAME_UPDATE_INTERVAL_PROPERTY, parsed, MIN_FRAME_UPDATE_INTERVAL_MS,
                        DEFAULT_FRAME_UPDATE_INTERVAL_MS);
                return DEFAULT_FRAME_UPDATE_INTERVAL_MS;
            }
            return parsed;
        } catch (NumberFormatException e) {
            LOG.warn("System property '{}' has invalid value '{}'. Using default: {} ms.",
                    FRAME_UPDATE_INTERVAL_PROPERTY, value, DEFAULT_FRAME_UPDATE_INTERVAL_MS);
            return DEFAULT_FRAME_UPDATE_INTERVAL_MS;
        }
    }

    /**
     * Closes flow dialogs whose corresponding Swing windows have been disposed.
     */
    private void closeFlowDialogsForDisposedWindows() {
        flowDialogs.entrySet().removeIf(entry -> {
            String componentId = entry.getKey();

            // Check if this flow dialog corresponds to a Swing window that has been disposed
            var swingWindow = SwingBridgeWindowManager.getInstance(swingBridgeSession.id()).getComponent(componentId);
            // An entry is dropped once its window is unregistered or hidden. The overlay's close
            // is queued on the UI thread, but the entry goes at once, so a window shown again
            // later gets a new overlay on the next tick.
            var shouldRemove = (swingWindow == null || !swingWindow.isVisible()) && flowDialogs.get(componentId) != null;
            if (shouldRemove) {
                // The Swing window has been disposed, close the corresponding flow dialog
                this.ui.access(() -> entry.getValue().close());
            }
            return shouldRemove;
        });
    }

    /**
     * Detects new Swing windows and opens corresponding UI dialogs.
     */
    private void handleNewlyOpenedWindows(Component newWindow, String componentId) {
        // A stored entry marks a window as handled, so each window is opened at most once until
        // its entry is removed.
        if (flowDialogs.containsKey(componentId)) {
            return;
        }

        if (shouldIgnoreNewWindow(newWindow)) {
            return;
        }

        if (newWindow instanceof JDialog) {
            handleNewlyOpenedJDialog((JDialog) newWindow, componentId);
        } else if (newWindow != null && newWindow.getClass().getEnclosingClass() == Popup.class) {
            handleNewlyOpenedPopup(newWindow, componentId);
        } else if (newWindow instanceof JFrame) {
            LOG.debug("Opening JFrame in dialog: {}", newWindow);
            LOG.debug("getComponent() returned: {}", this.getComponent());
            openWindowInDialog((JFrame) newWindow, ((JFrame) newWindow).isUndecorated(), ((JFrame) newWindow).getTitle(), ((JFrame) newWindow).isResizable(), componentId);
        } else if (newWindow instanceof JWindow) {
            openWindowInDialog((JWindow) newWindow, false, null, false, componentId);
        }
    }

    /**
     * Returns {@code true} if the new window should be ignored rather than opened in a dialog.
     */
    private boolean shouldIgnoreNewWindow(Component newWindow) {
        // A null main component means a transition frame is being looked up, so nothing new is
        // opened then. Dialogs and popups are never ignored. A new JFrame or JWindow is ignored
        // only when the main component is not a JFrame; ignored windows keep no entry and are
        // painted into the main canvas.
        var main = getComponent();
        if (main == null || newWindow == main) {
            return true;
        }

        if (!isTopLevelNonDialogWindow(newWindow)) {
            return false;
        }

        return !(main instanceof JFrame);
    }

    private static boolean isTopLevelNonDialogWindow(Component component) {
        return component instanceof JFrame
                || component instanceof JWindow;
    }

    /**
     * Routes new JDialogs to specialized dialog handlers (upload/download) or a generic dialog.
     */
    private void handleNewlyOpenedJDialog(JDialog newWindow, String componentId) {
        // A chooser is recognised only as the first child of the content pane.
        if (newWindow.getContentPane() != null &&
            newWindow.getContentPane().getComponentCount() > 0 &&
            newWindow.getContentPane().getComponents()[0] instanceof JFileChooser) {
            var fileChooser = (JFileChooser) newWindow.getContentPane().getComponents()[0];
            if (fileChooser.getDialogType() == JFileChooser.OPEN_DIALOG) {
                // While an upload dialog is open, a second open chooser gets no entry and is
                // checked again on every tick until the current dialog closes. The download branch
                // below works the same way.
                if (uploadDialog == null || !uploadDialog.isOpened()) {
                    initUploadDialog(newWindow, fileChooser);
                    putDialog(componentId, uploadDialog);
                    this.ui.access(() -> uploadDialog.open());
                }
            } else if (fileChooser.getDialogType() == JFileChooser.SAVE_DIALOG) {
                var selectionMode = fileChooser.getFileSelectionMode();
                if (selectionMode == JFileChooser.FILES_AND_DIRECTORIES) {
                    // Combined file and directory selection is not supported yet. Cancel it natively.
                    SwingBridgeDownloadDialog.hideNativeChooserDialog(newWindow, fileChooser);
                    SwingBridgeToolkit.targetThreadGroup(newWindow).ifPresent(tg ->
                            new Thread(tg, fileChooser::cancelSelection).start());
                    ui.access(() -> {
                        var notification = new Notification("The application is try to open a \"File Chooser\" dialog that is not supported yet. Please ask for support from your system administrator regarding this.", 5000, Notification.Position.MIDDLE);
                        notification.addThemeVariants(NotificationVariant.LUMO_ERROR);
                        notification.open();
                    });
                    putDialog(componentId, createDummyOverlay(newWindow));
                } else if (downloadDialog == null || !downloadDialog.isOpened()) {
                    initDownloadDialog(newWindow, fileChooser);
                    putDialog(componentId, downloadDialog);
                    // Directory-only save choosers start the download at once without showing the
                    // dialog.
                    if (selectionMode == JFileChooser.DIRECTORIES_ONLY) {
                        this.ui.access(() -> {
                            downloadDialog.triggerAutoDownload();
                        });
                    } else {
                        this.ui.access(() -> downloadDialog.open());
                    }
                }
            } else {
                openWindowInDialog(newWindow, newWindow.isUndecorated(), newWindow.getTitle(), newWindow.isResizable(), componentId);
            }
        } else {
            openWindowInDialog(newWindow, newWindow.isUndecorated(), newWindow.getTitle(), newWindow.isResizable(), componentId);
        }
    }

    /**
     * Creates and opens a generic {@link SwingBridgeDialog} for the given window.
     */
    private void openWindowInDialog(Window newWindow, boolean isUndecorated, String title, boolean isResizable, String componentId) {
        final SwingBridgeDialog swingBridgeDialog;
        if (isUndecorated) {
            swingBridgeDialog = new SwingBridgeDialog(newWindow, isResizable, this, this.ui);
        } else {
            swingBridgeDialog = new SwingBridgeDialog(newWindow, title, this, this.ui);
            swingBridgeDialog.addThemeVariants(DialogVariant.LUMO_NO_PADDING);
            swingBridgeDialog.setResizable(isResizable);
        }
        // The entry is stored at once while open is queued, so the next tick does not open the
        // window twice.
        this.ui.access(swingBridgeDialog::open);
        putDialog(componentId, swingBridgeDialog);
    }

    /**
     * Handles a new popup window by creating a {@link SwingBridgePopup} and showing it.
     */
    private void handleNewlyOpenedPopup(Component currComp, String componentId) {
        LOG.debug("Newly opened HeavyWeight Window for a popup: {}", currComp);
        var popupWindow = (Window) currComp;
        // Popups are placed relative to the most recently added overlay, or the main canvas when
        // no overlay exists.
        var topMostCanvas = (SwingBridgeCanvas)
                this.getTopMostOverlay().map(SwingBridgeOverlay::getCanvas)
                        .orElse(this.mainWindowCanvas);
        var latestClickPoint = topMostCanvas.getLatestClickPoint();
        JPopupMenu popupMenu = findPopupRec(popupWindow);

        SwingBridgePopup swingBridgePopup;    // Determine popup type and create appropriate popup

        // A popup window with no JPopupMenu anywhere inside it is treated as a tooltip.
        if (popupMenu != null) {
            // This is a popup menu window
            popupMenu.addPopupMenuListener(new DisposingPopupMenuListener(popupWindow));

            if (popupMenu instanceof ComboPopup) {
                // This is a combo box popup
                var comboPopup = (ComboPopup) popupMenu;
                LOG.debug("Newly opened HeavyWeight Window is a combo popup: {}", comboPopup);
                swingBridgePopup = new SwingBridgePopup(popupWindow, SwingBridgeOverlay.OverlayType.COMBO_POPUP, this, this.ui);

                // Position combo box popup below the invoker component (JComboBox)
                this.ui.access(() -> {
                    var location = calculatePopupLocationRelativeTo(topMostCanvas, (JComponent) popupMenu.getInvoker());
                    swingBridgePopup.openAt(location);
                });

            } else {
                // This is a regular popup menu
                LOG.debug("Newly opened HeavyWeight Window is a menu popup: {}", popupWindow);
                swingBridgePopup = new SwingBridgePopup(popupWindow, SwingBridgeOverlay.OverlayType.POPUP_MENU, this, this.ui);

                var parentOverlay = getTopMostOverlay();
                if (parentOverlay.isPresent() && SwingBridgeOverlay.OverlayType.POPUP_MENU == parentOverlay.get().getOverlayType()) {
                    // This is a submenu. Position popup to the right of parentOverlay
                    final var parent = parentOverlay.get();
                    if (SwingBridgeOverlay.OverlayType.POPUP_MENU == parent.getOverlayType()) {
                        // The parent is a popup menu
                        var x = parent.getX() + parent.getOverlayWidth();
                        this.ui.access(() -> {
                            // Shift up by 20 pixels from the click point
                            swingBridgePopup.openAt(x, latestClickPoint.y- 20);
                        });
                    }
                } else if (popupMenu.getInvoker() != null && popupMenu.getInvoker() instanceof JMenu) {
                    // This is a top level popup menu. It was opened by a JMenu. Position popup right below the invoker component
                    var parentMenu = (JMenu) popupMenu.getInvoker();
                    this.ui.access(() -> {
                        var location = calculatePopupLocationRelativeTo(topMostCanvas, parentMenu);
                        swingBridgePopup.openAt(location);
                    });
                } else {
                    // This is a top level popup menu. It was opened by a JComponent. Position popup at current mouse location.
                    this.ui.access(() -> swingBridgePopup.openAt(latestClickPoint));
                }
            }
        } else {
            // This is a Tooltip
            LOG.debug("Newly opened HeavyWeight Window is a tooltip: {}", popupWindow);
            swingBridgePopup = new SwingBridgePopup(popupWindow, SwingBridgeOverlay.OverlayType.TOOLTIP, this, this.ui);

            var previousTooltip = tooltip.getAndSet(swingBridgePopup);
            if (previousTooltip != null) {
                // A tooltip has been opened before this one was closed. Trigger close event for the visible tooltip.
                this.ui.access(previousTooltip::close);
            }
            this.ui.access(() -> swingBridgePopup.openAt(latestClickPoint));
        }

        LOG.debug("SwingBridgePopup instance created for {}", popupWindow);
        putDialog(componentId, swingBridgePopup);
    }

    /**
     * Fetches image data from the {@link SwingBridgeWindowManager} for a component and
     * pushes the latest pixels to the appropriate {@link SwingBridgeOverlay} (or main canvas).
     */
    private void updateImageBuffers(String componentId) {
        LOG.debug("Updating image buffers for component with id: {}", componentId);

        // Fetch the associated flow overlay, if any.
        var swingBridgeOverlay = flowDialogs.get(componentId);

        var regionToUpdate = SwingBridgeWindowManager.getInstance(swingBridgeSession.id()).getDirtyRegionOf(componentId);

        // Dummy overlays have no canvas, so this return must come before any getCanvas() call.
        if (swingBridgeOverlay != null && swingBridgeOverlay.getOverlayType() == SwingBridgeOverlay.OverlayType.DUMMY) {
            return;
        }
        // Every window without an overlay, the main window included, is drawn into the main
        // canvas. The first update after a canvas reports an initial render sends the whole
        // buffer; later ones send only the dirty region, and nothing when there is none.
        if (swingBridgeOverlay != null) {
            // This window is shown in an overlay. We must update its associated canvas.
            LOG.debug("SwingBridgeOverlay instance found for {}", componentId);
            if (swingBridgeOverlay.getCanvas().getAndSetInitialRender()) {
                // Just send the complete buffered image for the first update.

                var imageData = SwingBridgeWindowManager.getInstance(swingBridgeSession.id()).getImageBufferOf(componentId);

                if (imageData != null) {
                    LOG.debug("Update full initial image for overlay identified by: {}", swingBridgeOverlay);
                    this.ui.access(() -> swingBridgeOverlay.updateImageBuffer(imageData));
                }

            } else {
                // Just send the changed image regions for subsequent image updates.
                // If no dirty region is present, don't send anything to the client.

                if (regionToUpdate != null) {
                    LOG.debug("Update partial image for overlay identified by: {}, at {}", swingBridgeOverlay, regionToUpdate.bounds());
                    this.ui.access(() -> swingBridgeOverlay.updateImageBuffer(regionToUpdate.imageData(), regionToUpdate.bounds()));
                }
            }

        } else if (mainWindowCanvas.getAndSetInitialRender()) {
            // Just send the complete buffered image for the first update.

            var imageData = SwingBridgeWindowManager.getInstance(swingBridgeSession.id()).getImageBufferOf(componentId);

            if (imageData != null) {
                LOG.debug("Update full initial image for main canvas identified by: {}", swingBridgeOverlay);
                this.ui.access(() -> updateWindowImageBuffer(imageData));
            }

        } else {
            // Just send the changed image regions for subsequent image updates.
            // If no dirty region is present, don't send anything to the client.

            if (regionToUpdate != null) {
                LOG.debug("Update partial image for main canvas identified by: {}, at {}", swingBridgeOverlay, regionToUpdate.bounds());
                this.ui.access(() -> updateWindowImageBuffer(regionToUpdate.imageData(), regionToUpdate.bounds()));
            }
        }
    }

    /**
     * Creates the main canvas and adds it to the current {@link ResizableCanvasContainer}.
     * Must run on UI Thread.
     */
    private void initAndAddCanvas() {
        // No canvas is made while there is no component, as during a transition. Each call
        // replaces the main canvas and registers the tooltip listener on the new one.
        if (this.component != null) {
            LOG.debug("Initializing and adding main canvas for component: {}", component);
            mainWindowCanvas = new SwingBridgeCanvas(component, ui, false);
            mainWindowCanvas.addTooltipClosedListener(this);
            canvasContainer.setCanvas(mainWindowCanvas);
        }
    }

    /** Creates an {@link SwingBridgeDownloadDialog} for a save dialog. */
    private void initDownloadDialog(Window dialog, JFileChooser fileChooser) {
        LOG.debug("Initializing download dialog for JFileChooser: {}", fileChooser);
        this.downloadDialog = new SwingBridgeDownloadDialog(dialog, fileChooser);
        this.downloadDialog.addOpenedChangeListener(e -> {
            // Clearing the field lets the next save chooser get a new download dialog.
            if (!e.isOpened()) {
                // if dialog is not open, get rid of it
                this.downloadDialog = null;
            }
        });
    }

    /** Creates an {@link SwingBridgeUploadDialog} for an open dialog. */
    private void initUploadDialog(Window dialog, JFileChooser fileChooser) {
        LOG.debug("Initializing upload dialog for JFileChooser: {}", fileChooser);
        this.uploadDialog = new SwingBridgeUploadDialog(dialog, fileChooser);
        this.uploadDialog.addOpenedChangeListener(e -> {
            if (!e.isOpened()) {
                // if dialog is not open, get rid of it
                this.uploadDialog = null;
            }
        });
    }

    /**
     * Calculates a location for a popup relative to an invoker component.
     *
     * @param topMostCanvas canvas containing latest click information
     * @param invoker invoker component
     * @return calculated popup location
     */
    private static Point calculatePopupLocationRelativeTo(SwingBridgeCanvas topMostCanvas, JComponent invoker) {
        var conversionSource = topMostCanvas.getComponent();
        var latestClickPoint = topMostCanvas.getLatestClickPoint();
        var lastestClickOffsetPoint = topMostCanvas.getLatestClickOffsetPoint();
        var clickPointWithinInvokerBounds = SwingUtilities.convertPoint(conversionSource, lastestClickOffsetPoint, invoker);
        // The click offset is converted into invoker coordinates; subtracting it from the client
        // click point gives the invoker's top-left corner on the client. Adding the invoker's
        // height places the popup just below it, 5 px up and to the left. Example: click at (220,
        // 130), 20 px right and 10 px down inside a 24 px high invoker gives (195, 139).
        var x = latestClickPoint.x - clickPointWithinInvokerBounds.x - 5;
        var y = latestClickPoint.y - clickPointWithinInvokerBounds.y + invoker.getHeight() - 5;
        return new Point(x, y);
    }

    /**
     * Recursively searches for a {@link JPopupMenu} in the container hierarchy.
     *
     * @param c root container to search
     * @return popup menu, or {@code null} if none is found
     */
    private static JPopupMenu findPopupRec(Container c) {
        // Depth-first in child order; the first JPopupMenu found wins.
        for (Component comp : c.getComponents()) {
            if (comp instanceof JPopupMenu) {
                return (JPopupMenu) comp;
            }

            if (comp instanceof Container) {
                JPopupMenu pm = findPopupRec((Container) comp);
                if (pm != null) {
                    return pm;
                }
            }
        }

        return null;
    }

    @Override
    public void tooltipClosed(SwingBridgeTooltipClosedListener.TooltipClosedEvent event) {
        if (tooltip.get() != null) {
            // Close the currently visible tooltip.
            LOG.debug("Attempting to close the Tooltip.");
            // getAndSet(null) closes the tooltip once even if several close events arrive.
            event.ui().access(() -> {
                var current = tooltip.getAndSet(null);
                if (current != null) {
                    current.close();
                }
            });
        }
    }

    /** Stores the overlay opened for the given component id. */
    private void putDialog(String id, SwingBridgeOverlay overlay) {
        this.flowDialogs.put(id, overlay);
    }

    /** Returns the most recently added overlay, if any. */
    private Optional<SwingBridgeOverlay> getTopMostOverlay() {
        SwingBridgeOverlay top = null;
        // Linear scan; the last value in insertion order is the topmost overlay.
        for (SwingBridgeOverlay img : this.flowDialogs.values()) {
            top = img;
        }
        return Optional.ofNullable(top);
    }

    /** Creates a no-op overlay used when a dialog is detected but unsupported. */
    private static SwingBridgeOverlay createDummyOverlay(Window component) {
        return new SwingBridgeOverlay() {
            @Override public void updateImageBuffer(byte[] image) {}
            @Override public void updateImageBuffer(byte[] image, Rectangle bounds) {}
            @Override
            public SwingBridgeCanvas getCanvas() {
                return null;
            }
            @Override public void close() {}
            @Override public OverlayType getOverlayType() { return OverlayType.DUMMY; }
            @Override public Window getComponent() { return component; }
            @Override public int getX() { return 0; }
            @Override public int getY() { return 0; }
        };
    }

    /**
     * Runs a runnable within the sandbox window's thread group, ensuring Swing events are
     * dispatched in the sandbox context rather than the host JVM.
     *
     * @param runnable runnable that manipulates Swing state
     * @param win Swing window whose thread group defines the context
     * @return future completed with the window size after update
     */
    private static CompletableFuture<Dimension> runInWindowAppContext(Runnable runnable, Window win) {
        final var future = new CompletableFuture<Dimension>();
        // When the window has no target thread group, the runnable never runs and the returned
        // future never completes.
        SwingBridgeToolkit.targetThreadGroup(win).ifPresent(threadGroup -> {
            Thread thread = new Thread(threadGroup, () -> {
                try {
                    // Run given Runnable on the sandbox Window App Context
                    SwingUtilities.invokeAndWait(runnable);

                    // Completes with the window size read after the runnable has finished.
                    future.complete(win.getSize());
                } catch (Exception e) {
                    LOG.error("Window app context error", e);
                    future.completeExceptionally(e);
                }
            });
            thread.start();
        });
        return future;
    }

    /** Polls the sandbox for a currently visible {@link JFrame}. */
    private static CompletableFuture<Window> lookupCurrentlyVisibleJFrameInWindowAppContext(Window win) {
        LOG.debug("Looking for currently visible JFrame in Window's app context.");
        final var future = new CompletableFuture<Window>();
        SwingBridgeToolkit.targetThreadGroup(win).ifPresent(threadGroup -> {
            Thread thread = new Thread(threadGroup, () -> {
                try {
                    JFrame visibleFrame;
                    var started = System.currentTimeMillis();
                    do {
                        visibleFrame = com.vaadin.modernization.swing.bridge.utility.SwingBridgeRunner.lookupCurrentlyVisibleJFrameInstance(TRANSITION_WINDOW_LOOKUP_DELAY_MS);
                        // Each lookup call gets a 100 ms delay. The future completes with null
                        // once 5 s pass with no visible frame.
                        if (visibleFrame == null && System.currentTimeMillis() - started < TRANSITION_WINDOW_LOOKUP_TIMEOUT_MS) {
                            // continue looking
                        } else {
                            future.complete(visibleFrame);
                            break;
                        }
                    } while (true);
                } catch (Exception e) {
                    LOG.error("Lookup JFrame error", e);
                    future.completeExceptionally(e);
                }
            });
            thread.start();
        });
        return future;
    }

    private static class DisposingPopupMenuListener implements PopupMenuListener {

        private final Window window;

        public DisposingPopupMenuListener(Window window) {
            this.window = window;
        }

        @Override
        public void popupMenuWillBecomeVisible(final PopupMenuEvent popupMenuEvent) {}

        @Override
        public void popupMenuWillBecomeInvisible(PopupMenuEvent popupMenuEvent) {
            SwingBridgeToolkit.targetThreadGroup(window).ifPresent(targetThreadGroup -> {
                // Disposing runs on a new thread in the sandbox thread group instead of the
                // calling thread.
                Thread thread = new Thread(targetThreadGroup, this.window::dispose);
                thread.start();
            });
        }

        @Override
        public void popupMenuCanceled(PopupMenuEvent popupMenuEvent) {
            SwingBridgeToolkit.targetThreadGroup(window).ifPresent(targetThreadGroup -> {
                Thread thread = new Thread(targetThreadGroup, this.window::dispose);
                thread.start();
            });
        }
    }

}
