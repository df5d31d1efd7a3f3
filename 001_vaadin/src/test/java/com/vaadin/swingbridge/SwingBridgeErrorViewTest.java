/*
 * Launches an app that fails at start and checks the error view it gets. With reporting on,
 * entering an email and pressing Submit report sends one JSON report, holding that email and the
 * failure's stack trace, to an HTTP server run as a child Java process that writes each report as
 * a line in a file. With the enabled property set to false, the view shows neither field nor
 * button. cleanUp closes the session, ends the child process and clears both properties after each
 * test.
 */
package com.vaadin.swingbridge;

import static com.vaadin.swingbridge.TestVaadinSession.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.textfield.EmailField;
import com.vaadin.flow.internal.JacksonUtils;
import com.vaadin.swingbridge.testapp.FailingApp;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import tools.jackson.databind.JsonNode;

/**
 * A failing launch shows {@link SwingBridgeErrorView}; its form posts the report to the endpoint
 * stand-in stubs/ErrorReportServer.java, run as a child process.
 */
class SwingBridgeErrorViewTest {

    /**
     * The report URL the view posts to; set from the child process's output.
     */
    private static final String URL_PROPERTY = "swingbridge.errorReporting.url";

    @TempDir
    Path dir;
    private TestVaadinSession browser;
    private Process standIn;

    @AfterEach
    void cleanUp() {
        if (browser != null) {
            browser.close();
        }
        if (standIn != null) {
            // Ends the child process so it does not outlive the test.
            standIn.destroy();
        }
        // Both properties are cleared so one test's settings cannot leak into the next.
        System.clearProperty(URL_PROPERTY);
        System.clearProperty(SwingBridgeErrorView.ENABLED_PROPERTY);
    }

    @Test
    void aReportSubmittedFromTheErrorViewReachesTheStandIn() throws IOException {
        Path reports = dir.resolve("reports.txt");
        // Port 0: the stand-in takes a free port and names its URL on its first line.
        standIn = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "../stubs/ErrorReportServer.java", "0", reports.toString())
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        // Blocks until the child prints its first line; given port 0, that line names the URL of
        // the free port it took.
        String firstLine = new BufferedReader(new InputStreamReader(standIn.getInputStream())).readLine();
        System.setProperty(URL_PROPERTY, firstLine.substring(firstLine.indexOf("http://")));

        launchFailingApp();
        EmailField email = browser.find(EmailField.class).getFirst();
        Button submit = browser.find(Button.class).stream()
                .filter(b -> b.getText().equals("Submit report")).findFirst().orElseThrow();
        // Set and clicked under the session lock, as a browser request would be.
        browser.ui.accessSynchronously(() -> {
            email.setValue("dev@example.com");
            submit.click();
        });

        // Polls for up to 15 seconds, until the server has written something.
        await(() -> reports.toFile().length() > 0);
        List<String> lines = Files.readAllLines(reports);
        // Exactly one report, since submit was clicked once.
        assertEquals(1, lines.size());
        JsonNode report = JacksonUtils.getMapper().readTree(lines.getFirst());
        assertEquals("dev@example.com", report.get("email").asString());
        // The first line is passed as the failure message, so a mismatch shows the whole report.
        assertTrue(report.get("stackTrace").asString()
                .contains("IllegalStateException: " + FailingApp.FAILURE), lines.getFirst());
    }

    @Test
    void withReportingDisabledTheViewShowsNoForm() {
        System.setProperty(SwingBridgeErrorView.ENABLED_PROPERTY, "false");

        launchFailingApp();
        // With reporting off, neither an email field nor a button may exist anywhere in the UI.
        assertTrue(browser.find(EmailField.class).isEmpty());
        assertTrue(browser.find(Button.class).isEmpty());
    }

    private void launchFailingApp() {
        browser = new TestVaadinSession("failing", true);
        browser.open(FailingApp.class.getName());
        // Waits until the error view is attached; open itself returns before the app has failed.
        await(() -> !browser.find(SwingBridgeErrorView.class).isEmpty());
    }
}
