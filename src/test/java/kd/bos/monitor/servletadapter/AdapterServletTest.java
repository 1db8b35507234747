/*
 * Drives the adapter end to end. Each test installs a lambda handler through
 * AdapterServletExample.start on a free port, sends real requests with HttpURLConnection, then
 * checks the client-side response and what the handler stored in the shared seen map. Handlers run
 * on Jetty threads while asserts run on the test thread, and each request overwrites the keys it
 * writes, so an assert always follows the read that completed the request it inspects. stop shuts
 * the server after each test.
 */
package kd.bos.monitor.servletadapter;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.common.io.ByteStreams;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.After;
import org.junit.Test;

import kd.bos.monitor.httpserver.Redirectable;

public class AdapterServletTest {

    private Server server;
    private final Map<String, Object> seen = new ConcurrentHashMap<>();

    @After
    public void stop() throws Exception {
        // server is set only by serve, so a test that never calls serve fails here with a
        // NullPointerException.
        server.stop();
    }

    private void serve(HttpHandler handler) throws Exception {
        server = AdapterServletExample.start(0, handler);
    }

    private int port() {
        // Server(port) creates one connector; its local port is the one actually bound when 0 was
        // asked for.
        return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    /**
     * headers are name, value pairs; an odd count throws ArrayIndexOutOfBoundsException on the
     * last name.
     */
    private HttpURLConnection send(String path, String body, String... headers) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port() + path).openConnection();
        // Redirects aren't followed, so the 302 and its Location stay visible.
        connection.setInstanceFollowRedirects(false);
        for (int i = 0; i < headers.length; i += 2) {
            connection.setRequestProperty(headers[i], headers[i + 1]);
        }
        if (body != null) {
            // Setting doOutput makes HttpURLConnection send a POST, which is why the second
            // request in the first test reports "POST".
            connection.setDoOutput(true);
            connection.getOutputStream().write(body.getBytes(UTF_8));
        }
        return connection;
    }

    private static String body(HttpURLConnection connection) throws IOException {
        return new String(ByteStreams.toByteArray(connection.getInputStream()), UTF_8);
    }

    @Test
    public void bufferedExchangeCarriesRequestAndSendsResponseOnClose() throws Exception {
        serve(exchange -> {
            seen.put("type", exchange.getClass());
            seen.put("request", exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
                    + exchange.getRequestHeaders().getFirst("X-Foo") + " "
                    + exchange.getRequestHeaders().containsKey("X-Empty") + " "
                    + new String(ByteStreams.toByteArray(exchange.getRequestBody()), UTF_8));
            byte[] answer = "answer".getBytes(UTF_8);
            exchange.getResponseHeaders().add("X-Answer", "yes");
            // In HttpExchange terms -1 means no body and 0 means a body of any length; the asserts
            // below expect the six written bytes to arrive with a Content-Length either way.
            boolean zero = "zero".equals(exchange.getRequestURI().getQuery());
            exchange.sendResponseHeaders(zero ? 200 : 201, zero ? 0 : -1);
            exchange.getResponseBody().write(answer);
            exchange.getResponseBody().close();
        });

        // X-Empty is sent with an empty value, and the expected "false" means the handler doesn't
        // see it at all.
        HttpURLConnection get = send("/x?a=1&b=2", null, "X-Foo", "bar", "X-Empty", "");
        assertEquals(201, get.getResponseCode());
        assertEquals("yes", get.getHeaderField("X-Answer"));
        assertEquals("6", get.getHeaderField("Content-Length"));
        assertEquals("answer", body(get));
        assertEquals(ServletExchangeImpl.class, seen.get("type"));
        // The trailing space is the empty body of a GET.
        assertEquals("GET /x?a=1&b=2 bar false ", seen.get("request"));

        assertEquals("answer", body(send("/x", "posted")));
        // No X-Foo was sent, so getFirst gives null, which concatenation prints as "null".
        assertEquals("POST /x null false posted", seen.get("request"));

        // length 0 means any length: the buffered body is still sent whole
        HttpURLConnection zero = send("/x?zero", null);
        assertEquals("6", zero.getHeaderField("Content-Length"));
        assertEquals("answer", body(zero));

        // a query that java.net.URI refuses leaves the path alone
        assertEquals("answer", body(send("/x?a=|", null)));
        // '|' isn't legal in a java.net.URI, so the handler sees "/x" with no query.
        assertEquals("GET /x null false ", seen.get("request"));
    }

    @Test
    public void prometheusPathsStreamChunkedOrWithLength() throws Exception {
        serve(exchange -> {
            seen.put(exchange.getRequestURI().getPath(), exchange.getClass());
            byte[] answer = "metrics".getBytes(UTF_8);
            boolean sized = "sized".equals(exchange.getRequestURI().getQuery());
            // 0 asks for a streamed body, "metrics".length() = 7 for a fixed one.
            exchange.sendResponseHeaders(200, sized ? answer.length : 0);
            exchange.getResponseBody().write(answer);
            exchange.getResponseBody().close();
        });

        HttpURLConnection chunked = send("/monitor/eye/prometheus", null);
        assertEquals("chunked", chunked.getHeaderField("Transfer-Encoding"));
        assertNull(chunked.getHeaderField("Content-Length"));
        assertEquals("metrics", body(chunked));

        // A trailing slash still reaches the streaming exchange.
        HttpURLConnection sized = send("/monitor/eye/prometheus/?sized", null);
        assertEquals("7", sized.getHeaderField("Content-Length"));
        assertNull(sized.getHeaderField("Transfer-Encoding"));
        assertEquals("metrics", body(sized));

        // A path that only starts with the prometheus path goes to the buffered exchange.
        assertEquals("metrics", body(send("/monitor/eye/prometheusx?sized", null)));
        assertEquals(ImproveServletExchangeImpl.class, seen.get("/monitor/eye/prometheus"));
        assertEquals(ImproveServletExchangeImpl.class, seen.get("/monitor/eye/prometheus/"));
        assertEquals(ServletExchangeImpl.class, seen.get("/monitor/eye/prometheusx"));
    }

    @Test
    public void redirectIsEscapedAndKeepsHeadersOnBothExchanges() throws Exception {
        serve(exchange -> {
            // Added before the redirect; the asserts expect it to survive it.
            exchange.getResponseHeaders().add("X-Before", "kept");
            ((Redirectable) exchange).sendRedirect("http://example.org/?a&b");
        });

        // One buffered path and one prometheus path, so the redirect is checked on both exchange
        // kinds.
        for (String path : new String[] {"/x", "/monitor/eye/prometheus"}) {
            HttpURLConnection redirect = send(path, null);
            assertEquals(302, redirect.getResponseCode());
            // The '&' comes back as "&amp;" in Location.
            assertEquals("http://example.org/?a&amp;b", redirect.getHeaderField("Location"));
            assertEquals("kept", redirect.getHeaderField("X-Before"));
        }
    }

    @Test
    public void tenantCodeAndClientContextPathFollowTheProxyHeaders() throws Exception {
        serve(exchange -> {
            ServletExchangeImpl servletExchange = (ServletExchangeImpl) exchange;
            seen.put("proxy", servletExchange.getTenantCode() + " " + servletExchange.getClientFullContextPath());
            // -1 declares no body, so close ends the exchange without writing anything.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });

        // getResponseCode sends the request and waits for the answer, so seen is filled by then.
        send("/x", null).getResponseCode();
        // Without proxy headers the tenant is null, the scheme is the request's own "http", the
        // host is the Host header HttpURLConnection sent, and the root context path adds nothing.
        assertEquals("null http://127.0.0.1:" + port(), seen.get("proxy"));

        send("/x", null, "tenantcode", "t1", "X-Forwarded-Proto", "https", "X-Forwarded-Host", "example.org")
                .getResponseCode();
        // The forwarded headers replace both the scheme and the host.
        assertEquals("t1 https://example.org", seen.get("proxy"));
    }
}
