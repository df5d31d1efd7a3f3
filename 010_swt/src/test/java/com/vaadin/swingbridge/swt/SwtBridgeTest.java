/*
 * Checks that, on a system other than Windows, an SwtBridge placed in a UI reports that the
 * application could not be started and offers a restart button. A mocked service in production
 * mode and a session that runs access commands at once on the calling thread replace a running
 * server. The bridge is attached under the session lock and its onResize is invoked by reflection
 * with 800 by 600. The test then polls the status texts under the same lock until one mentions
 * "could not".
 */
package com.vaadin.swingbridge.swt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.function.DeploymentConfiguration;
import com.vaadin.flow.server.Command;
import com.vaadin.flow.server.VaadinService;
import com.vaadin.flow.server.VaadinSession;
import com.vaadin.swingbridge.swt.internal.SwtBridgeSettings;

import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class SwtBridgeTest {

    /** A session that runs access commands at once, on the calling thread. */
    private static final class DirectSession extends VaadinSession {
        /**
         * VaadinSession.lock(), unlock() and hasLock() all go through getLockInstance, so they all
         * use this one reentrant lock.
         */
        private final ReentrantLock lock = new ReentrantLock();

        DirectSession(VaadinService service) {
            super(service);
        }

        @Override
        public Lock getLockInstance() {
            return lock;
        }

        @Override
        public boolean hasLock() {
            return lock.isHeldByCurrentThread();
        }

        @Override
        public Future<Void> access(Command command) {
            // Runs the command before returning, so work handed to access from another thread
            // happens synchronously and the returned future is already complete; reentrancy lets a
            // caller that already holds the lock call it too.
            lock();
            try {
                command.execute();
            } finally {
                unlock();
            }
            return CompletableFuture.completedFuture(null);
        }
    }

    @AfterEach
    void clear() {
        // Clears the thread-local current UI, session and service so later tests on this thread do
        // not see this test's mocks.
        UI.setCurrent(null);
        VaadinSession.setCurrent(null);
        VaadinService.setCurrent(null);
    }

    @Test
    void showsCouldNotBeStartedOffWindows() throws Exception {
        // Skips the test on Windows, where the runtime might really start the application.
        assumeFalse(SwtBridgeSettings.windows());
        VaadinService service = mock(VaadinService.class);
        DeploymentConfiguration config = mock(DeploymentConfiguration.class);
        when(service.getDeploymentConfiguration()).thenReturn(config);
        // Production mode skips the licence check.
        when(config.isProductionMode()).thenReturn(true);
        VaadinSession session = new DirectSession(service);
        VaadinService.setCurrent(service);
        VaadinSession.setCurrent(session);

        SwtBridge bridge = new SwtBridge("a.Main");
        session.lock();
        try {
            UI ui = new UI();
            ui.getInternals().setSession(session);
            UI.setCurrent(ui);
            ui.add(bridge);
            // The first size from the browser launches the application.
            Method onResize = SwtBridge.class.getDeclaredMethod("onResize", int.class, int.class);
            onResize.setAccessible(true);
            // Invoked by reflection because onResize is not public.
            onResize.invoke(bridge, 800, 600);
        } finally {
            session.unlock();
        }

        // Takes the bridge's second child as the status component; get(1) throws if there are
        // fewer than two children.
        Component status = bridge.getChildren().toList().get(1);
        List<String> texts = List.of();
        // Waits up to 100 times 50 ms, about five seconds, for the launch thread to write the
        // status; the loop stops early once any text contains "could not".
        for (int i = 0; i < 100 && !texts.toString().contains("could not"); i++) {
            Thread.sleep(50);
            texts = texts(session, status);
        }
        // If the wait ran out with no texts, get(0) throws rather than failing with the message.
        assertTrue(texts.get(0).startsWith("The application could not be started"),
                texts.toString());
        // The last item is the restart button.
        assertEquals("Start again", texts.get(texts.size() - 1));
    }

    /** The texts of the status, read under the session lock the launch thread writes it under. */
    private static List<String> texts(VaadinSession session, Component status) {
        // Any child that is not a Button is cast to Span, so another child type would throw
        // ClassCastException.
        session.lock();
        try {
            return status.getChildren().map(c -> c instanceof Button b ? b.getText()
                    : ((Span) c).getText()).toList();
        } finally {
            session.unlock();
        }
    }
}
