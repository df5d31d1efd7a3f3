/*
 * Runs the example web application on an embedded Jetty bound to localhost only, using the port
 * system property or 8080, and blocks until the server stops.
 */
package com.vaadin.swingbridge.example;

import java.net.URL;

import org.eclipse.jetty.ee11.annotations.AnnotationConfiguration;
import org.eclipse.jetty.ee11.webapp.MetaInfConfiguration;
import org.eclipse.jetty.ee11.webapp.WebAppContext;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;

/**
 * Starts the example on an embedded Jetty, on localhost at the port of
 * {@code -Dport} (default 8080).
 */
public final class ExampleServer {

    private ExampleServer() {
    }

    public static void main(String[] args) throws Exception {
        Server server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("localhost");
        connector.setPort(Integer.getInteger("port", 8080));
        server.addConnector(connector);

        WebAppContext context = new WebAppContext();
        context.setContextPath("/");
        URL root = ExampleServer.class.getResource("/META-INF/resources/");
        // Serves static resources from META-INF/resources on the class path when present, else
        // from the location this class was loaded from.
        context.setBaseResourceAsString(root != null ? root.toExternalForm()
                : ExampleServer.class.getProtectionDomain().getCodeSource().getLocation().toExternalForm());
        // Classes on the server's class path win over the web application's own copies.
        context.setParentLoaderPriority(true);
        // Lets Jetty scan every jar and every classes directory on the container class path, so
        // AnnotationConfiguration finds annotated classes and servlet container initializers
        // there.
        context.setAttribute(MetaInfConfiguration.CONTAINER_JAR_PATTERN, ".*\\.jar|.*/classes/.*");
        context.addConfiguration(new AnnotationConfiguration());
        server.setHandler(context);

        server.start();
        // getLocalPort gives the port actually bound, which differs from the setting when port 0
        // asks for any free one.
        System.out.println("Example running at http://localhost:" + connector.getLocalPort() + "/");
        server.join();
    }
}
