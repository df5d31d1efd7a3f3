package com.vaadin.swingbridge.javafx;

import com.sun.glass.ui.vaadin.VaadinView;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.ModalityMode;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.Unit;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.dialog.DialogVariant;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.server.Command;
import com.vaadin.swingbridge.javafx.internal.runtime.JavaFXBridgeRobot;

import java.awt.Rectangle;
import java.io.Serializable;

import javafx.stage.Modality;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Vaadin {@link Dialog} overlay carrying a single {@link JavaFXBridgeCanvas}.
 * The window title is shown in the Vaadin dialog header rather than painted
 * into the canvas.
 */
class JavaFXBridgeDialog extends Dialog implements JavaFXBridgeOverlay {

	private static final Logger LOG = LoggerFactory.getLogger(JavaFXBridgeDialog.class);

	private static final long serialVersionUID = 1L;
	/**
	 * This is subtracted from the reported dialog height to get the canvas height: "433px" gives
	 * 400.
	 */
	private static final int HEADER_HEIGHT_PX = 33;

	private final String windowId;
	private final String sessionId;
	private final UI ui;
	private final Stage stage;
	private final String focusOwnerId;
	private final double renderScale;

	private JavaFXBridgeCanvas canvas;
	private VaadinView view;

	JavaFXBridgeDialog(String windowId, String sessionId, int width, int height, double renderScale, String title,
			boolean resizable, Stage stage, UI ui, String focusOwnerId) {
		this.windowId = windowId;
		this.sessionId = sessionId;
		this.ui = ui;
		this.stage = stage;
		this.focusOwnerId = focusOwnerId;
		this.renderScale = renderScale;

		initCanvas(width, height);

		if (title != null && !title.isBlank()) {
			setHeaderTitle(title);
		}

		// Set attributes needed for Swing bridge dialog handling
		getElement().setAttribute("data-overlay-type", "dialog");
		// A null title is written as "" so the attribute is always present.
		getElement().setAttribute("data-dialog-title", title != null ? title : "");

		// Set the attribute on the inner vaadin-overlay element as well
		getElement().executeJs("this.$.overlay.setAttribute('data-overlay-type', 'dialog')");

		// Header close button; closing the dialog also closes the JavaFX stage.
		var closeButton = new Button(VaadinIcon.CLOSE_SMALL.create(),
				(ComponentEventListener<ClickEvent<Button>> & Serializable) e -> close());
		closeButton.setMaxWidth(25, Unit.PIXELS);
		closeButton.setMaxHeight(25, Unit.PIXELS);
		closeButton.getStyle().set("margin-left", "auto");
		closeButton.addThemeVariants(ButtonVariant.LUMO_PRIMARY, ButtonVariant.LUMO_ERROR);
		// This keeps the close button out of the tab order, so Tab stays within the canvas.
		closeButton.getElement().setAttribute("tabindex", "-1");
		getHeader().add(closeButton);

		addThemeVariants(DialogVariant.LUMO_NO_PADDING);
		setDraggable(true);
		// Escape and outside clicks do not close the dialog; only the close button and the stage
		// itself do.
		setCloseOnEsc(false);
		setCloseOnOutsideClick(false);

		// Modality.NONE stages are modeless; all other modalities block.
		setModality(stage != null && stage.getModality() == Modality.NONE ? ModalityMode.MODELESS
				: ModalityMode.STRICT);

		setResizable(resizable);

		// Compact overlay chrome: no line-height gaps, tight header padding
		// and a smaller title.
		getElement().executeJs("this.$.overlay.$.overlay.style.lineHeight = '0'");
		getElement().executeJs("this.$.overlay.$.overlay.querySelector('header').style.padding = '0 4px 0 0'");
		getElement().executeJs("this.$.overlay.$.overlay.querySelector('div[part~=\"title\"]').style.fontSize = 'smaller'");

		// Propagate Vaadin resizes to the JavaFX stage and rebuild the canvas
		// at the size the stage settled on.
		if (resizable && stage != null) {
			addResizeListener((ComponentEventListener<DialogResizeEvent> & Serializable) evt -> {
				final int newWidth = parseSize(evt.getWidth());
				final int newHeight = parseSize(evt.getHeight()) - HEADER_HEIGHT_PX;
				// Sizes parseSize cannot read come back as -1 and are dropped here, as are sizes
				// no taller than the header.
				if (newWidth <= 0 || newHeight <= 0) {
					return;
				}
				JavaFXBridgeRobot.dispatchStageResized(stage, newWidth, newHeight)
						.thenAccept(dim -> ui.access((Command & Serializable) () ->
								// JavaFX may adjust the stage size;
								initCanvas((int) dim.getWidth(), (int) dim.getHeight())))
						.exceptionally(t -> {
							LOG.error("Dialog stage resize failed", t);
							return null;
						});
			});
		}
	}

	private void initCanvas(int width, int height) {
		// Removing the old canvas detaches it, which stops its consumer thread. The new canvas
		// starts with a full frame pending.
		boolean isRebuild = canvas != null; // Do not steal focus on resize.
		if (isRebuild) {
			remove(canvas);
		}
		canvas = new JavaFXBridgeCanvas(windowId, sessionId, width, height, renderScale, ui, true);
		// A view wired before the rebuild carries over to the replacement canvas.
		if (view != null) {
			canvas.setView(view);
		}
		add(canvas);

		canvas.setFocusAdoption(getElement(), focusOwnerId == null ? JavaFXBridgeCanvas.FocusAdoption.NEVER
				: (isRebuild ? JavaFXBridgeCanvas.FocusAdoption.RESTORE : JavaFXBridgeCanvas.FocusAdoption.CLAIM),
				focusOwnerId);
	}

	/**
	 * Strips a {@code "px"} suffix and rounds the reported size to an integer.
	 * Returns -1 for null, blank or unparsable input.
	 */
	static int parseSize(String size) {
		if (size == null) {
			return -1;
		}
		// Every "px" is removed, not just a suffix. "432.6px" rounds to 433.
		String sizeOnly = size.replace("px", "").trim();
		if (sizeOnly.isBlank()) {
			return -1;
		}
		try {
			return (int) Math.round(Double.parseDouble(sizeOnly));
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	/**
	 * Stores the {@link VaadinView} and wires it to the current canvas; the
	 * stored view is also wired to canvases rebuilt on resize.
	 */
	void wireView(VaadinView view) {
		this.view = view;
		// canvas is never null here, because the constructor always builds one.
		canvas.setView(view);
	}

	@Override
	public void close() {
		// The Vaadin dialog is closed first, then the JavaFX stage.
		super.close();
		JavaFXBridgeRobot.closeWindow(stage, sessionId);
	}

	/**
	 * Closes this Vaadin Dialog without closing the JavaFX Stage.
	 */
	void detachFromWindow() {
		super.close();
	}

	@Override
	public void updateImageBuffer(byte[] imageData) {
		canvas.updateImage(imageData);
	}

	@Override
	public void updateImageBuffer(byte[] imageData, Rectangle bounds) {
		canvas.updateImage(imageData, bounds.x, bounds.y, bounds.width, bounds.height);
	}

	@Override
	public JavaFXBridgeCanvas getCanvas() {
		return canvas;
	}

	@Override
	public OverlayType getOverlayType() {
		return OverlayType.DIALOG;
	}

	@Override
	public String getWindowId() {
		return windowId;
	}
}
