package host;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;

/**
 * Stand-in for the internet as the app's connectivity probe sees it: a loopback HTTP server that
 * answers generate_204 with 204 No Content and anything else with 404. The start points the JVM's
 * http proxy settings at it, so InternetManager's probe gets its answer without leaving the machine.
 */
public final class ProbeResponder {

    public static HttpServer start() throws IOException {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        HttpServer server = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        server.createContext("/", exchange -> {
            boolean probe = exchange.getRequestURI().getPath().endsWith("/generate_204");
            exchange.sendResponseHeaders(probe ? 204 : 404, -1);
            exchange.close();
        });
        server.start();
        // Every plain-http request in this JVM now reaches this server, so requests other than the
        // probe get 404, not real answers.
        System.setProperty("http.proxyHost", loopback.getHostAddress());
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        return server;
    }
}
