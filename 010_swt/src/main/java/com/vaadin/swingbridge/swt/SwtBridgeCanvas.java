package com.vaadin.swingbridge.swt;

import com.vaadin.flow.component.ClientCallable;
import com.vaadin.flow.component.dependency.JsModule;
import com.vaadin.swingbridge.internal.canvas.Canvas;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The {@link SwtBridge} rendering surface: the shared streaming
 * {@link Canvas} with numbered frames (a gap reported by the client is
 * answered with a full frame) and a keyboard-focusable element.
 */
@JsModule("./vaadinswingbridge/swing-bridge-frames.js")
class SwtBridgeCanvas extends Canvas {

    private static final Logger LOG = LoggerFactory.getLogger(SwtBridgeCanvas.class);

    /**
     * The sequence starts at 0, so the first frame is numbered 1. It is never reset, so numbers
     * keep rising across reattaches.
     */
    private long frameSeq;
    /**
     * This is a no-op until SwtBridge sets the real request.
     */
    private Runnable fullFrameRequest = () -> {
    };

    SwtBridgeCanvas() {
        // The surface is a 1×1 placeholder until the first resize gives it the browser size.
        super(1, 1);
        // Focusable so it can receive keyboard input.
        getElement().setAttribute("tabindex", "0");
        getStyle().set("display", "block").set("outline", "none")
                .set("touch-action", "none");
    }

    /**
     * Resize the streaming surface to the browser space ({@code scale} 1:1).
     */
    void resize(int width, int height) {
        applyGeometry(width, height, 1.0);
    }

    /**
     * Draw a base64-encoded PNG frame at offset ({@code x}, {@code y}) with the
     * next sequence number.
     */
    void drawFrame(String base64Png, int x, int y) {
        getContext().drawFrame(++frameSeq, base64Png, x, y);
    }

    /**
     * The action that requests a full frame, invoked when the client reports a
     * gap in the frame sequence or asks for a full frame.
     */
    void setFullFrameRequest(Runnable request) {
        this.fullFrameRequest = request;
    }

    @ClientCallable
    private void reportFrameGap(int expected, int received) {
        // For example, expected 5 and received 7 means two frames were lost, so a full frame
        // repaints the whole surface.
        LOG.warn("Frame sequence gap: expected {}, received {}. Requesting a full "
                + "frame.", expected, received);
        fullFrameRequest.run();
    }

    @ClientCallable
    private void requestFullFrame() {
        fullFrameRequest.run();
    }
}
