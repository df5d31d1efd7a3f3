package com.vaadin.swingbridge;

import com.vaadin.flow.component.AttachEvent;
import com.vaadin.flow.component.ClientCallable;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.DetachEvent;
import com.vaadin.flow.component.dependency.JsModule;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.internal.AllowInert;
import com.vaadin.flow.shared.Registration;
import com.vaadin.swingbridge.internal.graphics.SwingBridgeRenderScale;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Container Vaadin component that holds a {@link SwingBridgeCanvas} and
 * reports size changes of the container. JavaScript logic is contained in {@code swing-bridge-resize.js} while responsiveness is contained in
 * {@code swing-bridge-responsive.js}.
 */
@JsModule("./vaadinswingbridge/swing-bridge-resize.js")
@JsModule("./vaadinswingbridge/swing-bridge-responsive.js")
@JsModule("./vaadinswingbridge/swing-bridge-expand-controls.js")
@JsModule("./vaadinswingbridge/swing-bridge-hidpi.js")
class ResizableCanvasContainer extends Div {

    public static record SwingBridgeResizeEvent(int newWidth, int newHeight) {
    }

    public static interface SwingBridgeResizeListener {

        void onResize(SwingBridgeResizeEvent ev);
    }

    /**
     * Notified when the set of responsive axes changes after a resize-handle
     * drag or an expand click.
     */
    interface AxisModeChangeListener {

        /**
         * Notifies that the set of axes currently following the container has changed.
         *
         * @param responsiveWidth  {@code true} if the width axis is now tracking the container
         * @param responsiveHeight {@code true} if the height axis is now tracking the container
         */
        void onAxisModeChanged(boolean responsiveWidth, boolean responsiveHeight);
    }

    /**
     * Notified when the browser reports a new device pixel ratio. The new
     * scale is {@code SwingBridgeRenderScale.resolve(ratio)}.
     */
    interface RenderScaleChangeListener {

        /**
         * Called with the freshly resolved render scale.
         */
        void onRenderScaleChanged(double newScale);
    }

    private static final Logger LOG = LoggerFactory.getLogger(ResizableCanvasContainer.class);

    private final List<SwingBridgeResizeListener> resizeListeners = new ArrayList<>();
    private final List<AxisModeChangeListener> axisModeChangeListeners = new ArrayList<>();

    private final List<RenderScaleChangeListener> renderScaleChangeListeners = new ArrayList<>();
    /**
     * -1 marks "nothing reported yet", so the first real size always passes the change check in
     * onResize.
     */
    private double lastCssW = -1;
    private double lastCssH = -1;

    private SwingBridgeCanvas canvas;

    /**
     * Whether the container offers drag-to-resize handles. Default {@code true}.
     */
    private boolean resizable = true;
    /**
     * Whether the width / height of the container follows its parent. A
     * responsive axis gets its CSS size from {@link #responsiveWidthCss} /
     * {@link #responsiveHeightCss}.
     */
    private boolean responsiveWidth;
    private boolean responsiveHeight;

    /**
     * CSS value applied to the container's width (and height) style when the respective axis switches to responsive
     * mode. Defaults to {@code 100%}.
     */
    private String responsiveWidthCss = "100%";
    private String responsiveHeightCss = "100%";

    /** Whether width / height expansion controls are offered. */
    private boolean expandEligibleWidth;
    private boolean expandEligibleHeight;

    ResizableCanvasContainer() {
        getElement().getStyle().set("position", "relative");
    }

    /**
     * Adds a listener for resize events.
     */
    public Registration addResizeListener(SwingBridgeResizeListener l) {
        LOG.debug("adding ResizeListener");
        Objects.requireNonNull(l);
        // Adding the same listener twice keeps one entry; its registration removes that single
        // entry.
        if (!resizeListeners.contains(l)) {
            resizeListeners.add(l);
        }
        // The intersection cast keeps the registration serializable along with the component.
        return (Registration & Serializable) () -> resizeListeners.remove(l);
    }

    Registration addAxisModeChangeListener(AxisModeChangeListener l) {
        Objects.requireNonNull(l);
        if (!axisModeChangeListeners.contains(l)) {
            axisModeChangeListeners.add(l);
        }
        return (Registration & Serializable) () -> axisModeChangeListeners.remove(l);
    }

    /**
     * Configures per-axis responsive behavior. An axis set to {@code true} follows the container using the given CSS
     * value; {@code false} removes the CSS size for that axis.
     *
     * @param responsiveWidth
     *            whether the width follows the container
     * @param responsiveHeight
     *            whether the height follows the container
     * @param widthCss
     *            CSS value applied to the element's width in responsive mode (e.g. {@code "100%"} or
     *            {@code "calc(100% - 20px)"}); {@code null} keeps the current value
     * @param heightCss
     *            CSS value applied to the element's height in responsive mode; {@code null} keeps the current value
     */
    void setResponsiveAxes(boolean responsiveWidth, boolean responsiveHeight, String widthCss, String heightCss) {
        this.responsiveWidth = responsiveWidth;
        this.responsiveHeight = responsiveHeight;
        if (widthCss != null) {
            this.responsiveWidthCss = widthCss;
        }
        if (heightCss != null) {
            this.responsiveHeightCss = heightCss;
        }
        // Styles are applied even while detached; client helpers are rebuilt only when attached,
        // otherwise onAttach rebuilds them.
        applyResponsiveCss();
        if (getElement().getNode().isAttached()) {
            reinitClientSide();
        }
    }

    /**
     * Sets which axes offer expansion controls. The eligibility is written to data attributes and the client-side
     * controls are installed only when at least one axis is eligible.
     */
    void setExpandEligibleAxes(boolean eligibleWidth, boolean eligibleHeight) {
        this.expandEligibleWidth = eligibleWidth;
        this.expandEligibleHeight = eligibleHeight;
        // Attributes are stored on the element even when detached and reach the client with it.
        getElement().setAttribute("data-expand-eligible-width", String.valueOf(eligibleWidth));
        getElement().setAttribute("data-expand-eligible-height", String.valueOf(eligibleHeight));
        if (getElement().getNode().isAttached()) {
            reinitExpandControls();
        }
    }

    @Override
    protected void onAttach(AttachEvent attachEvent) {
        super.onAttach(attachEvent);
        reinitClientSide();
    }

    @Override
    protected void onDetach(DetachEvent detachEvent) {
        super.onDetach(detachEvent);
        // Each stop function is called only if present, since a helper may never have been
        // installed (not resizable, no responsive axis, DPR scaling off).
        getElement().executeJs(
                "if (this.$stopResizeHandles) { this.$stopResizeHandles(); }" +
                "if (this.$stopResponsiveObserver) { this.$stopResponsiveObserver(); }" +
                "if (this.$stopExpandControls) { this.$stopExpandControls(); }" +
                "if (this.$stopDprObserver) { this.$stopDprObserver(); }");
    }

    @ClientCallable
    private void onResize(int cssWidth, int cssHeight, boolean widthDragged, boolean heightDragged) {
        LOG.debug("onResize: width={}, height={}, widthDragged={}, heightDragged={}",
                cssWidth, cssHeight, widthDragged, heightDragged);

        // A dragged axis gets an explicit pixel size and drops out of responsive mode.
        if (widthDragged) {
            responsiveWidth = false;
            getElement().getStyle().set("width", cssWidth + "px");
        }
        if (heightDragged) {
            responsiveHeight = false;
            getElement().getStyle().set("height", cssHeight + "px");
        }
        if (widthDragged || heightDragged) {
            // Synced before the change check, so a mode switch is recorded even when the size
            // matches the last one.
            syncDataAttributes();
        }

        // Skip if no actual dimensions changed.
        if (cssWidth == lastCssW && cssHeight == lastCssH) {
            if (widthDragged || heightDragged) {
                axisModeChangeListeners.forEach(l -> l.onAxisModeChanged(responsiveWidth, responsiveHeight));
            }
            return;
        }
        this.lastCssW = cssWidth;
        this.lastCssH = cssHeight;

        // Notify consumers of size change
        resizeListeners.forEach(l -> l.onResize(new SwingBridgeResizeEvent(cssWidth, cssHeight)));

        // A drag changes the responsive axes, so notify the axis-mode listeners.
        if (widthDragged || heightDragged) {
            axisModeChangeListeners.forEach(l -> l.onAxisModeChanged(responsiveWidth, responsiveHeight));
        }
    }

    /**
     * Registers a listener fired when the browser reports a new device pixel ratio.
     */
    Registration addRenderScaleChangeListener(RenderScaleChangeListener l) {
        Objects.requireNonNull(l);
        if (!renderScaleChangeListeners.contains(l)) {
            renderScaleChangeListeners.add(l);
        }
        return (Registration & Serializable) () -> renderScaleChangeListeners.remove(l);
    }

    /**
     * DPR observer callback (see {@code swing-bridge-hidpi.js}). Delegates to
     * {@link SwingBridgeRenderScale#resolve(double)} to convert the raw ratio into a render scale.
     */
    @ClientCallable
    @AllowInert
    private void onDevicePixelRatioChanged(double devicePixelRatio) {
        // With render scaling disabled, ratio reports are ignored.
        if (!SwingBridgeRenderScale.enabled()) {
            return;
        }
        // Written as !(ratio > 0) so zero, negatives and NaN are all rejected.
        if (!(devicePixelRatio > 0)) {
            LOG.debug("onDevicePixelRatioChanged: ignoring ratio {}", devicePixelRatio);
            return;
        }
        var scale = SwingBridgeRenderScale.resolve(devicePixelRatio);
        LOG.debug("onDevicePixelRatioChanged: ratio={} resolves to scale {}", devicePixelRatio, scale);
        renderScaleChangeListeners.forEach(l -> l.onRenderScaleChanged(scale));
    }

    /**
     * Expand control callback (see {@code swing-bridge-expand-controls.js}):
     *
     * <ul>
     *   <li>{@code expandWidth=true} — responsive width on, CSS width follows container;</li>
     *   <li>{@code expandHeight=true} — responsive height on, CSS height follows container.</li>
     * </ul>
     *
     * The axis-mode listeners are notified in every case.
     */
    @ClientCallable
    private void onExpandAxis(boolean expandWidth, boolean expandHeight) {
        LOG.debug("onExpandAxis: expandWidth={}, expandHeight={}", expandWidth, expandHeight);

        if (expandWidth) {
            this.responsiveWidth = true;
            getElement().getStyle().set("width", responsiveWidthCss);
        }
        if (expandHeight) {
            this.responsiveHeight = true;
            getElement().getStyle().set("height", responsiveHeightCss);
        }
        // Overflow is hidden whenever either axis is responsive; only applyResponsiveCss removes
        // it again.
        if (responsiveWidth || responsiveHeight) {
            getElement().getStyle().set("overflow", "hidden");
        }

        syncDataAttributes();
        // The observer (re)starts with the new responsive axes and reports the expanded size.
        startResponsiveObserver();

        // Fired on every expand click, even when neither flag changed.
        axisModeChangeListeners.forEach(l -> l.onAxisModeChanged(responsiveWidth, responsiveHeight));
    }

    public SwingBridgeCanvas getCanvas() {
        return canvas;
    }

    public void setCanvas(SwingBridgeCanvas canvas) {
        // The canvas must not be null. The old one is removed and the new one added as first
        // child, ahead of any other children.
        SwingBridgeCanvas oldCanvas = this.canvas;
        this.canvas = canvas;

        canvas.getElement().getStyle().set("display", "block");

        // Remove previous canvas if present
        if (oldCanvas != null) {
            this.remove(oldCanvas);
        }

        this.addComponentAsFirst(canvas);

        // Reset last dimensions so next resize will trigger notification
        lastCssW = -1;
        lastCssH = -1;

        // If already attached and we have responsive axes, trigger resize check so the new canvas
        // syncs against the current container size.
        if (getElement().getNode().isAttached() && (responsiveWidth || responsiveHeight)) {
            // Without responsive axes no check runs; the size stays as it is until the next
            // reported resize.
            triggerResizeCheck();
        }
    }

    private void triggerResizeCheck() {
        // Compares the container's rounded box with the canvas's logical size (data-logical-* if
        // set, else width/height attributes), with a 5 px tolerance: 805 vs 800 does not report,
        // 806 does. It reports with both dragged flags false, so responsive modes stay unchanged.
        getElement().executeJs(
                "const r=$0.getBoundingClientRect();const w=Math.round(r.width),h=Math.round(r.height);" +
                "const c=$0.querySelector('canvas');" +
                "if(c){const lw=c.getAttribute('data-logical-width');const lh=c.getAttribute('data-logical-height');" +
                "const cw=parseInt(lw!==null?lw:c.getAttribute('width'))||0;const ch=parseInt(lh!==null?lh:c.getAttribute('height'))||0;" +
                "if(Math.abs(w-cw)>5||Math.abs(h-ch)>5){$0.$server.onResize(w,h,false,false);}}",
                getElement());
    }

    public boolean isResizable() {
        return resizable;
    }

    /**
     * Toggles whether resize handles are installed on the container. When not attached, the flag takes effect on the
     * next {@code onAttach}.
     */
    public void setResizable(boolean resizable) {
        this.resizable = resizable;
        if (getElement().getNode().isAttached()) {
            reinitClientSide();
        }
    }

    /**
     * Tears down and re-initializes all client-side helpers to match the current responsive / resizable state.
     */
    private void reinitClientSide() {
        // Everything is stopped first so a re-init never leaves two copies of a helper running.
        stopClientSide();
        startResponsiveObserver();
        startDprObserver();
        reinitResizeHandles();
        reinitExpandControls();
    }

    private void stopClientSide() {
        getElement().executeJs(
                "if (this.$stopResizeHandles) { this.$stopResizeHandles(); }" +
                "if (this.$stopResponsiveObserver) { this.$stopResponsiveObserver(); }" +
                "if (this.$stopExpandControls) { this.$stopExpandControls(); }" +
                "if (this.$stopDprObserver) { this.$stopDprObserver(); }");
    }

    /**
     * Installs the client-side {@code devicePixelRatio} observer only when {@code SwingBridgeRenderScale.enabled()} is
     * true.
     */
    private void startDprObserver() {
        if (!SwingBridgeRenderScale.enabled()) {
            return;
        }
        getElement().executeJs(
                "window.VaadinSwingBridge.initDprObserver($0, {})",
                getElement());
    }

    private void startResponsiveObserver() {
        // The observer is installed only while at least one axis is responsive.
        if (responsiveWidth || responsiveHeight) {
            getElement().executeJs(
                    "window.VaadinSwingBridge.initResponsiveObserver($0, {" +
                            "responsiveWidth: $1, responsiveHeight: $2" +
                            "})",
                    getElement(), responsiveWidth, responsiveHeight);
        }
    }

    private void reinitResizeHandles() {
        getElement().executeJs(
                "if (this.$stopResizeHandles) { this.$stopResizeHandles(); }");

        if (resizable) {
            getElement().executeJs(
                    "window.VaadinSwingBridge.initResizeHandles($0, {})",
                    getElement());
        }
    }

    private void reinitExpandControls() {
        getElement().executeJs(
                "if (this.$stopExpandControls) { this.$stopExpandControls(); }");
        if (expandEligibleWidth || expandEligibleHeight) {
            getElement().executeJs(
                    "window.VaadinSwingBridge.initExpandControls($0, {})",
                    getElement());
        }
    }

    private void applyResponsiveCss() {
        // CSS width/height apply only for axes currently in responsive mode.
        if (responsiveWidth) {
            getElement().getStyle().set("width", responsiveWidthCss);
        } else {
            // A non-responsive axis loses its CSS size here, including any pixel size set by an
            // earlier drag.
            getElement().getStyle().remove("width");
        }
        if (responsiveHeight) {
            getElement().getStyle().set("height", responsiveHeightCss);
        } else {
            getElement().getStyle().remove("height");
        }
        if (responsiveWidth || responsiveHeight) {
            // Clipping is on only while at least one axis follows the container.
            getElement().getStyle().set("overflow", "hidden");
        } else {
            getElement().getStyle().remove("overflow");
        }
        syncDataAttributes();
    }

    private void syncDataAttributes() {
        getElement().setAttribute("data-responsive-width", String.valueOf(responsiveWidth));
        getElement().setAttribute("data-responsive-height", String.valueOf(responsiveHeight));
    }

}
