package com.vaadin.swingbridge.internal.canvas;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.HasStyle;
import com.vaadin.flow.component.Tag;
import com.vaadin.flow.component.dependency.JsModule;

import java.io.Serializable;

/**
 * A {@code <canvas>} element that paints the frames sent through {@link #getContext()}. The
 * drawing is done by {@code swing-bridge-frames.js}.
 */
@Tag("canvas")
@JsModule("./vaadinswingbridge/swing-bridge-frames.js")
public class Canvas extends Component implements HasStyle {

    private static final long serialVersionUID = 1L;

    private final FrameContext context = new FrameContext(this);

    /**
     * Creates a canvas of the given logical size at scale 1.
     */
    public Canvas(int width, int height) {
        this(width, height, 1.0);
    }

    /**
     * Creates a canvas of the given logical size whose bitmap is {@code scale} times larger.
     */
    public Canvas(int width, int height, double scale) {
        applyGeometry(width, height, scale);
    }

    /**
     * Sets the bitmap to {@code round(logicalWidth * scale)} x {@code round(logicalHeight * scale)}
     * pixels and the CSS size to the logical size.
     */
    public void applyGeometry(int logicalWidth, int logicalHeight, double scale) {
        getElement().setAttribute("width", String.valueOf(Math.round(logicalWidth * scale)));
        getElement().setAttribute("height", String.valueOf(Math.round(logicalHeight * scale)));
        getElement().setAttribute("data-logical-width", String.valueOf(logicalWidth));
        getElement().setAttribute("data-logical-height", String.valueOf(logicalHeight));
        getElement().setAttribute("data-scale", String.valueOf(scale));
        getStyle().set("width", logicalWidth + "px").set("height", logicalHeight + "px");
    }

    /**
     * The drawing context of this canvas.
     */
    public FrameContext getContext() {
        return context;
    }

    /**
     * Sends numbered base64 images to {@code VaadinSwingBridge.drawFrame} in the browser.
     */
    public static class FrameContext implements Serializable {

        private static final long serialVersionUID = 1L;

        private final Canvas canvas;

        FrameContext(Canvas canvas) {
            this.canvas = canvas;
        }

        /**
         * Draws the image at its natural size at ({@code x}, {@code y}) in logical coordinates.
         */
        public void drawFrame(long seq, String base64, double x, double y) {
            canvas.getElement().executeJs("window.VaadinSwingBridge.drawFrame(this, $0, $1, $2, $3)",
                    (double) seq, base64, x, y);
        }

        /**
         * Draws the image into the rectangle ({@code x}, {@code y}, {@code w}, {@code h}) in
         * logical coordinates.
         */
        public void drawFrame(long seq, String base64, double x, double y, double w, double h) {
            canvas.getElement().executeJs("window.VaadinSwingBridge.drawFrame(this, $0, $1, $2, $3, $4, $5)",
                    (double) seq, base64, x, y, w, h);
        }
    }
}
