/*
 * Builds a Vaadin component that shows a Swing launch failure and, unless a system property turns
 * reporting off, lets the user preview and post a JSON error report. The constructor adds a
 * heading, an error block, a collapsible stack trace and a submit form. The form's preview and
 * submit buttons both build the same payload through buildPayloadNode, using the stored cause, the
 * typed e-mail and a version read from a classpath properties file. Submission runs on a
 * background thread, and its result returns through SubmitCallback, which updates the form inside
 * UI.access.
 */
package com.vaadin.swingbridge;

import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.details.Details;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.html.Anchor;
import com.vaadin.flow.component.html.AnchorTarget;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.H3;
import com.vaadin.flow.component.html.H4;
import com.vaadin.flow.component.html.Paragraph;
import com.vaadin.flow.component.html.Pre;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.textfield.EmailField;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tools.jackson.databind.ObjectMapper;
import tools.jackson.databind.node.ObjectNode;

/**
 * Error view shown when a Swing application fails to launch. When error reporting is enabled, it
 * shows the error, its stack trace and a form to submit an error report with an optional e-mail
 * address.
 * <p>
 * The report also contains the {@code swingbridge} version, JDK version and vendor, OS
 * name/version/architecture and a timestamp. Setting the {@value #ENABLED_PROPERTY} system property
 * to {@code false} hides the reporting part of the view.
 */
class SwingBridgeErrorView extends Div {

    /** Endpoint that accepts JSON error reports, unless -Dswingbridge.errorReporting.url names another. */
    static final String SUBMIT_URL = "https://reports.example/swingbridge/reports";

    /**
     * Read by isReportingEnabled, where only the value false (in any case, with surrounding
     * whitespace ignored) hides the reporting part.
     */
    static final String ENABLED_PROPERTY = "swingbridge.errorReporting.enabled";

    /**
     * Used both as the HttpClient connect timeout and as the per-request timeout, so an
     * unreachable or slow endpoint ends the submit with an IOException instead of blocking
     * indefinitely.
     */
    private static final Duration HTTP_TIMEOUT = Duration.ofSeconds(10);

    private static final Logger LOG = LoggerFactory.getLogger(SwingBridgeErrorView.class);

    /**
     * Kept after construction because the preview and submit handlers run later and rebuild the
     * payload from this same throwable.
     */
    private final Throwable cause;

    SwingBridgeErrorView(Throwable cause) {
        this.cause = cause;
        addClassName("swing-bridge-error-view");
        getStyle()
                .set("padding", "var(--lumo-space-m)")
                .set("display", "flex")
                .set("flex-direction", "column")
                .set("gap", "var(--lumo-space-s)")
                .set("font-family", "var(--lumo-font-family)")
                .set("border", "2px solid var(--lumo-error-color)")
                .set("border-radius", "var(--lumo-border-radius-l)");

        add(new H3("Failed to launch the Swing application"));

        // When reporting is disabled only the heading is added, so the error text and stack trace
        // are hidden along with the form.
        if (isReportingEnabled()) {
            add(new Paragraph("There was an error starting your Swing application, see stack trace below. "
                    + "We would request you to share it with Vaadin, so we can investigate and fix the "
                    + "potential issue in SwingBridge."));
            add(buildErrorBlock(cause));
            add(buildStackTraceDetails(cause));
            add(buildSubmitForm());
        }
    }

    /**
     * The class name and message go in a wrapping block; pre-wrap plus break-word lets a long
     * message without spaces wrap instead of overflowing the border.
     */
    private static Pre buildErrorBlock(Throwable cause) {
        Pre block = new Pre(formatErrorHeading(cause));
        block.addClassName("swing-bridge-error-view__error");
        block.getStyle()
                .set("white-space", "pre-wrap")
                .set("word-break", "break-word")
                .set("background", "var(--lumo-error-color-10pct)")
                .set("color", "var(--lumo-error-text-color)")
                .set("padding", "var(--lumo-space-s)")
                .set("border-radius", "var(--lumo-border-radius-m)")
                .set("margin", "0");
        return block;
    }

    private static Details buildStackTraceDetails(Throwable cause) {
        // Here white-space pre keeps each frame on one line, and the 300px max-height with
        // overflow auto makes long traces scroll inside the Details instead of stretching the
        // view.
        Pre stackTracePre = new Pre(stackTraceAsString(cause));
        stackTracePre.addClassName("swing-bridge-error-view__stacktrace");
        stackTracePre.getStyle()
                .set("white-space", "pre")
                .set("overflow", "auto")
                .set("max-height", "300px")
                .set("background", "var(--lumo-contrast-5pct)")
                .set("padding", "var(--lumo-space-s)")
                .set("border-radius", "var(--lumo-border-radius-m)")
                .set("margin", "0")
                .set("font-size", "var(--lumo-font-size-s)");

        Details details = new Details("Stack trace", stackTracePre);
        details.addClassName("swing-bridge-error-view__stacktrace-details");
        return details;
    }

    private Div buildSubmitForm() {
        Div form = new Div();
        form.addClassName("swing-bridge-error-view__form");
        form.getStyle()
                .set("display", "flex")
                .set("flex-direction", "column")
                .set("gap", "var(--lumo-space-s)")
                .set("margin-top", "var(--lumo-space-m)");

        Paragraph msg = new Paragraph(
                "Please leave your e-mail address, so we can contact you for additional details if needed or "
                        + "inform you about the solution once we address the issue.");

        EmailField emailField = new EmailField("Email (optional)");
        emailField.addClassName("swing-bridge-error-view__email");
        emailField.setClearButtonVisible(true);
        emailField.setWidth("320px");

        Button submitButton = new Button("Submit report");
        submitButton.addClassName("swing-bridge-error-view__submit");
        submitButton.addThemeVariants(ButtonVariant.LUMO_PRIMARY);

        Button previewButton = new Button("Preview report content");
        previewButton.addClassName("swing-bridge-error-view__preview");
        previewButton.addThemeVariants(ButtonVariant.LUMO_TERTIARY, ButtonVariant.LUMO_SMALL);
        // The e-mail is read when the button is clicked, so the preview shows whatever is typed at
        // that moment, including an invalid value.
        previewButton.addClickListener(e -> openPreviewDialog(emailField.getValue()));

        Div buttonRow = new Div(previewButton, submitButton);
        buttonRow.addClassName("swing-bridge-error-view__buttons");
        buttonRow.getStyle()
                .set("display", "flex")
                .set("gap", "var(--lumo-space-s)")
                .set("align-items", "center")
                .set("flex-wrap", "wrap");

        // Starts empty and is written twice per submit: first synchronously with the progress
        // text, then later from the background callback with the outcome.
        Span status = new Span();
        status.addClassName("swing-bridge-error-view__status");

        submitButton.addClickListener(e -> {
            // Validate the optional email only when the user actually provided something.
            if (!emailField.getValue().isBlank() && emailField.isInvalid()) {
                status.setText("Please enter a valid email or leave it blank.");
                status.getStyle().set("color", "var(--lumo-error-text-color)");
                return;
            }
            // The button is disabled and the field locked before the request starts so a second
            // click cannot post a duplicate report; both are restored only in the failure branch
            // below.
            submitButton.setEnabled(false);
            emailField.setReadOnly(true);
            status.setText("Submitting...");
            status.getStyle().set("color", "var(--lumo-secondary-text-color)");
            // The UI is captured on the request thread because the callback runs on a background
            // thread, where UI.getCurrent has no current UI; ui.access then applies the status
            // changes under the session lock.
            UI ui = UI.getCurrent();
            submitReport(emailField.getValue(), (success, message) -> ui.access(() -> {
                // On success the button stays disabled and the field read-only, so this view sends
                // at most one successful report.
                if (success) {
                    status.setText("Report submitted. Thank you.");
                    status.getStyle().set("color", "var(--lumo-success-text-color)");
                } else {
                    status.setText("Submit failed: " + message);
                    status.getStyle().set("color", "var(--lumo-error-text-color)");
                    submitButton.setEnabled(true);
                    emailField.setReadOnly(false);
                }
            }));
        });

        form.add(msg, emailField, buttonRow, status, buildPrivacyNotice());
        return form;
    }

    /**
     * Opens a {@link Dialog} that shows the content of the report that {@link #submitReport} would
     * post. The stack trace is shown in a separate block so it can be read without JSON-escaped
     * newlines.
     */
    private void openPreviewDialog(String email) {
        // The same node the submit path sends is built here, then stackTrace is replaced with a
        // placeholder so the pretty JSON stays short. The timestamp is taken now, so it differs
        // from the one a later submit sends.
        ObjectNode previewNode = buildPayloadNode(cause, email, loadSwingBridgeVersion());
        previewNode.put("stackTrace", "<see Stack trace section below>");
        // The tools.jackson writer throws unchecked exceptions, which is why this call needs no
        // try/catch.
        String prettyMeta = JSON_MAPPER.writerWithDefaultPrettyPrinter().writeValueAsString(previewNode);
        String rawStackTrace = stackTraceAsString(cause);

        Pre metaBlock = new Pre(prettyMeta);
        metaBlock.addClassName("swing-bridge-error-view__preview-meta");
        // The metadata uses pre-wrap so long JSON values wrap, while the stack block below uses
        // pre to keep each frame on one line with horizontal scrolling.
        styleCodeBlock(metaBlock, "pre-wrap");

        Pre stackBlock = new Pre(rawStackTrace);
        stackBlock.addClassName("swing-bridge-error-view__preview-stacktrace");
        styleCodeBlock(stackBlock, "pre");

        Div content = new Div(new H4("Metadata"), metaBlock, new H4("Stack trace"), stackBlock);
        content.getStyle()
                .set("display", "flex")
                .set("flex-direction", "column")
                .set("gap", "var(--lumo-space-s)");

        Dialog dialog = new Dialog();
        dialog.setHeaderTitle("Report Content Preview");
        dialog.setWidth("700px");
        dialog.setHeight("70vh");
        dialog.setResizable(true);
        dialog.setDraggable(true);
        dialog.add(content);
        Button close = new Button("Close", e -> dialog.close());
        dialog.getFooter().add(close);
        dialog.open();
    }

    /**
     * The 40vh max-height with overflow auto lets both blocks scroll independently inside the 70vh
     * dialog.
     */
    private static void styleCodeBlock(Pre pre, String whiteSpace) {
        pre.getStyle()
                .set("white-space", whiteSpace)
                .set("word-break", "break-word")
                .set("background", "var(--lumo-contrast-5pct)")
                .set("padding", "var(--lumo-space-s)")
                .set("border-radius", "var(--lumo-border-radius-m)")
                .set("margin", "0")
                .set("font-size", "var(--lumo-font-size-s)")
                .set("max-height", "40vh")
                .set("overflow", "auto");
    }

    private static Div buildPrivacyNotice() {
        Anchor link = new Anchor("https://privacy.example/privacy-policy", "Vaadin Privacy Policy");
        // The policy opens in a new tab so the error view and any typed e-mail stay in place.
        link.setTarget(AnchorTarget.BLANK);

        Div notice = new Div(new Span("Submitted reports are processed under the "), link, new Span("."));
        notice.addClassName("swing-bridge-error-view__privacy");
        notice.getStyle()
                .set("font-size", "var(--lumo-font-size-xs)")
                .set("color", "var(--lumo-secondary-text-color)");
        return notice;
    }

    /**
     * Decouples the HTTP work from the UI: submitReport calls it exactly once per completed send,
     * with success true and a null message, or false and a short reason.
     */
    @FunctionalInterface
    private interface SubmitCallback {
        /** Called from a background thread with the submission outcome. */
        void onComplete(boolean success, String message);
    }

    /**
     * Submits asynchronously so we do not block the UI thread.
     */
    private void submitReport(String email, SubmitCallback callback) {
        // The payload is serialized on the caller's thread before the async task starts, so its
        // timestamp records the click rather than the moment the request is actually sent.
        String body = buildJsonPayload(cause, email, loadSwingBridgeVersion());
        HttpRequest request = HttpRequest.newBuilder(URI.create(System.getProperty("swingbridge.errorReporting.url", SUBMIT_URL)))
                .timeout(HTTP_TIMEOUT)
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8))
                .build();

        // runAsync without an executor runs on the common ForkJoinPool, so the blocking send
        // occupies one pool thread for up to the two timeouts.
        CompletableFuture.runAsync(() -> {
            // A new client is created for each submission and closed by try-with-resources when
            // the send returns or fails.
            try (HttpClient client = HttpClient.newBuilder().connectTimeout(HTTP_TIMEOUT).build()) {
                HttpResponse<Void> response = client.send(request, HttpResponse.BodyHandlers.discarding());
                // Integer division groups status codes by hundreds: 204 / 100 = 2 counts as
                // success. The default client does not follow redirects, so a 302 gives 3 and is
                // reported as "HTTP 302".
                if (response.statusCode() / 100 == 2) {
                    callback.onComplete(true, null);
                } else {
                    LOG.warn("Error report submission returned HTTP {}", response.statusCode());
                    callback.onComplete(false, "HTTP " + response.statusCode());
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag that catching the exception cleared, so the pool
                // thread still shows it was interrupted.
                Thread.currentThread().interrupt();
                LOG.warn("Error report submission interrupted", e);
                callback.onComplete(false, "InterruptedException");
            } catch (IOException e) {
                LOG.warn("Failed to submit error report", e);
                // The user sees the exception's simple class name followed by its message, which
                // reads "null" when the exception carries none.
                callback.onComplete(false, e.getClass().getSimpleName() + ": " + e.getMessage());
            }
        });
    }

    /**
     * Examples: property unset gives true, "FALSE " gives false after trim, and any other value
     * such as "no" gives true.
     */
    static boolean isReportingEnabled() {
        String v = System.getProperty(ENABLED_PROPERTY);
        return v == null || !"false".equalsIgnoreCase(v.trim());
    }

    /**
     * Builds the JSON payload for the error-report endpoint.
     * <p>
     * Optional fields ({@code email}) are omitted when blank rather than sent as empty strings.
     */
    static String buildJsonPayload(Throwable cause, String email, String swingBridgeVersion) {
        // ObjectNode.toString yields compact JSON with no whitespace, which is the body that
        // submitReport posts.
        return buildPayloadNode(cause, email, swingBridgeVersion).toString();
    }

    /**
     * Builds the JSON payload as a Jackson {@link ObjectNode}. Used both by
     * {@link #buildJsonPayload} (compact form for the wire) and by the preview dialog (pretty
     * form for inspection).
     */
    static ObjectNode buildPayloadNode(Throwable cause, String email, String swingBridgeVersion) {
        // Fields are written in insertion order. A null exception message becomes an empty string,
        // so errorMessage is always present as a string.
        ObjectNode node = JSON_MAPPER.createObjectNode();
        node.put("errorType", cause.getClass().getName());
        node.put("errorMessage", cause.getMessage() == null ? "" : cause.getMessage());
        node.put("stackTrace", stackTraceAsString(cause));
        if (email != null && !email.isBlank()) {
            node.put("email", email.trim());
        }
        node.put("swingBridgeVersion", swingBridgeVersion == null ? "" : swingBridgeVersion);
        // Each JVM property defaults to an empty string, so these keys are always present even
        // when a property is missing.
        node.put("javaVersion", System.getProperty("java.version", ""));
        node.put("javaVendor", System.getProperty("java.vendor", ""));
        node.put("osName", System.getProperty("os.name", ""));
        node.put("osVersion", System.getProperty("os.version", ""));
        node.put("osArch", System.getProperty("os.arch", ""));
        // Instant.toString gives an ISO-8601 UTC instant.
        node.put("timestamp", Instant.now().toString());
        return node;
    }

    /**
     * One mapper is shared by every view and by the background threads; it is used only to create
     * nodes and writers, which is thread-safe once it is constructed.
     */
    private static final ObjectMapper JSON_MAPPER = new ObjectMapper();

    /**
     * Examples: an IllegalStateException with message "boom" gives
     * "java.lang.IllegalStateException: boom"; with a null or blank message it gives only the
     * class name. The payload, by contrast, keeps a blank message as it is.
     */
    private static String formatErrorHeading(Throwable cause) {
        String message = cause.getMessage();
        if (message == null || message.isBlank()) {
            return cause.getClass().getName();
        }
        return cause.getClass().getName() + ": " + message;
    }

    private static String stackTraceAsString(Throwable cause) {
        StringWriter sw = new StringWriter();
        // printStackTrace writes the full chain, including "Caused by" and suppressed sections, so
        // the report carries nested causes too.
        cause.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }

    /**
     * The file is read again on every preview and submit, with no caching. Any failure, including
     * a load error, is logged at debug level and gives an empty string, so building a report never
     * fails on the version.
     */
    private static String loadSwingBridgeVersion() {
        try (InputStream in = SwingBridgeErrorView.class.getClassLoader()
                .getResourceAsStream("swingbridge-version.properties")) {
            if (in == null) {
                // With no resource on the classpath, the payload still sends swingBridgeVersion,
                // but as an empty string.
                return "";
            }
            Properties props = new Properties();
            props.load(in);
            return props.getProperty("swingbridge.version", "");
        } catch (Exception e) {
            LOG.debug("Could not load swingbridge-version.properties", e);
            return "";
        }
    }
}
