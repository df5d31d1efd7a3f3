/*
 * Keeps a canvas container's size and pixel-ratio state in step with browser-side observers that
 * it installs through executeJs: a responsive-size observer, optional drag handles and a
 * device-pixel-ratio watcher. The browser reports back through onResize and
 * onDevicePixelRatioChanged, and each report is passed to the registered listeners; a resize whose
 * size equals the last one passed on is dropped. Observers are stopped and reinstalled on attach,
 * and again when the resizable flag or the responsive axes change while attached; they are stopped
 * on detach. Swapping the canvas clears the remembered size, so the next report is not dropped as
 * a repeat.
 */
package com.vaadin.swingbridge.javafx;

import com.vaadin.flow.component.AttachEvent;
import com.vaadin.flow.component.ClientCallable;
import com.vaadin.flow.component.DetachEvent;
import com.vaadin.flow.component.dependency.JsModule;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.internal.AllowInert;
import com.vaadin.flow.shared.Registration;
import com.vaadin.swingbridge.internal.graphics.SwingBridgeRenderScale;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@JsModule.Container({@JsModule("./vaadinswingbridge/swing-bridge-resize.js"),
        @JsModule("./vaadinswingbridge/swing-bridge-responsive.js"),
        @JsModule("./vaadinswingbridge/swing-bridge-hidpi.js")})
/**
 * A container for {@link JavaFXBridgeCanvas} that supports client-side resize handles,
 * responsive sizing and HiDPI device-pixel-ratio detection.
 * <p>
 * The client-side behavior lives in the imported JS modules, which notify the server
 * of size and device-pixel-ratio changes.
 */
class ResizableCanvasContainer extends Div {

    // Sizes are whole CSS pixels as reported by the browser, not device pixels.
    record ResizeEvent(int newWidth, int newHeight) {}

    interface ResizeListener {
        void onResize(ResizeEvent event);
    }

    /**
     * Fires on device-pixel-ratio change. The argument is the already-resolved
     * <i>render scale</i> per {@link SwingBridgeRenderScale}.
     */
    interface RenderScaleChangeListener {
        void onRenderScaleChanged(double renderScale);
    }

    private static final Logger LOG =
            LoggerFactory.getLogger(ResizableCanvasContainer.class);

    private final List<ResizeListener> resizeListeners = new ArrayList<>();
    private final List<RenderScaleChangeListener> renderScaleChangeListeners = new ArrayList<>();
    // -1 marks "nothing reported yet", so the first real size always differs from it. The fields
    // are doubles but are compared with int arguments.
    private double lastCssW = -1;
    private double lastCssH = -1;
    private JavaFXBridgeCanvas canvas;
    private boolean resizable;
    private boolean responsiveWidth;
    private boolean responsiveHeight;
    // These CSS sizes are applied only to axes flagged responsive. A null passed to
    // setResponsiveAxes keeps the previous value.
    private String responsiveWidthCss = "100%";
    private String responsiveHeightCss = "100%";

    ResizableCanvasContainer() {
        getElement().getStyle().set("position", "relative");
    }

    Registration addResizeListener(ResizeListener l) {
        Objects.requireNonNull(l);
        // The same listener object is added only once. The returned Registration removes it, and
        // calling remove a second time does nothing.
        if (!resizeListeners.contains(l)) resizeListeners.add(l);
        return () -> resizeListeners.remove(l);
    }

    Registration addRenderScaleChangeListener(RenderScaleChangeListener l) {
        Objects.requireNonNull(l);
        if (!renderScaleChangeListeners.contains(l)) renderScaleChangeListeners.add(l);
        return () -> renderScaleChangeListeners.remove(l);
    }

    boolean isResponsiveWidth() { return responsiveWidth; }

    boolean isResponsiveHeight() { return responsiveHeight; }

    void setResponsiveAxes(boolean responsiveWidth, boolean responsiveHeight,
                           String widthCss, String heightCss) {
        this.responsiveWidth = responsiveWidth;
        this.responsiveHeight = responsiveHeight;
        if (widthCss != null) this.responsiveWidthCss = widthCss;
        if (heightCss != null) this.responsiveHeightCss = heightCss;
        applyResponsiveCss();
        // Only re-inits while attached, since onAttach re-inits anyway when the component is
        // attached later.
        if (getElement().getNode().isAttached()) {
            reinitClientSide();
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
        stopClientSide();
    }

    @ClientCallable
    private void onResize(int cssWidth, int cssHeight,
                          boolean widthDragged, boolean heightDragged) {
        LOG.debug("onResize: width={}, height={}, widthDragged={}, heightDragged={}",
                cssWidth, cssHeight, widthDragged, heightDragged);

        // Dragging an axis pins it to the dragged pixel size and turns off responsiveness for that
        // axis only. For example, dragging the width to 400 sets width:400px and
        // responsiveWidth=false, while the height stays responsive.
        if (widthDragged) {
            this.responsiveWidth = false;
            getElement().getStyle().set("width", cssWidth + "px");
        }
        if (heightDragged) {
            this.responsiveHeight = false;
            getElement().getStyle().set("height", cssHeight + "px");
        }

        // Refreshes the data-responsive-* attributes so the browser side sees that the dragged
        // axis is no longer responsive.
        if (widthDragged || heightDragged) {
            syncDataAttributes();
        }

        // Repeats are filtered. Reports of 400x300 and then 400x300 again fire the listeners once;
        // a later report of 401x300 fires them again.
        if (cssWidth == lastCssW && cssHeight == lastCssH) return;
        lastCssW = cssWidth;
        lastCssH = cssHeight;

        resizeListeners.forEach(l -> l.onResize(new ResizeEvent(cssWidth, cssHeight)));
    }

    /**
     * Called by the client-side DPR observer when {@code window.devicePixelRatio} changes.
     *
     * @param devicePixelRatio {@code window.devicePixelRatio} as just observed
     */
    @ClientCallable
    @AllowInert
    private void onDevicePixelRatioChanged(double devicePixelRatio) {
        if (!SwingBridgeRenderScale.enabled()) return;
        // Written as a negated comparison so that NaN, for which every comparison is false, is
        // rejected together with zero and negative values.
        if (!(devicePixelRatio > 0)) {
            // Zero, negative or NaN client value: log and drop.
            LOG.debug("onDevicePixelRatioChanged: ignoring ratio {}", devicePixelRatio);
            return;
        }
        // Map the ratio to a render scale.
        double scale = SwingBridgeRenderScale.resolve(devicePixelRatio);
        LOG.debug("onDevicePixelRatioChanged: ratio={} resolves to scale {}",
                devicePixelRatio, scale);
        renderScaleChangeListeners.forEach(l -> l.onRenderScaleChanged(scale));
    }

    JavaFXBridgeCanvas getCanvas() {
        return canvas;
    }

    void setCanvas(JavaFXBridgeCanvas canvas) {
        JavaFXBridgeCanvas oldCanvas = this.canvas;
        this.canvas = canvas;
        // Display block stops the canvas from sitting on a text baseline inside the div.
        canvas.getElement().getStyle().set("display", "block");
        if (oldCanvas != null) {
            remove(oldCanvas);
        }
        // Inserted as the first child so the canvas comes before any other children of the
        // container.
        addComponentAsFirst(canvas);
        // Forgetting the last size lets the new canvas receive a resize event even when the
        // container size has not changed.
        lastCssW = -1;
        lastCssH = -1;
        // Ask the client whether the container size has drifted from the canvas size.
        if (getElement().getNode().isAttached()
                && (responsiveWidth || responsiveHeight)) {
            triggerResizeCheck();
        }
    }

    /**
     * Asks the client to compare the container dimensions with the canvas logical dimensions
     * and to call {@code onResize} only when they differ by more than 5 px.
     */
    private void triggerResizeCheck() {
        // The logical size attributes are preferred over the canvas width and height attributes,
        // which may hold device-pixel sizes. For example, a container 806 px wide around a canvas
        // with logical width 800 triggers the call, but 805 px does not. The false,false arguments
        // leave the responsive flags unchanged.
        getElement().executeJs(
                "const r=$0.getBoundingClientRect();"
                + "const w=Math.round(r.width),h=Math.round(r.height);"
                + "const c=$0.querySelector('canvas');"
                + "if(c){"
                + "  const lw=c.getAttribute('data-logical-width');"
                + "  const lh=c.getAttribute('data-logical-height');"
                + "  const cw=parseInt(lw!==null?lw:c.getAttribute('width'))||0;"
                + "  const ch=parseInt(lh!==null?lh:c.getAttribute('height'))||0;"
                + "  if(Math.abs(w-cw)>5||Math.abs(h-ch)>5){"
                + "    $0.$server.onResize(w,h,false,false);"
                + "  }"
                + "}", getElement());
    }

    void setResizable(boolean resizable) {
        this.resizable = resizable;
        if (getElement().getNode().isAttached()) {
            reinitClientSide();
        }
    }

    /** (Re)initialise all client-side observers. */
    private void reinitClientSide() {
        // Stopping first keeps repeated re-inits from stacking duplicate observers on the same
        // element.
        stopClientSide();
        startResponsiveObserver();
        startDprObserver();
        // Handles are installed only when resizable. A later setResizable(false) while attached
        // re-inits without them, which removes them.
        if (resizable) {
            getElement().executeJs(
                    "window.VaadinSwingBridge.initResizeHandles($0, {})",
                    getElement());
        }
    }

    /** Stop all client-side observers. */
    private void stopClientSide() {
        // Each stop hook is called only if it exists, so this is harmless when an observer was
        // never started, for example with render scaling disabled or no responsive axis.
        getElement().executeJs(
                "if (this.$stopResizeHandles) { this.$stopResizeHandles(); }"
                + "if (this.$stopResponsiveObserver) { this.$stopResponsiveObserver(); }"
                + "if (this.$stopDprObserver) { this.$stopDprObserver(); }");
    }

    /** Start the client-side DPR observer. No-op when render scaling is disabled. */
    private void startDprObserver() {
        if (!SwingBridgeRenderScale.enabled()) return; // disabled: no observer at all
        getElement().executeJs(
                "window.VaadinSwingBridge.initDprObserver($0, {})",
                getElement());
    }

    private void startResponsiveObserver() {
        // With neither axis responsive, no observer is started, so size changes are reported only
        // through drag handles or triggerResizeCheck.
        if (responsiveWidth || responsiveHeight) {
            getElement().executeJs(
                    "window.VaadinSwingBridge.initResponsiveObserver($0, {"
                    + "responsiveWidth: $1, responsiveHeight: $2})",
                    getElement(), responsiveWidth, responsiveHeight);
        }
    }

    // A non-responsive axis has its inline size removed rather than set, leaving it to the canvas
    // content or a later drag. Overflow is hidden only while at least one axis follows the
    // parent's size.
    private void applyResponsiveCss() {
        if (responsiveWidth) {
            getElement().getStyle().set("width", responsiveWidthCss);
        } else {
            getElement().getStyle().remove("width");
        }
        if (responsiveHeight) {
            getElement().getStyle().set("height", responsiveHeightCss);
        } else {
            getElement().getStyle().remove("height");
        }
        if (responsiveWidth || responsiveHeight) {
            getElement().getStyle().set("overflow", "hidden");
        } else {
            getElement().getStyle().remove("overflow");
        }
        syncDataAttributes();
    }

    private void syncDataAttributes() {
        // Written as "true"/"false" strings so the browser-side modules can read the current mode
        // from the element itself.
        getElement().setAttribute("data-responsive-width", String.valueOf(responsiveWidth));
        getElement().setAttribute("data-responsive-height", String.valueOf(responsiveHeight));
    }

}
