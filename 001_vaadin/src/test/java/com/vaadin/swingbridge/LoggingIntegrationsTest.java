/*
 * Checks that four logging setups tag a line logged on a bridged app's thread with that session's
 * run id and user: a Log4j 2 file layout, a Log4j 2 appender that feeds the host's Logback logger,
 * a Logback file appender with the bridge's converters and turbo filter, and a JUL formatter. One
 * session is opened for the whole class. Each test builds its context from an inline
 * configuration, logs through logInSession, and compares what was written with the run id
 * returned. The context is then stopped or reset in a finally block, so no test's setup reaches
 * the next.
 */
package com.vaadin.swingbridge;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import ch.qos.logback.classic.joran.JoranConfigurator;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

import com.vaadin.swingbridge.internal.runtime.TenantLogIds;
import com.vaadin.swingbridge.interop.SwingBridgeLogContext;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.logging.LogManager;
import java.util.logging.Logger;

import javax.swing.JFrame;

import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.ConfigurationSource;
import org.apache.logging.log4j.core.config.xml.XmlConfiguration;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

/**
 * The logging integrations wired as the README says, each in a logging context of its own, fed from
 * a thread of a bridged session whose user is set by {@link SwingBridge#setLogIdentity}.
 */
class LoggingIntegrationsTest {

    /**
     * Every expected line carries this value where the user placeholders print.
     */
    private static final String USER = "alice";
    /**
     * Static because one session serves all tests: it is opened in openSession and closed in
     * closeSession.
     */
    private static TestVaadinSession browser;
    private static JFrame app;

    /**
     * A fresh directory per test, so each log file starts empty and readAllLines sees only that
     * test's line.
     */
    @TempDir
    Path dir;

    @BeforeAll
    static void openSession() {
        // Set before the session opens and cleared only after it closes, for the whole class,
        // since every expected line below includes the user.
        System.setProperty(TenantLogIds.INCLUDE_USER_PROPERTY, "true");
        // Production mode, since in development mode open throws instead of starting the app, as
        // SwingBridgeTest shows.
        browser = new TestVaadinSession("logging", true);
        SwingBridge bridge = browser.open();
        // The user each later log line must show.
        bridge.setLogIdentity(USER);
        // frameOf polls for up to 15 seconds until the app's frame is docked; logInSession needs
        // that frame to reach the app's context.
        app = browser.frameOf(bridge);
    }

    @AfterAll
    static void closeSession() {
        browser.close();
        // Cleared after close, so the property stays set for as long as the session exists.
        System.clearProperty(TenantLogIds.INCLUDE_USER_PROPERTY);
    }

    @Test
    void log4j2() throws IOException {
        Path log = dir.resolve("log4j2.log");
        // formatted fills only %s with the log path; every doubled %% becomes a single % for the
        // layout. With run id r and the user u, the pattern writes "[r u] r hello".
        LoggerContext context = log4j2("""
                <Configuration>
                  <Appenders>
                    <File name="file" fileName="%s">
                      <PatternLayout pattern="[%%swingSession %%swingUser] %%X{swingSession} %%msg%%n"/>
                    </File>
                  </Appenders>
                  <Loggers><Root level="info"><AppenderRef ref="file"/></Root></Loggers>
                </Configuration>""".formatted(log));
        try {
            // The Log4j logger is called inside the app thread, so the session and user seen there
            // are the ones the layout prints.
            String runId = logInSession(() -> context.getLogger("com.acme.App").info("hello"));
            assertEquals(List.of("[" + runId + " " + USER + "] " + runId + " hello"), Files.readAllLines(log));
        } finally {
            // Stopping the context closes the file appender; being in finally, it runs even when
            // the assertion fails.
            context.stop();
        }
    }

    @Test
    void log4j2ForwardAppenderReachesTheServersLogger() {
        // Logback appenders drop events until started, so start comes before any logging.
        ListAppender<ILoggingEvent> server = new ListAppender<>();
        server.start();
        // The cast holds only because SLF4J is bound to Logback in these tests; the appender is
        // attached to the logger the forwarded event is expected to reach.
        var serverLogger = (ch.qos.logback.classic.Logger) LoggerFactory.getLogger("com.acme.Forwarded");
        serverLogger.addAppender(server);
        // No layout here: the expected result is the level kept and the message prefixed with
        // "[swing:" plus the run id, as in "WARN [swing:r] disk full".
        LoggerContext context = log4j2("""
                <Configuration>
                  <Appenders><SwingBridgeForward name="server"/></Appenders>
                  <Loggers><Root level="info"><AppenderRef ref="server"/></Root></Loggers>
                </Configuration>""");
        try {
            String runId = logInSession(() -> context.getLogger("com.acme.Forwarded").warn("disk full"));
            assertEquals(List.of("WARN [swing:" + runId + "] disk full"),
                    server.list.stream().map(e -> e.getLevel() + " " + e.getFormattedMessage()).toList());
        } finally {
            context.stop();
            // Detached so the in-memory appender does not keep collecting in the shared Logback
            // context after this test.
            serverLogger.detachAppender(server);
        }
    }

    @Test
    void logback() throws Exception {
        Path log = dir.resolve("logback.log");
        // A Logback context of its own, separate from the one SLF4J uses, so this configuration
        // does not touch the forwarding test's logger.
        var context = new ch.qos.logback.classic.LoggerContext();
        // As SLF4J's logback provider does for the context it makes.
        context.setMDCAdapter(MDC.getMDCAdapter());
        // Joran reads the XML from bytes; the conversion rules bind the words swingSession and
        // swingUser to the bridge's converters, as in the Log4j 2 pattern.
        JoranConfigurator configurator = new JoranConfigurator();
        configurator.setContext(context);
        configurator.doConfigure(new ByteArrayInputStream("""
                <configuration>
                  <conversionRule conversionWord="swingSession" class="com.vaadin.swingbridge.logging.logback.SwingSessionConverter"/>
                  <conversionRule conversionWord="swingUser" class="com.vaadin.swingbridge.logging.logback.SwingUserConverter"/>
                  <turboFilter class="com.vaadin.swingbridge.logging.logback.SwingSessionTurboFilter"/>
                  <appender name="FILE" class="ch.qos.logback.core.FileAppender">
                    <file>%s</file>
                    <encoder><pattern>[%%swingSession %%swingUser] %%X{swingSession} %%msg%%n</pattern></encoder>
                  </appender>
                  <root level="INFO"><appender-ref ref="FILE"/></root>
                </configuration>""".formatted(log).getBytes(UTF_8)));
        try {
            String runId = logInSession(() -> context.getLogger("com.acme.App").info("hello"));
            assertEquals(List.of("[" + runId + " " + USER + "] " + runId + " hello"), Files.readAllLines(log));
        } finally {
            // Stopping closes the FileAppender, even when the assertion fails.
            context.stop();
        }
    }

    @Test
    void jul() throws IOException {
        Path log = dir.resolve("jul.log");
        // The JVM-wide LogManager: readConfiguration replaces the whole JUL setup, which is why
        // finally reads the default again.
        LogManager manager = LogManager.getLogManager();
        // Only the logger "swingbridge.test.jul" gets the FileHandler; the bridge formatter wraps
        // SimpleFormatter, whose %5$s is the message alone, so run id r and user u give
        // "[swing:r|u] hello".
        manager.readConfiguration(new ByteArrayInputStream("""
                swingbridge.test.jul.handlers = java.util.logging.FileHandler
                java.util.logging.FileHandler.pattern = %s
                java.util.logging.FileHandler.formatter = com.vaadin.swingbridge.logging.jul.SwingSessionFormatter
                com.vaadin.swingbridge.logging.jul.SwingSessionFormatter.delegate = java.util.logging.SimpleFormatter
                java.util.logging.SimpleFormatter.format = %%5$s%%n
                """.formatted(log).getBytes(UTF_8)));
        try {
            // The name matches the handlers key in the configuration above.
            Logger logger = Logger.getLogger("swingbridge.test.jul");
            String runId = logInSession(() -> logger.info("hello"));
            assertEquals(List.of("[swing:" + runId + "|" + USER + "] hello"), Files.readAllLines(log));
        } finally {
            // Back to the JDK's default configuration.
            manager.readConfiguration();
        }
    }

    /** Logs on a new thread of the bridged app; returns the run id the app sees for its session. */
    private static String logInSession(Runnable log) {
        // runInAppContext runs the lambda on a thread of the app and returns a future; join waits
        // for it, so the log line has been handed to the appender before the caller reads the
        // output.
        String runId = SwingBridge.runInAppContext(app, () -> {
            log.run();
            // Read on the same thread as the log call, so it is the run id the logging saw.
            return SwingBridgeLogContext.runId();
        }).join();
        // A null run id would mean the thread had no session context, making any later comparison
        // meaningless.
        assertNotNull(runId);
        return runId;
    }

    private static LoggerContext log4j2(String configuration) {
        // A new Log4j context named test, apart from any global one, so each test's configuration
        // is the only one it uses.
        LoggerContext context = new LoggerContext("test");
        try {
            context.start(new XmlConfiguration(context,
                    new ConfigurationSource(new ByteArrayInputStream(configuration.getBytes(UTF_8)))));
        } catch (IOException e) {
            // Turned into AssertionError so the test methods need not declare IOException for this
            // step.
            throw new AssertionError(e);
        }
        return context;
    }
}
