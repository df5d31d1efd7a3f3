/*
 * Stand-in for the error-report endpoint that SwingBridgeErrorView posts to (stubs/, see README).
 * A plain JDK HTTP server on localhost: it accepts each POST of a JSON report, answers 204, and
 * appends the report as one line to a file (or prints it when no file is given).
 *
 *   java stubs/ErrorReportServer.java [port (default 8099)] [report file]
 *
 * Point the bridge at it with -Dswingbridge.errorReporting.url=http://localhost:8099/swingbridge/reports
 */

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

public class ErrorReportServer {

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8099;
        Path out = args.length > 1 ? Path.of(args[1]) : null;
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/swingbridge/reports", exchange -> {
            if (!"POST".equals(exchange.getRequestMethod())) {
                exchange.sendResponseHeaders(405, -1);
                exchange.close();
                return;
            }
            String report = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)
                    .replace('\n', ' ');
            synchronized (ErrorReportServer.class) {
                if (out == null) {
                    System.out.println(report);
                } else {
                    Files.writeString(out, report + System.lineSeparator(), StandardOpenOption.CREATE,
                            StandardOpenOption.APPEND);
                }
            }
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        server.start();
        System.out.println("Error report stand-in listening on http://localhost:" + server.getAddress().getPort()
                + "/swingbridge/reports");
    }
}
