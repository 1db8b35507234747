/*
 * Presents a servlet request/response pair through the `HttpExchange` API while holding the
 * handler's body in an in-memory buffer. The constructor copies the request and response headers
 * into `Headers` objects, and the handler edits the response copy. `sendResponseHeaders` only sets
 * the status and any positive length. `close()`, called directly or through the body stream's
 * close, pushes the headers and then copies the buffered bytes to the servlet output stream. The
 * expected order is therefore `sendResponseHeaders`, body writes, then close. It also exposes a
 * tenant code and context path that `RevProxyUtil` derives from the request.
 */
package kd.bos.monitor.servletadapter;

import com.google.common.io.ByteStreams;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpPrincipal;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collection;
import java.util.Enumeration;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.monitor.httpserver.Redirectable;
import kd.bos.util.RevProxyUtil;
import kd.bos.util.StringUtils;

public class ServletExchangeImpl extends HttpExchange implements Redirectable {

    private HttpServletRequest request;
    private HttpServletResponse response;
    private final Headers requestHeaders;
    private final Headers responseHeaders;
    /**
     * Holds the whole response body in memory until `close()` copies it out.
     */
    private final ByteArrayOutputStream out;
    /**
     * The stream given to the handler: writes and flushes go to `out`, while `close()` runs the
     * exchange's `close()`.
     */
    private final OutputStream outputStream;

    private static final String NOT_GOOD = "ServletExchangeImpl not good.";

    /**
     * Constructor.
     *
     * @param request  HttpServletRequest
     * @param response HttpServletResponse
     */
    public ServletExchangeImpl(HttpServletRequest request, HttpServletResponse response) {

        this.request = request;
        this.response = response;
        // set the request headers attribute
        this.requestHeaders = new Headers();
        // Only non-empty values are copied, and only the first value of a repeated request header.
        Enumeration<String> enu = request.getHeaderNames();
        while (enu.hasMoreElements()) {
            String key = enu.nextElement();
            String val = request.getHeader(key);
            if (StringUtils.isNotEmpty(val)) {
                requestHeaders.add(key, val);
            }
        }
        // set the response headers attribute
        this.responseHeaders = new Headers();
        // Headers already on the servlet response start out in the copy, so the handler can read
        // or replace them.
        Collection<String> keys = response.getHeaderNames();
        for (String key : keys) {
            String val = response.getHeader(key);
            if (StringUtils.isNotEmpty(val)) {
                responseHeaders.add(key, val);
            }
        }
        out = new ByteArrayOutputStream();
        // Must follow the assignment of `out`, because the filter wraps `out`.
        outputStream = createOutputStream();
    }

    // the body is buffered; closing the stream flushes it to the servlet response
    private OutputStream createOutputStream() {
        return new FilterOutputStream(out) {
            @Override
            public void close() {
                // `out` itself is never closed; `getResponseBody().close()` becomes the exchange's
                // `close()`, which sends the buffered bytes.
                ServletExchangeImpl.this.close();
            }
        };
    }

    @Override
    public Headers getRequestHeaders() {
        return requestHeaders;
    }

    /**
     * Not part of `HttpExchange`; a handler reaches it only by casting to this class.
     */
    public String getTenantCode() {
        return RevProxyUtil.getTenantCode(request);
    }

    /**
     * Also reachable only through this concrete type; the value comes from `RevProxyUtil` reading
     * the servlet request.
     */
    public String getClientFullContextPath() {
        return RevProxyUtil.getURLContextPath(request);
    }

    @Override
    public Headers getResponseHeaders() {
        return responseHeaders;
    }

    @Override
    public URI getRequestURI() {
        // Parses path plus query. On failure it falls back to the path alone, and returns null if
        // that fails too.
        try {
            if (request.getQueryString() != null) {
                return new URI(request.getRequestURI() + "?" + request.getQueryString());
            } else {
                return new URI(request.getRequestURI());
            }
        } catch (URISyntaxException e) {
            try {
                return new URI(request.getRequestURI());
            } catch (URISyntaxException e1) {
                return null;
            }
        }
    }

    @Override
    public String getRequestMethod() {
        return request.getMethod();
    }

    @Override
    public HttpContext getHttpContext() {
        // Not supported here; callers get a `RuntimeException`.
        throw new RuntimeException(NOT_GOOD);
    }

    @Override
    public void close() {

        // Headers are applied before the servlet stream is opened and written, so they go out with
        // the body; only the first value per key is sent.
        for (String key : responseHeaders.keySet()) {
            response.setHeader(key, responseHeaders.getFirst(key));
        }
        try {
            // Try-with-resources closes the servlet output stream once the copy is done.
            try (ServletOutputStream servletOutputStream = response.getOutputStream()) {
                // Pushes anything the filter holds into `out` before the snapshot is taken.
                this.outputStream.flush();
                byte[] bytes = out.toByteArray();
                try (ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(bytes)) {
                    // Guava copies every buffered byte, for example 512 bytes written by the
                    // handler become 512 bytes on the servlet stream.
                    ByteStreams.copy(byteArrayInputStream, servletOutputStream);
                }
                response.setContentLengthLong(bytes.length);
            }
        } catch (IOException e) {
            // do nothing
        }
    }

    private void closeStream(ServletOutputStream outputStream) {
        if (outputStream != null) {
            try {
                outputStream.close();
            } catch (IOException e) {
                // do nothing
            }
        }
    }

    @Override
    public InputStream getRequestBody() {
        try {
            return request.getInputStream();
        } catch (IOException e) {
            // The checked `IOException` is rethrown unchecked with a fixed message.
            throw new RuntimeException(NOT_GOOD);
        }
    }

    @Override
    public OutputStream getResponseBody() {
        // Writes land in the buffer; nothing reaches the client before `close()`.
        return outputStream;
    }

    @Override
    public void sendResponseHeaders(int resCode, long length) throws IOException {
        if (resCode == HttpServletResponse.SC_OK && length > 0){
            // A positive length is passed through; for 0 or less the length is left to close.
            response.setContentLengthLong(length);
        }
        // Only the status is set here; the handler's response headers wait until `close()` or
        // `sendRedirect`.
        response.setStatus(resCode);
    }

    @Override
    public InetSocketAddress getRemoteAddress() {
        return new InetSocketAddress(request.getRemoteHost(), request.getRemotePort());
    }

    @Override
    public int getResponseCode() {
        // Read back from the servlet response, so it reflects `sendResponseHeaders` once that has
        // run.
        return response.getStatus();
    }

    @Override
    public InetSocketAddress getLocalAddress() {
        throw new RuntimeException(NOT_GOOD);
    }

    @Override
    public String getProtocol() {
        return request.getProtocol();
    }

    @Override
    public Object getAttribute(String name) {
        // Stored on the servlet request, so the value is visible to its other users and lasts only
        // for this request.
        return request.getAttribute(name);
    }

    @Override
    public void setAttribute(String name, Object value) {
        request.setAttribute(name, value);
    }

    @Override
    public void setStreams(InputStream i, OutputStream o) {
        throw new RuntimeException(NOT_GOOD);
    }

    @Override
    public HttpPrincipal getPrincipal() {
        throw new RuntimeException(NOT_GOOD);
    }

    @Override
    public void sendRedirect(String url) throws IOException {
        // The handler's headers are pushed here because a redirect does not go through `close()`.
        for (String key : responseHeaders.keySet()) {
            response.setHeader(key, responseHeaders.getFirst(key));
        }
        // The URL is HTML-escaped first, so "a<b" is sent as "a&lt;b".
        response.sendRedirect(xssClean(url));
    }

    /**
     * "&" is escaped first so the entities produced by later steps are not escaped again. None of
     * these characters is special in a regex, and null is returned unchanged.
     */
    private static String xssClean(String value) {
        if (value == null) {
            return value;
        }
        return value.replaceAll("&", "&amp;")
                .replaceAll("<", "&lt;")
                .replaceAll(">", "&gt;")
                .replaceAll("\"", "&quot;")
                .replaceAll("'", "&#39;");
    }

}
