/*
 * Supplies AWT with a toolkit that renders through Vaadin peer classes instead of native windows:
 * windows, frames and dialogs get Vaadin peers, while tray, print, desktop, taskbar and
 * lightweight-frame requests get null or false, and many other calls only log. State is kept per
 * AppContext. The keyboard focus manager peer is cached under a private key. The clipboard is
 * stored under the context's thread-group name, so createClipboard must run in a context before
 * getSystemClipboard can return non-null there. The event queue comes from the current context,
 * else from a context whose thread group has a matching name, else from a newly created one.
 */
package com.vaadin.modernization.swing.graphics;

import com.vaadin.modernization.swing.graphics.peer.VaadinDialogPeer;
import com.vaadin.modernization.swing.graphics.peer.VaadinFramePeer;
import com.vaadin.modernization.swing.graphics.peer.VaadinKeyboardFocusManagerPeer;
import com.vaadin.modernization.swing.graphics.peer.VaadinMouseInfoPeer;
import com.vaadin.modernization.swing.graphics.peer.VaadinWindowPeer;

import java.awt.AWTException;
import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.HeadlessException;
import java.awt.PrintJob;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.Window;
import java.awt.datatransfer.Clipboard;
import java.awt.event.KeyEvent;
import java.awt.font.TextAttribute;
import java.awt.im.InputMethodHighlight;
import java.awt.im.spi.InputMethodDescriptor;
import java.awt.peer.DialogPeer;
import java.awt.peer.FramePeer;
import java.awt.peer.KeyboardFocusManagerPeer;
import java.awt.peer.MouseInfoPeer;
import java.awt.peer.SystemTrayPeer;
import java.awt.peer.TrayIconPeer;
import java.awt.peer.WindowPeer;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;

import sun.awt.AppContext;
import sun.awt.LightweightFrame;
import sun.awt.SunToolkit;

public class SwingBridgeToolkit extends SunToolkit {
    /**
     * Identity key for caching the focus manager peer in each AppContext; a fresh Object never
     * equals the string keys used for clipboards.
     */
    private static final Object KFM_PEER_KEY = new Object();
    private static final LogHelper LOG = new LogHelper(SwingBridgeToolkit.class);

    public SwingBridgeToolkit() {
        LOG.debug(() -> String.format("%s created.", getClass().getSimpleName()));
    }

    /**
     * Stores a new clipboard in the calling thread's AppContext under that context's thread group
     * name; for a group named "ui-7" the clipboard is named "swing-bridge-clipboard-ui-7". Calling
     * again in the same context replaces the stored one.
     */
    public void createClipboard() {
        AppContext appContext = AppContext.getAppContext();
        String threadGroupName = appContext.getThreadGroup().getName();
        appContext.put(threadGroupName, new SwingBridgeClipboard("swing-bridge-clipboard-" + threadGroupName));
    }

    @Override
    public WindowPeer createWindow(final Window target) {
        // Each top-level window gets a Vaadin peer rather than a native one; frames and dialogs
        // below follow the same pattern.
        return new VaadinWindowPeer(target);
    }

    @Override
    public FramePeer createFrame(final Frame target) {
        return new VaadinFramePeer(target);
    }

    @Override
    public DialogPeer createDialog(Dialog target) {
        return new VaadinDialogPeer(target);
    }

    @Override
    public FramePeer createLightweightFrame(final LightweightFrame target) throws HeadlessException {
        LOG.debug(() -> "createLightweightFrame is called.");
        // No lightweight-frame peer is provided, so callers get null, as they also do for the tray
        // icon, system tray and input method descriptor below.
        return null;
    }

    @Override
    public TrayIconPeer createTrayIcon(final TrayIcon target) throws HeadlessException, AWTException {
        LOG.debug(() -> "createTrayIcon is called.");
        return null;
    }

    @Override
    public SystemTrayPeer createSystemTray(final SystemTray target) {
        LOG.debug(() -> "createSystemTray is called.");
        return null;
    }

    @Override
    public InputMethodDescriptor getInputMethodAdapterDescriptor() throws AWTException {
        LOG.debug(() -> "getInputMethodAdapterDescriptor is called.");
        return null;
    }

    @Override
    public boolean isTraySupported() {
        LOG.debug(() -> "isTraySupported is called.");
        return false;
    }

    @Override
    public KeyboardFocusManagerPeer getKeyboardFocusManagerPeer() throws HeadlessException {
        LOG.debug(() -> "getKeyboardFocusManagerPeer is called.");
        // basically just implementing sun.awt.SunToolkit#getKeyboardFocusManagerPeer
        // difference: no check for SunGraphicsEnvironment.isHeadless()
        AppContext ctx = AppContext.getAppContext();
        // Lazily creates one peer per AppContext; later calls in the same context get the cached
        // instance, while each other context gets its own.
        KeyboardFocusManagerPeer p = (KeyboardFocusManagerPeer) ctx.get(KFM_PEER_KEY);
        if (p == null) {
            p = new VaadinKeyboardFocusManagerPeer();
            ctx.put(KFM_PEER_KEY, p);
        }

        return p;
    }

    @Override
    protected boolean syncNativeQueue(final long timeout) {
        LOG.debug(() -> String.format("syncNativeQueue is called with timeout: %d", timeout));
        // False reports that no native events were processed, since no native queue is involved.
        return false;
    }

    @Override
    public void grab(final Window w) {
        // Only logs, so no window is ever grabbed; ungrab below likewise does nothing else.
        LOG.debug(() -> String.format("grab called with: %s", w));
    }

    @Override
    public void ungrab(final Window w) {
        LOG.debug(() -> String.format("ungrab called with: %s", w));
    }

    @Override
    public boolean isDesktopSupported() {
        LOG.debug(() -> "isDesktopSupported is called.");
        return false;
    }

    @Override
    public boolean isTaskbarSupported() {
        LOG.debug(() -> "isTaskbarSupported is called.");
        return false;
    }

    @Override
    public int getScreenResolution() throws HeadlessException {
        LOG.debug(() -> "getScreenResolution is called.");
        // Zero is reported as the screen resolution in dots per inch.
        return 0;
    }

    @Override
    public void sync() {
        LOG.debug(() -> "sync is called.");
    }

    @Override
    public PrintJob getPrintJob(final Frame frame, final String jobtitle, final Properties props) {
        LOG.debug(() -> String.format("getPrintJob is called with: %s, %s, %s", frame, jobtitle, props));
        // No printing is offered, so every request gets a null job.
        return null;
    }

    @Override
    public void beep() {
        LOG.debug(() -> "beep is called.");
    }

    // this clipboard should be used in all threads belonging to this AppContext
    @Override
    public Clipboard getSystemClipboard() throws HeadlessException {
        LOG.debug(() -> "getSystemClipboard is called.");

        AppContext appContext = AppContext.getAppContext();
        String threadGroupName = appContext.getThreadGroup().getName();
        // Reads the clipboard that createClipboard stored for this context's thread group name, or
        // null if createClipboard has not run in this context; because the value lives in the
        // AppContext's own map, two contexts stay apart even when their group names match.
        return (SwingBridgeClipboard) appContext.get(threadGroupName);
    }

    @Override
    public Map<TextAttribute, ?> mapInputMethodHighlight(final InputMethodHighlight highlight)
        throws HeadlessException {
        LOG.debug(() -> String.format("mapInputMethodHighlight is called with: %s", highlight));
        return null;
    }

    @Override
    public boolean getLockingKeyState(final int keyCode) {
        LOG.debug(() -> String.format("getLockingKeyState is called with: %d", keyCode));
        // A headless environment makes this call throw before any key code is checked.
        if (SwingBridgeGraphicsEnvironment.isHeadless()) {
            throw new HeadlessException();
        }

        // Every key code, locking or not, yields false, so no lock is ever reported as on.
        switch (keyCode) {
        case KeyEvent.VK_CAPS_LOCK:
        case KeyEvent.VK_NUM_LOCK:
        case KeyEvent.VK_SCROLL_LOCK:
        case KeyEvent.VK_KANA_LOCK:
            return false;
        default:
            return false;
        }
    }

    @Override
    public synchronized MouseInfoPeer getMouseInfoPeer() {
        LOG.debug(() -> "getMouseInfoPeer is called.");
        // A new peer is made on each call rather than cached.
        return new VaadinMouseInfoPeer();
    }

    @Override
    protected EventQueue getSystemEventQueueImpl() {
        LOG.debug(() -> "getSystemEventQueueImpl is called.");
        // use the current app context if there is one, else the one of the current thread group, else a new one
        if (AppContext.getAppContext() != null) {
            return getSystemEventQueueImplPP(AppContext.getAppContext());
        } else {
            // With no current AppContext, an existing context whose thread group shares this
            // thread's group name is reused before any new one is made.
            Optional<AppContext> existingAppCtxForCurrentTG = getCurrentThreadGroupAppContext();
            if (existingAppCtxForCurrentTG.isPresent()) {
                return getSystemEventQueueImplPP(existingAppCtxForCurrentTG.get());
            } else {
                // Last resort: a new AppContext is created and its event queue returned.
                return getSystemEventQueueImplPP(createNewAppContext());
            }
        }
    }

    /**
     * Matches by thread group name, not by identity, and takes the first match; empty when no
     * context's group has the current group's name.
     */
    public static Optional<AppContext> getCurrentThreadGroupAppContext() {
        String currentThreadGroupName = Thread.currentThread().getThreadGroup().getName();
        return AppContext.getAppContexts()
                         .stream()
                         .filter(appCtx -> appCtx.getThreadGroup().getName().equals(currentThreadGroupName))
                         .findFirst();
    }

    /**
     * Public static pass-through to SunToolkit's mapping of a target to its peer;
     * targetDisposedPeer below is the matching pass-through for removal.
     */
    public static void targetCreatedPeer(Object target, Object peer) {
        SunToolkit.targetCreatedPeer(target, peer);
    }

    public static void targetDisposedPeer(Object target, Object peer) {
        SunToolkit.targetDisposedPeer(target, peer);
    }

    public static AppContext createNewAppContext() {
        // Public static pass-through to SunToolkit's AppContext creation.
        return SunToolkit.createNewAppContext();
    }

    public static Optional<ThreadGroup> targetThreadGroup(Object target) {
        // Empty when SunToolkit has no AppContext recorded for the target; otherwise that
        // context's thread group.
        return Optional.ofNullable(SunToolkit.targetToAppContext(target)).map(AppContext::getThreadGroup);
    }
}
