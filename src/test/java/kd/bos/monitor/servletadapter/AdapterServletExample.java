/*
 * Hosts a given HttpHandler behind an AdapterServlet in embedded Jetty and supplies an echo
 * handler to run it with. start builds the server, maps the servlet, starts it and returns it so
 * the caller can join or stop it. main runs echo on the port from its argument or on 8080. echo
 * either redirects through the Redirectable cast when a "to" query pair is present, or writes back
 * method, URI and body, adding tenant code and client context path when the exchange is a
 * ServletExchangeImpl.
 */
package kd.bos.monitor.servletadapter;

import com.google.common.io.ByteStreams;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

import kd.bos.monitor.httpserver.Redirectable;

/**
 * The caller's part: hosts an AdapterServlet for a given HttpHandler in embedded Jetty.
 */
public class AdapterServletExample {

    /**
     * Starts Jetty on the port (0 picks a free one) with the handler's AdapterServlet mapped at "/".
     */
    public static Server start(int port, HttpHandler handler) throws Exception {
        // With port 0 the system picks a free port, which the tests read back from the connector.
        Server server = new Server(port);
        ServletContextHandler context = new ServletContextHandler();
        context.setContextPath("/");
        // Mapped at "/", so requests for every path in the context reach this one handler.
        context.addServlet(new ServletHolder(new AdapterServlet(handler)), "/");
        server.setHandler(context);
        server.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        // A non-numeric argument throws NumberFormatException before any server starts.
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        start(port, AdapterServletExample::echo).join();
    }

    /**
     * Answers with the request's method, URI and body, or redirects to the "to" query parameter.
     */
    private static void echo(HttpExchange exchange) throws IOException {
        // The raw query keeps percent escapes, so splitting on '&' can't break an encoded
        // ampersand inside a value; "to=a%26b" is split first, then decoded to "a&b".
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                if (pair.startsWith("to=")) {
                    ((Redirectable) exchange).sendRedirect(URLDecoder.decode(pair.substring(3), "UTF-8"));
                    // Returning here keeps a second response from being started on the redirected
                    // exchange.
                    return;
                }
            }
        }
        String body = new String(ByteStreams.toByteArray(exchange.getRequestBody()), StandardCharsets.UTF_8);
        StringBuilder text = new StringBuilder()
                .append(exchange.getRequestMethod()).append(' ').append(exchange.getRequestURI()).append('\n')
                .append(body).append('\n');
        if (exchange instanceof ServletExchangeImpl) {
            ServletExchangeImpl servletExchange = (ServletExchangeImpl) exchange;
            text.append("tenant: ").append(servletExchange.getTenantCode()).append('\n')
                    .append("context: ").append(servletExchange.getClientFullContextPath()).append('\n');
        }
        // The text is encoded once so the declared length counts bytes, not characters; "é" is one
        // character but two UTF-8 bytes.
        byte[] bytes = text.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        // Closing the stream ends the response.
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
