/*
 * Bridges this process's SWT windows to a remote client on Windows. Static helpers create and
 * enter a separate desktop. capture() builds a frame by printing each visible top-level window of
 * this process, from the bottom up. pointer, wheel and key turn client events into posted Win32
 * messages, and find their target either from windows and child windows at the point or from the
 * UI thread's GUITHREADINFO (capture, focus, active window, menu owner). Keyboard state and
 * activation belong to the UI thread, so the host posts private messages to a message-only marker
 * window that the constructor creates on that thread; its subclassed procedure applies them before
 * the input that follows. Modifier and button state persist in fields between calls, so events
 * must arrive in the client's order.
 */
package com.vaadin.swingbridge.swt.runtime;

import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.WString;
import com.sun.jna.ptr.PointerByReference;
import com.sun.jna.win32.StdCallLibrary;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.widgets.Display;

/**
 * Direct Win32 access for an SWT tenant on its own desktop: captures the process's windows and
 * injects input into them as posted messages.
 */
public final class WindowsHost {

    /**
     * JNA binding to user32 with the stdcall convention. Rectangles and points travel as int
     * arrays in left, top, right, bottom or x, y order, and packed points as a long.
     */
    public interface User32 extends StdCallLibrary {
        User32 U = Native.load("user32", User32.class);

        Pointer CreateDesktopW(WString desktop, Pointer device, Pointer devMode, int flags,
                int access, Pointer attributes);
        boolean SetThreadDesktop(Pointer desktop);
        boolean CloseDesktop(Pointer desktop);
        boolean DestroyWindow(Pointer hwnd);

        Pointer GetTopWindow(Pointer parent);
        Pointer GetWindow(Pointer hwnd, int command);
        boolean IsWindowVisible(Pointer hwnd);
        boolean IsWindowEnabled(Pointer hwnd);
        int GetWindowThreadProcessId(Pointer hwnd, int[] processId);
        boolean GetWindowRect(Pointer hwnd, int[] rect);
        boolean ScreenToClient(Pointer hwnd, int[] point);
        Pointer ChildWindowFromPointEx(Pointer parent, long point, int flags);
        Pointer GetAncestor(Pointer hwnd, int flags);

        boolean PostMessageW(Pointer hwnd, int message, long wParam, long lParam);
        long SendMessageTimeoutW(Pointer hwnd, int message, long wParam, long lParam, int flags,
                int timeout, long[] result);
        boolean GetGUIThreadInfo(int threadId, Pointer info);
        long GetClassLongPtrW(Pointer hwnd, int index);
        int GetClassNameW(Pointer hwnd, char[] buffer, int length);
        int GetDoubleClickTime();
        int GetSystemMetrics(int index);
        int MapVirtualKeyW(int code, int map);

        boolean GetKeyboardState(byte[] state);
        boolean SetKeyboardState(byte[] state);
        Pointer SetActiveWindow(Pointer hwnd);

        Pointer CreateWindowExW(int exStyle, WString className, WString title, int style,
                int x, int y, int w, int h, Pointer parent, Pointer menu, Pointer hinstance, Pointer param);
        /**
         * Takes the WndProc callback itself, so JNA hands native code a function pointer for it;
         * the return value is the procedure it replaced.
         */
        Pointer SetWindowLongPtrW(Pointer hwnd, int index, WndProc proc);
        long CallWindowProcW(Pointer previous, Pointer hwnd, int message, long wParam, long lParam);
        boolean PrintWindow(Pointer hwnd, Pointer hdc, int flags);

        Pointer GetMenu(Pointer hwnd);
        int MenuItemFromPoint(Pointer hwnd, Pointer menu, long point);
        boolean SetWindowPos(Pointer hwnd, Pointer after, int x, int y, int w, int h, int flags);
    }

    /**
     * Only what paint needs to render a window into a 32-bit DIB section and free it again.
     */
    public interface Gdi32 extends StdCallLibrary {
        Gdi32 G = Native.load("gdi32", Gdi32.class);

        Pointer CreateCompatibleDC(Pointer hdc);
        Pointer CreateDIBSection(Pointer hdc, Pointer info, int usage, PointerByReference bits,
                Pointer section, int offset);
        Pointer SelectObject(Pointer hdc, Pointer object);
        boolean DeleteObject(Pointer object);
        boolean DeleteDC(Pointer hdc);
        boolean GdiFlush();
    }

    public interface Kernel32 extends StdCallLibrary {
        Kernel32 K = Native.load("kernel32", Kernel32.class);

        int GetCurrentThreadId();
    }

    public interface Dwmapi extends StdCallLibrary {
        Dwmapi D = Native.load("dwmapi", Dwmapi.class);

        int DwmGetWindowAttribute(Pointer hwnd, int attribute, int[] value, int size);
    }

    /**
     * Window procedure signature; markerProc is installed through it.
     */
    public interface WndProc extends StdCallLibrary.StdCallCallback {
        long callback(Pointer hwnd, int message, long wParam, long lParam);
    }

    /**
     * Both are read once from system properties: DEBUG_INPUT prints targets and posted messages,
     * and PRINT_FLAGS goes unchanged to PrintWindow, defaulting to 0.
     */
    private static final boolean DEBUG_INPUT = Boolean.getBoolean("swingbridge.swt.debugInput");
    private static final int PRINT_FLAGS =
            Integer.getInteger("swingbridge.swt.printWindowFlags", 0);

    /** Only this process's windows are captured and targeted. */
    private static final long PID = ProcessHandle.current().pid();
    /**
     * Parent handle that makes the marker a message-only window, which receives posted messages
     * but is never shown.
     */
    private static final Pointer HWND_MESSAGE = Pointer.createConstant(-3L);

    private static final int GENERIC_ALL = 0x10000000;
    private static final int GW_HWNDNEXT = 2;
    private static final int GA_PARENT = 1;
    private static final int GA_ROOT = 2;
    private static final int GWLP_WNDPROC = -4;
    private static final int GCL_STYLE = -26;
    private static final int CS_DBLCLKS = 0x0008;
    private static final int CWP_SKIP = 0x0007;
    private static final int SM_CXDOUBLECLK = 36;
    private static final int SM_CYDOUBLECLK = 37;
    private static final int SMTO_ABORTIFHUNG = 0x0002;
    /** The window's visible bounds, without the invisible borders GetWindowRect includes. */
    private static final int DWMWA_EXTENDED_FRAME_BOUNDS = 9;
    private static final int GUI_INMENUMODE = 0x0004;
    /** SetWindowPos flags: no size change, no Z-order change, no activation, asynchronous. */
    private static final int SWP_ASYNC_MOVE = 0x4015;

    private static final int WM_CANCELMODE = 0x001F;
    private static final int WM_NCHITTEST = 0x0084;
    private static final int WM_KEYDOWN = 0x0100;
    private static final int WM_KEYUP = 0x0101;
    private static final int WM_CHAR = 0x0102;
    private static final int WM_SYSKEYDOWN = 0x0104;
    private static final int WM_SYSKEYUP = 0x0105;
    private static final int WM_SYSCOMMAND = 0x0112;
    private static final int WM_MOUSEMOVE = 0x0200;
    private static final int WM_LBUTTONDOWN = 0x0201;
    private static final int WM_RBUTTONDOWN = 0x0204;
    private static final int WM_MBUTTONDOWN = 0x0207;
    private static final int WM_MOUSEWHEEL = 0x020A;
    private static final int MN_GETHMENU = 0x01E1;
    private static final int MN_SELECTITEM = 0x01E5;
    private static final int SC_CLOSE = 0xF060;
    private static final int SC_KEYMENU = 0xF100;

    /** The marker window's private protocol: for the state message WPARAM carries the modifier
     *  bits and LPARAM the key; for activation LPARAM is the window to activate. */
    private static final int WM_BRIDGE_STATE = 0x8051;
    private static final int WM_BRIDGE_ACTIVATE = 0x8052;

    private static final int HTTRANSPARENT = -1;
    private static final int HTCLIENT = 1;
    private static final int HTCAPTION = 2;
    private static final int HTMENU = 5;
    private static final int HTCLOSE = 20;
    private static final int MK_LBUTTON = 0x0001;
    private static final int MK_RBUTTON = 0x0002;
    private static final int MK_SHIFT = 0x0004;
    private static final int MK_CONTROL = 0x0008;
    private static final int MK_MBUTTON = 0x0010;
    /** Window class of popup menus. */
    private static final String MENU_CLASS = "#32768";

    private final User32 u = User32.U;
    /**
     * Held in a field so the JNA callback stays strongly reachable as long as the marker window
     * may call it; a collected callback would leave the window with a dangling procedure.
     */
    private final WndProc proc = this::markerProc;
    /**
     * Thread id of the display thread, read by guiInfo; uiThread, marker and previousProc are all
     * set on that thread by the constructor.
     */
    private int uiThread;
    private Pointer marker;
    private Pointer previousProc;

    /** Modifier and button state as last reported by the client. */
    private boolean shift;
    private boolean ctrl;
    private boolean alt;
    /**
     * MK_ button bits currently held, changed by pointer presses and releases; shift, ctrl and alt
     * change only in key().
     */
    private int buttons;
    /**
     * Root window being dragged by its caption, or null; moveFrom then holds the press point and
     * the window's left and top at the press.
     */
    private Pointer moving;
    private int[] moveFrom;
    private final WinKeys.DoubleClicks clicks = new WinKeys.DoubleClicks();
    /**
     * Native handle of the window the last pointer event resolved to, 0 when none; volatile so a
     * reader on another thread sees the latest write.
     */
    private volatile long pointerWindow;

    /**
     * Creates a named desktop with full access; failure raises IllegalStateException with the
     * Win32 error code.
     */
    static Pointer createDesktop(String name) {
        Pointer desktop = User32.U.CreateDesktopW(new WString(name), null, null, 0, GENERIC_ALL, null);
        if (desktop == null) {
            throw new IllegalStateException("CreateDesktop failed: error " + Native.getLastError());
        }
        return desktop;
    }

    /**
     * Switches the calling thread to the desktop; SetThreadDesktop fails for a thread that already
     * owns windows or hooks, so this must come before any window is created on that thread.
     */
    static void enterDesktop(Pointer desktop) {
        if (!User32.U.SetThreadDesktop(desktop)) {
            throw new IllegalStateException("SetThreadDesktop failed: error " + Native.getLastError());
        }
    }

    /**
     * Failure is only reported on stderr, so shutdown carries on.
     */
    static void closeDesktop(Pointer desktop) {
        if (!User32.U.CloseDesktop(desktop)) {
            System.err.println("CloseDesktop failed: error " + Native.getLastError());
        }
    }

    /** On the display thread: creates the marker window and subclasses it for the protocol. */
    WindowsHost(Display display) {
        // syncExec blocks until the display thread has run the block, so the fields are set before
        // the constructor returns; a window belongs to the thread that creates it, which is why
        // markerProc runs on the display thread.
        display.syncExec(() -> {
            uiThread = Kernel32.K.GetCurrentThreadId();
            marker = u.CreateWindowExW(0, new WString("STATIC"), new WString("swt-bridge"),
                    0, 0, 0, 0, 0, HWND_MESSAGE, null, null, null);
            if (marker == null) {
                throw new IllegalStateException("Cannot create the marker window: error "
                        + Native.getLastError());
            }
            // Subclasses the STATIC window: markerProc handles the two bridge messages and passes
            // every other message to the procedure saved here.
            previousProc = u.SetWindowLongPtrW(marker, GWLP_WNDPROC, proc);
        });
    }

    /**
     * Clearing the handle makes a second call do nothing.
     */
    void dispose() {
        if (marker != null) {
            u.DestroyWindow(marker);
            marker = null;
        }
    }

    /** Paints bottom-to-top so upper windows cover lower ones. */
    int[] capture(int width, int height) {
        // Each pixel is an int 0xRRGGBB in rows of width; areas that no window covers stay 0.
        int[] frame = new int[width * height];
        List<Pointer> windows = topLevelWindows();
        // Since the list is topmost first, walking it backwards gives that order.
        for (int i = windows.size() - 1; i >= 0; i--) {
            paint(windows.get(i), frame, width, height);
        }
        return frame;
    }

    /**
     * Renders one window off screen with PrintWindow, then copies the part that lies inside both
     * its visible bounds and the frame into frame at its screen position.
     */
    private void paint(Pointer hwnd, int[] frame, int width, int height) {
        int[] r = new int[4];
        if (!u.GetWindowRect(hwnd, r)) {
            return;
        }
        int w = r[2] - r[0];
        int h = r[3] - r[1];
        // Skips empty windows and windows wholly outside the frame: those starting at or past its
        // right or bottom edge, or ending at or before 0.
        if (w <= 0 || h <= 0 || r[0] >= width || r[1] >= height || r[2] <= 0 || r[3] <= 0) {
            return;
        }
        // Only visible bounds are copied, so a window's invisible borders do not paint over the
        // windows beneath it.
        int[] v = visibleBounds(hwnd, r);
        Gdi32 g = Gdi32.G;
        Pointer dc = g.CreateCompatibleDC(null);
        if (dc == null) {
            return;
        }

        // A 40-byte BITMAPINFOHEADER plus one zeroed colour entry. The negative height makes the
        // DIB top-down, so row 0 of bits is the window's top row; it has one plane and 32 bits per
        // pixel.
        Memory info = new Memory(44);
        info.clear();
        info.setInt(0, 40);
        info.setInt(4, w);
        info.setInt(8, -h);
        info.setShort(12, (short) 1);
        info.setShort(14, (short) 32);
        PointerByReference bits = new PointerByReference();

        // bits receives the address of the DIB's pixel memory. On failure the DC is freed here,
        // because the finally block has not yet been entered.
        Pointer bitmap = g.CreateDIBSection(dc, info, 0, bits, null, 0);
        if (bitmap == null) {
            g.DeleteDC(dc);
            return;
        }
        Pointer old = g.SelectObject(dc, bitmap);
        try {
            // GdiFlush makes batched GDI drawing reach the bitmap before its memory is read.
            u.PrintWindow(hwnd, dc, PRINT_FLAGS);
            g.GdiFlush();
            // One int per pixel, w * h in all, in top-down row order.
            int[] pixels = bits.getValue().getIntArray(0, w * h);
            // Visible bounds clipped to the frame.
            int x0 = Math.max(0, v[0]);
            int x1 = Math.min(width, v[2]);
            int y0 = Math.max(0, v[1]);
            int y1 = Math.min(height, v[3]);
            for (int y = y0; y < y1; y++) {
                // src + x is the index of frame pixel (x, y) in the window bitmap. With the window
                // at left 100, top 50, frame pixel (120, 60) reads (60 - 50) * w - 100 + 120 = 10
                // * w + 20, which is row 10, column 20.
                int src = (y - r[1]) * w - r[0];
                int dst = y * width;
                for (int x = x0; x < x1; x++) {
                    // Clears the top byte, leaving plain 0xRRGGBB.
                    frame[dst + x] = pixels[src + x] & 0xFFFFFF;
                }
            }
        } finally {
            // Puts the DC's original bitmap back first, so the DIB is no longer selected when
            // DeleteObject frees it.
            g.SelectObject(dc, old);
            g.DeleteObject(bitmap);
            g.DeleteDC(dc);
        }
    }

    /** Bounds that put the window's visible area on the frame: the window rectangle grown by
     *  the margins between it and the visible bounds. */
    int[] fillBounds(long hwnd, int width, int height) {
        Pointer window = new Pointer(hwnd);
        int[] r = new int[4];
        if (!u.GetWindowRect(window, r)) {
            // If the rectangle can't be read, the whole frame is used with no margins.
            return new int[] {0, 0, width, height};
        }
        int[] v = visibleBounds(window, r);
        // Margin on each side between the rectangle and the visible bounds. For a rectangle
        // spanning 0..100 with visible bounds 7..93, top margin 0 and bottom margin 7, the result
        // is {-7, 0, width + 14, height + 7}.
        int left = v[0] - r[0];
        int top = v[1] - r[1];
        int right = r[2] - v[2];
        int bottom = r[3] - v[3];
        return new int[] {-left, -top, width + left + right, height + top + bottom};
    }

    /**
     * DWM extended frame bounds. Falls back to the given rectangle when the call fails, when the
     * result has no width, or when dwmapi cannot be loaded or linked.
     */
    private int[] visibleBounds(Pointer hwnd, int[] windowRect) {
        int[] v = new int[4];
        try {
            // A non-zero result is an HRESULT error; 16 is the byte size of the four-int RECT.
            if (Dwmapi.D.DwmGetWindowAttribute(hwnd, DWMWA_EXTENDED_FRAME_BOUNDS, v, 16) != 0
                    || v[2] <= v[0]) {
                return windowRect;
            }
        } catch (LinkageError e) {
            return windowRect;
        }
        return v;
    }

    /** This process's visible top-level windows, topmost first. */
    private List<Pointer> topLevelWindows() {
        // Walks the Z-order from the top using GetTopWindow and GW_HWNDNEXT, skipping hidden
        // windows and those of other processes; the 10,000-step cap ends the loop even if the
        // chain never reaches null.
        List<Pointer> windows = new ArrayList<>();
        int[] pid = new int[1];
        Pointer hwnd = u.GetTopWindow(null);
        for (int i = 0; hwnd != null && i < 10_000; hwnd = u.GetWindow(hwnd, GW_HWNDNEXT), i++) {
            if (!u.IsWindowVisible(hwnd)) {
                continue;
            }
            u.GetWindowThreadProcessId(hwnd, pid);
            if (pid[0] == PID) {
                windows.add(hwnd);
            }
        }
        return windows;
    }

    /** Window procedure of the marker window; runs on the UI thread. */
    private long markerProc(Pointer hwnd, int message, long wParam, long lParam) {
        // Exceptions are caught and printed so none escapes into native code; a bridge message
        // that failed still returns 0.
        try {
            if (message == WM_BRIDGE_STATE) {
                applyState((int) wParam, (int) lParam);
                return 0;
            }
            if (message == WM_BRIDGE_ACTIVATE) {
                // SetActiveWindow acts only on windows of the calling thread's queue, which is why
                // activation goes through the marker to the display thread.
                u.SetActiveWindow(new Pointer(lParam));
                return 0;
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            return 0;
        }
        // All other messages go to the STATIC procedure that the subclassing replaced.
        return u.CallWindowProcW(previousProc, hwnd, message, wParam, lParam);
    }

    /** bits: mouse flags plus 0x100 for Alt; key: virtual key in the low byte, 0x100 if held. */
    private void applyState(int bits, int key) {
        // Starts from the thread's current state so unlisted keys keep their bits, then forces
        // each listed virtual key up or down. GetKeyState on this thread then reflects the result
        // for messages handled afterwards.
        byte[] state = new byte[256];
        u.GetKeyboardState(state);
        set(state, (bits & MK_SHIFT) != 0, 0x10, 0xA0);
        set(state, (bits & MK_CONTROL) != 0, 0x11, 0xA2);
        set(state, (bits & 0x100) != 0, 0x12, 0xA4);
        set(state, (bits & MK_LBUTTON) != 0, 0x01);
        set(state, (bits & MK_RBUTTON) != 0, 0x02);
        set(state, (bits & MK_MBUTTON) != 0, 0x04);
        int vk = key & 0xFF;
        // A key of 0 carries only modifiers and buttons; for key 0x141 the low byte 0x41 is marked
        // down.
        if (vk != 0) {
            set(state, (key & 0x100) != 0, vk);
        }
        u.SetKeyboardState(state);
    }

    /**
     * Bit 0x80 of a state byte means down; the other bits, such as the toggle bit 0x01, are kept.
     */
    private static void set(byte[] state, boolean down, int... keys) {
        for (int vk : keys) {
            state[vk] = (byte) (down ? state[vk] | 0x80 : state[vk] & 0x7F);
        }
    }

    /** The fields of the UI thread's GUITHREADINFO used here. */
    private record GuiInfo(int flags, Pointer active, Pointer focus, Pointer capture, Pointer menuOwner) {
        boolean inMenu() {
            return (flags & GUI_INMENUMODE) != 0;
        }
    }

    /**
     * Lays out a GUITHREADINFO: two DWORDs (size, flags), six window handles and a 16-byte caret
     * RECT, with the size field filled in first. Only flags and the first four handles are read.
     * On failure every field is 0 or null: not in menu mode, and no capture, focus or active
     * window.
     */
    private GuiInfo guiInfo() {
        int ps = Native.POINTER_SIZE;
        Memory info = new Memory(8 + 6 * ps + 16);
        info.clear();
        info.setInt(0, (int) info.size());
        if (!u.GetGUIThreadInfo(uiThread, info)) {
            return new GuiInfo(0, null, null, null, null);
        }
        return new GuiInfo(
                info.getInt(4),
                info.getPointer(8),
                info.getPointer(8 + ps),
                info.getPointer(8 + 2L * ps),
                info.getPointer(8 + 3L * ps));
    }

    long pointerWindow() {
        return pointerWindow;
    }

    /**
     * kind 1 presses and kind 2 releases; buttons 1, 2 and 3 map to left, middle and right. Other
     * kinds, and events for unmapped buttons, post a mouse move.
     */
    void pointer(byte kind, int x, int y, int button) {
        int mk = button == 1 ? MK_LBUTTON : button == 2 ? MK_MBUTTON
                : button == 3 ? MK_RBUTTON : 0;
        // The held-button mask is updated first, so the posted wParam and key state already
        // include a press and exclude a release.
        if (kind == 1) {
            buttons |= mk;
        } else if (kind == 2) {
            buttons &= ~mk;
        }

        GuiInfo info = guiInfo();
        // In menu mode, popup menus are driven by messages to the menu window instead of by posted
        // mouse input.
        if (info.inMenu()) {
            menuPointer(kind, x, y, info);
            return;
        }
        // During a caption drag, moves and the release shift the window by the pointer's offset
        // from the press. Pressed at (200, 10) with the window at (150, 0), a move to (230, 40)
        // places it at (180, 30). The release ends the drag.
        if (moving != null && kind != 1) {
            u.SetWindowPos(moving, null, moveFrom[2] + x - moveFrom[0], moveFrom[3] + y - moveFrom[1],
                    0, 0, SWP_ASYNC_MOVE);
            if (kind == 2) {
                moving = null;
            }
            return;
        }
        // Every other case ends a drag, including a new press during one.
        moving = null;

        // A window holding mouse capture receives every event; otherwise the target is the deepest
        // child under the point.
        Pointer target = info.capture() != null ? info.capture() : windowAt(x, y);
        pointerWindow = target == null ? 0 : Pointer.nativeValue(target);
        if (target == null) {
            return;
        }
        Pointer root = u.GetAncestor(target, GA_ROOT);
        // A disabled root window receives nothing.
        if (root != null && !u.IsWindowEnabled(root)) {
            return;
        }
        int hit = HTCLIENT;
        // Under capture the hit test is skipped and the hit counts as client area. A transparent
        // answer is retried once with the parent.
        if (info.capture() == null) {
            hit = hitTest(target, x, y);
            if (hit == HTTRANSPARENT) {
                Pointer parent = u.GetAncestor(target, GA_PARENT);
                if (parent != null) {
                    target = parent;
                    hit = hitTest(target, x, y);
                }
            }
        }
        // Caption, menu-bar and close-box hits go to nonClient instead of becoming mouse messages.
        // A hit of 0 from a failed hit test also ends up there and is dropped.
        if (hit != HTCLIENT) {
            nonClient(kind, x, y, hit, root, info);
            return;
        }

        // The activation is posted to the marker ahead of the mouse message, so it is handled
        // first.
        if (kind == 1) {
            activate(root, info);
        }
        int[] p = {x, y};
        // Mouse messages expect client coordinates of the final target.
        u.ScreenToClient(target, p);
        int msg = WM_MOUSEMOVE;
        // Button messages are grouped from the down message: +1 is the up message and +2 the
        // double-click message.
        if (kind != 0 && mk != 0) {
            int base = mk == MK_RBUTTON ? WM_RBUTTONDOWN : mk == MK_MBUTTON ? WM_MBUTTONDOWN
                    : WM_LBUTTONDOWN;
            if (kind == 2) {
                msg = base + 1;
            } else {
                // clicks.press is called only for classes with CS_DBLCLKS, so other classes always
                // get a plain down message and their presses are never passed to it. It receives
                // the window, button, time, point and the system double-click time and size.
                boolean dbl = (u.GetClassLongPtrW(target, GCL_STYLE) & CS_DBLCLKS) != 0
                        && clicks.press(Pointer.nativeValue(target), mk, System.currentTimeMillis(),
                                x, y, u.GetDoubleClickTime(),
                                u.GetSystemMetrics(SM_CXDOUBLECLK), u.GetSystemMetrics(SM_CYDOUBLECLK));
                msg = dbl ? base + 2 : base;
            }
        }
        // Sends the modifier and button state ahead of the mouse message, so handlers that query
        // key state see this event's buttons.
        postState(0, false);
        post(target, msg, mouseKeys(), WinKeys.mouseLParam(p[0], p[1]));
    }

    private void nonClient(byte kind, int x, int y, int hit, Pointer root, GuiInfo info) {
        if (root == null) {
            return;
        }
        // A caption press activates the window and starts the drag tracked by moving. A menu-bar
        // press opens the item by keyboard. The close box closes only on release. Other hits are
        // ignored.
        switch (hit) {
            case HTCAPTION -> {
                if (kind == 1) {
                    activate(root, info);
                    int[] r = new int[4];
                    u.GetWindowRect(root, r);
                    moving = root;
                    moveFrom = new int[] {x, y, r[0], r[1]};
                }
            }
            case HTMENU -> {
                if (kind == 1) {
                    openMenuBar(root, x, y, info);
                }
            }
            case HTCLOSE -> {
                if (kind == 2) {
                    post(root, WM_SYSCOMMAND, SC_CLOSE, 0);
                }
            }
            default -> { }
        }
    }

    /** Opens the menu-bar item under the point by keyboard: the key menu, then arrow keys. */
    private void openMenuBar(Pointer root, int x, int y, GuiInfo info) {
        Pointer menu = u.GetMenu(root);
        if (menu == null) {
            return;
        }
        // A negative index means no menu-bar item is under the point.
        int index = u.MenuItemFromPoint(root, menu, WinKeys.point(x, y));
        if (index < 0) {
            return;
        }
        activate(root, info);
        // SC_KEYMENU with 0 enters menu-bar mode on the first item. One 0x27 tap per earlier item
        // moves along to index, and 0x28 opens that item; index 2 gives two 0x27 taps, then 0x28.
        post(root, WM_SYSCOMMAND, SC_KEYMENU, 0);
        for (int i = 0; i < index; i++) {
            tap(root, 0x27);
        }
        tap(root, 0x28);
    }

    private void menuPointer(byte kind, int x, int y, GuiInfo info) {
        // Only a visible popup-menu window of this process is driven. A press on it is ignored, a
        // move highlights the item under the point, and a release highlights it and taps 0x0D.
        Pointer top = topLevelAt(x, y);
        if (top != null && MENU_CLASS.equals(className(top))) {
            if (kind == 1) {
                return;
            }
            // MN_GETHMENU returns the menu window's menu handle; a failed or timed-out send also
            // gives 0.
            long handle = send(top, MN_GETHMENU, 0, 0);
            if (handle == 0) {
                return;
            }
            // With a null window, MenuItemFromPoint finds the popup menu's own window and tests
            // screen coordinates.
            int index = u.MenuItemFromPoint(null, new Pointer(handle), WinKeys.point(x, y));
            if (index < 0) {
                return;
            }
            post(top, MN_SELECTITEM, index, 0);
            if (kind == 2) {
                tap(top, 0x0D);
            }
            return;
        }
        // A press outside the menus cancels menu mode.
        if (kind == 1 && info.menuOwner() != null) {
            post(info.menuOwner(), WM_CANCELMODE, 0, 0);
        }
    }

    void wheel(int x, int y, int lines) {
        Pointer target = windowAt(x, y);
        if (target == null) {
            return;
        }
        Pointer root = u.GetAncestor(target, GA_ROOT);
        if (root != null && !u.IsWindowEnabled(root)) {
            return;
        }
        int delta = Math.max(-20, Math.min(20, lines)) * -120;
        // Wheel coordinates stay in screen space; no capture or menu-mode handling applies here.
        post(target, WM_MOUSEWHEEL, ((delta & 0xFFFFL) << 16) | mouseKeys(), WinKeys.mouseLParam(x, y));
    }

    /**
     * kind 1 is a press and any other kind a release. Modifier flags are updated first, so a
     * modifier's own message already carries its new state. Meta counts as Control.
     */
    void key(byte kind, String key) {
        boolean down = kind == 1;
        switch (key) {
            case "Shift" -> shift = down;
            case "Control", "Meta" -> ctrl = down;
            case "Alt" -> alt = down;
            default -> { }
        }

        GuiInfo info = guiInfo();
        // Keys go to the UI thread's focus window, else its active window, else the menu owner.
        // With none of these the key is dropped, after its modifier flag has been recorded.
        Pointer target = info.focus() != null ? info.focus()
                : info.active() != null ? info.active() : info.menuOwner();
        if (DEBUG_INPUT) {
            System.out.println("key " + kind + " '" + key + "' -> "
                    + (target == null ? "nobody" : className(target)));
        }
        if (target == null) {
            return;
        }

        // null means no virtual-key mapping. Keys that isText accepts are typed on press as one
        // WM_CHAR per UTF-16 char with repeat count 1; their release is ignored.
        Integer vk = WinKeys.virtualKey(key, ctrl, alt);
        if (vk == null) {
            if (down && WinKeys.isText(key)) {
                postState(0, false);
                for (char c : key.toCharArray()) {
                    post(target, WM_CHAR, c, 1);
                }
            }
            return;
        }
        // The key's own up or down state reaches the marker first, so GetKeyState agrees with the
        // message about to be handled.
        postState(vk, down);
        // isSysKey picks the SYSKEY messages from the key and the held Ctrl and Alt; keyLParam's
        // last argument is true while Alt is held or when vk is 0x12.
        boolean sys = WinKeys.isSysKey(vk, ctrl, alt);
        int msg = down ? (sys ? WM_SYSKEYDOWN : WM_KEYDOWN) : (sys ? WM_SYSKEYUP : WM_KEYUP);
        post(target, msg, vk, WinKeys.keyLParam(
                u.MapVirtualKeyW(vk, 0), vk, down, alt || vk == 0x12));
    }

    /**
     * Posts a down and an up for vk with its scan code and no modifiers; it drives menus by
     * keyboard.
     */
    private void tap(Pointer target, int vk) {
        int scan = u.MapVirtualKeyW(vk, 0);
        post(target, WM_KEYDOWN, vk, WinKeys.keyLParam(scan, vk, true, false));
        post(target, WM_KEYUP, vk, WinKeys.keyLParam(scan, vk, false, false));
    }

    private void activate(Pointer root, GuiInfo info) {
        // Skipped when root is already the active window.
        if (root != null && !root.equals(info.active())) {
            // The root handle travels in LPARAM; markerProc calls SetActiveWindow with it on the
            // display thread.
            post(marker, WM_BRIDGE_ACTIVATE, 0, Pointer.nativeValue(root));
        }
    }

    private void postState(int vk, boolean down) {
        // Alt travels as bit 0x100 (MK_LBUTTON << 8), the bit applyState reads as Alt. key is vk
        // plus 0x100 while down, or 0 for none.
        int bits = mouseKeys() | (alt ? MK_LBUTTON << 8 : 0);
        int key = vk == 0 ? 0 : vk | (down ? 0x100 : 0);
        post(marker, WM_BRIDGE_STATE, bits, key);
    }

    /**
     * The wParam key bits of mouse messages: held buttons plus Shift and Control.
     */
    private int mouseKeys() {
        return buttons | (shift ? MK_SHIFT : 0) | (ctrl ? MK_CONTROL : 0);
    }

    /**
     * Returns the topmost visible window of this process whose visible bounds contain the point,
     * or null; right and bottom edges count as outside.
     */
    private Pointer topLevelAt(int x, int y) {
        for (Pointer hwnd : topLevelWindows()) {
            int[] r = new int[4];
            if (!u.GetWindowRect(hwnd, r)) {
                continue;
            }
            int[] v = visibleBounds(hwnd, r);
            if (x >= v[0] && x < v[2] && y >= v[1] && y < v[3]) {
                return hwnd;
            }
        }
        return null;
    }

    private Pointer windowAt(int x, int y) {
        Pointer hwnd = topLevelAt(x, y);
        // Descends through the children at the point, skipping invisible, disabled and transparent
        // ones, until no deeper child is found; 64 levels at most.
        for (int depth = 0; hwnd != null && depth < 64; depth++) {
            int[] p = {x, y};
            u.ScreenToClient(hwnd, p);
            Pointer child = u.ChildWindowFromPointEx(hwnd, WinKeys.point(p[0], p[1]), CWP_SKIP);
            // ChildWindowFromPointEx returns the parent itself when no child contains the point,
            // which ends the descent.
            if (child == null || child.equals(hwnd)) {
                break;
            }
            hwnd = child;
        }
        return hwnd;
    }

    private int hitTest(Pointer hwnd, int x, int y) {
        // WM_NCHITTEST takes screen coordinates. A failed send gives 0, which matches no handled
        // area, so the event is dropped.
        return (int) send(hwnd, WM_NCHITTEST, 0, WinKeys.mouseLParam(x, y));
    }

    /**
     * Waits at most 500 ms and returns early if the target is hung. Failure and timeout both
     * return 0, which cannot be told apart from a real 0 result.
     */
    private long send(Pointer hwnd, int message, long wParam, long lParam) {
        long[] result = new long[1];
        if (u.SendMessageTimeoutW(hwnd, message, wParam, lParam, SMTO_ABORTIFHUNG, 500, result) == 0) {
            return 0;
        }
        return result[0];
    }

    /**
     * Posting never waits for the target; messages to the marker are left out of the debug output.
     */
    private void post(Pointer hwnd, int message, long wParam, long lParam) {
        if (DEBUG_INPUT && hwnd != marker) {
            System.out.printf("post 0x%x to %s w=0x%x l=0x%x%n", message, className(hwnd), wParam, lParam);
        }
        u.PostMessageW(hwnd, message, wParam, lParam);
    }

    /**
     * Names longer than 63 characters are cut off; a failed call gives an empty string.
     */
    private String className(Pointer hwnd) {
        char[] name = new char[64];
        int length = u.GetClassNameW(hwnd, name, name.length);
        return new String(name, 0, Math.max(0, length));
    }
}
