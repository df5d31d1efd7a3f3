package com.vaadin.swingbridge;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.upload.Upload;
import com.vaadin.flow.function.DeploymentConfiguration;
import com.vaadin.flow.internal.JacksonUtils;
import com.vaadin.flow.server.PwaRegistry;
import com.vaadin.flow.server.RouteRegistry;
import com.vaadin.flow.server.StreamResourceRegistry.ElementStreamResource;
import com.vaadin.flow.server.VaadinContext;
import com.vaadin.flow.server.VaadinRequest;
import com.vaadin.flow.server.VaadinService;
import com.vaadin.flow.server.VaadinSession;
import com.vaadin.flow.server.WrappedSession;
import com.vaadin.flow.server.communication.rpc.PublishedServerEventHandlerRpcHandler;
import com.vaadin.flow.server.startup.ApplicationConfiguration;
import com.vaadin.flow.server.streams.ElementRequestHandler;
import com.vaadin.flow.server.streams.UploadEvent;
import com.vaadin.flow.server.streams.UploadHandler;
import com.vaadin.flow.shared.JsonConstants;
import com.vaadin.swingbridge.testapp.ClickApp;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;
import java.util.stream.Stream;

import javax.swing.JFrame;

import jakarta.servlet.http.Part;

import tools.jackson.databind.node.ObjectNode;

/**
 * One browser session as SwingBridge sees it: a VaadinSession with one UI on a plain Flow service
 * in production or development mode. No servlet and no client: server calls from the browser are
 * made directly.
 */
final class TestVaadinSession {

    final VaadinService service;
    final VaadinSession session;
    final UI ui = new UI();

    TestVaadinSession(String httpSessionId, boolean productionMode) {
        service = new Service(productionMode);
        session = new VaadinSession(service);
        WrappedSession wrapped = proxy(WrappedSession.class, attributes(httpSessionId));
        ((Service) service).bind(session, wrapped);
        session.lock();
        try {
            ui.getInternals().setSession(session);
            ui.doInit(null, 1, "test");
            session.addUI(ui);
        } finally {
            session.unlock();
        }
    }

    /** Builds and attaches a bridge for {@link ClickApp}, as a view would. */
    SwingBridge open() {
        return open(ClickApp.class.getName());
    }

    /** Builds and attaches a bridge for a main class of the test apps, as a view would. */
    SwingBridge open(String mainClass) {
        SwingBridge[] bridge = new SwingBridge[1];
        ui.accessSynchronously(() -> {
            bridge[0] = new SwingBridge(mainClass, TestVaadinSession::appClassLoader);
            ui.add(bridge[0]);
        });
        return bridge[0];
    }

    /** The app's main frame once the bridge has docked it (read under the session lock). */
    JFrame frameOf(SwingBridge bridge) {
        JFrame[] frame = new JFrame[1];
        await(() -> {
            ui.accessSynchronously(() -> frame[0] = (JFrame) bridge.getComponent());
            return frame[0] != null;
        });
        return frame[0];
    }

    /** The canvas showing the given window. */
    SwingBridgeCanvas canvasOf(JFrame frame) {
        return descendants(ui).filter(c -> c instanceof SwingBridgeCanvas canvas && canvas.getComponent() == frame)
                .map(SwingBridgeCanvas.class::cast).findFirst().orElseThrow();
    }

    /** The dialog overlays open in the UI, after the step that precedes a response to the browser. */
    List<SwingBridgeDialog> openDialogs() {
        List<SwingBridgeDialog> dialogs = new ArrayList<>();
        // find takes the session lock again; it is held here so that isOpened is read under it too.
        ui.accessSynchronously(() -> find(SwingBridgeDialog.class).stream().filter(SwingBridgeDialog::isOpened)
                .forEach(dialogs::add));
        return dialogs;
    }

    /** Calls a {@code @ClientCallable} method the way a request from the browser does. */
    void callFromBrowser(Component component, String method, Object argument) {
        ObjectNode invocation = JacksonUtils.createObjectNode();
        invocation.put(JsonConstants.RPC_TYPE, JsonConstants.RPC_PUBLISHED_SERVER_EVENT_HANDLER);
        invocation.put(JsonConstants.RPC_NODE, component.getElement().getNode().getId());
        invocation.put(JsonConstants.RPC_TEMPLATE_EVENT_METHOD_NAME, method);
        invocation.set(JsonConstants.RPC_TEMPLATE_EVENT_ARGS, JacksonUtils.getMapper().valueToTree(List.of(argument)));
        invocation.put(JsonConstants.RPC_TEMPLATE_EVENT_PROMISE, -1);
        ui.accessSynchronously(() -> new PublishedServerEventHandlerRpcHandler().handle(ui, invocation)
                .ifPresent(Runnable::run));
    }

    /** Uploads a small file through the upload's handler, as the browser's POST does. */
    void upload(Upload upload, String fileName) throws IOException {
        ElementRequestHandler[] handler = new ElementRequestHandler[1];
        ui.accessSynchronously(() -> handler[0] = session.getResourceRegistry()
                .getResource(ElementStreamResource.class, URI.create(upload.getElement().getAttribute("target")))
                .orElseThrow().getElementRequestHandler());
        byte[] content = fileName.getBytes(StandardCharsets.UTF_8);
        Part part = proxy(Part.class, (p, m, a) -> m.getName().equals("getInputStream")
                ? new ByteArrayInputStream(content) : zero(m.getReturnType()));
        ((UploadHandler) handler[0]).handleUploadRequest(new UploadEvent(null, null, session, fileName,
                content.length, "text/plain", upload.getElement(), part));
    }

    /** Clicks the dialog's footer button with the given text, as a click in the browser does. */
    void clickFooterButton(Dialog dialog, String text) {
        ui.accessSynchronously(() -> dialog.getFooter().getElement().getChildren()
                .flatMap(e -> e.getComponent().stream())
                .filter(c -> c instanceof Button button && text.equals(button.getText()))
                .map(Button.class::cast).findFirst().orElseThrow().click());
    }

    /** The components of the given type in the UI, after the step that precedes a response to the browser. */
    <T extends Component> List<T> find(Class<T> type) {
        List<T> found = new ArrayList<>();
        ui.accessSynchronously(() -> {
            ui.getInternals().getStateTree().runExecutionsBeforeClientResponse();
            descendants(ui).filter(type::isInstance).map(type::cast).forEach(found::add);
        });
        return found;
    }

    private static Stream<Component> descendants(Component component) {
        return component.getChildren().flatMap(c -> Stream.concat(Stream.of(c), descendants(c)));
    }

    /** Destroys the session, as the servlet container does when it expires; returns when done. */
    void close() {
        session.accessSynchronously(() -> service.fireSessionDestroy(session));
    }

    static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Each launch gets the app classes anew, with the JDK as parent, like an applibs jar. */
    private static URLClassLoader appClassLoader() {
        URL classes = ClickApp.class.getProtectionDomain().getCodeSource().getLocation();
        return new URLClassLoader(new URL[] {classes}, ClassLoader.getPlatformClassLoader());
    }

    private static InvocationHandler attributes(String id) {
        Map<String, Object> map = new ConcurrentHashMap<>();
        return (p, m, a) -> switch (m.getName()) {
            case "getId" -> id;
            case "getAttribute" -> map.get((String) a[0]);
            case "setAttribute" -> a[1] == null ? map.remove((String) a[0]) : map.put((String) a[0], a[1]);
            case "removeAttribute" -> map.remove((String) a[0]);
            case "getAttributeNames" -> map.keySet();
            default -> zero(m.getReturnType());
        };
    }

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, InvocationHandler handler) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (p, m, a) -> m.isDefault()
                ? InvocationHandler.invokeDefault(p, m, a) : handler.invoke(p, m, a));
    }

    private static Object zero(Class<?> type) {
        return type == boolean.class ? false : type == int.class ? 0 : type == long.class ? 0L : null;
    }

    /** The service: a configuration that answers the mode and defaults, and an in-memory context. */
    private static final class Service extends VaadinService {

        Service(boolean productionMode) {
            super(proxy(DeploymentConfiguration.class, configuration(productionMode)));
        }

        /** Answers the mode, and the defaults for everything else. */
        private static InvocationHandler configuration(boolean productionMode) {
            return (p, m, a) -> switch (m.getName()) {
                case "isProductionMode" -> productionMode;
                case "getApplicationOrSystemProperty" -> a[1];
                case "getInitParameters" -> new Properties();
                default -> zero(m.getReturnType());
            };
        }

        void bind(VaadinSession session, WrappedSession wrapped) {
            Lock lock = lockSession(wrapped);
            try {
                session.refreshTransients(wrapped, this);
            } finally {
                unlockSession(wrapped, lock);
            }
        }

        @Override
        protected VaadinContext constructVaadinContext() {
            Map<Class<?>, Object> map = new HashMap<>();
            map.put(ApplicationConfiguration.class, proxy(ApplicationConfiguration.class,
                    configuration(getDeploymentConfiguration().isProductionMode())));
            return proxy(VaadinContext.class, (p, m, a) -> switch (m.getName()) {
                case "getAttribute" -> a[1] == null ? map.get((Class<?>) a[0])
                        : map.computeIfAbsent((Class<?>) a[0], k -> ((Supplier<?>) a[1]).get());
                case "setAttribute" -> map.put((Class<?>) a[0], a[1]);
                case "removeAttribute" -> map.remove((Class<?>) a[0]);
                default -> null;
            });
        }

        @Override
        protected RouteRegistry getRouteRegistry() {
            return null;
        }

        @Override
        protected PwaRegistry getPwaRegistry() {
            return null;
        }

        @Override
        public String getContextRootRelativePath(VaadinRequest request) {
            return "/";
        }

        @Override
        public String getMimeType(String fileName) {
            return null;
        }

        @Override
        protected boolean requestCanCreateSession(VaadinRequest request) {
            return true;
        }

        @Override
        public String getServiceName() {
            return "test";
        }

        @Override
        public String getMainDivId(VaadinSession session, VaadinRequest request) {
            return "main";
        }

        @Override
        public URL getStaticResource(String path) {
            return null;
        }

        @Override
        public URL getResource(String path) {
            return null;
        }

        @Override
        public InputStream getResourceAsStream(String path) {
            return null;
        }

        @Override
        public String resolveResource(String url) {
            return url;
        }
    }
}
