/*
 * Presents one servlet request/response pair through the `HttpExchange` API so an `HttpHandler`
 * can serve it, with the body written straight to the servlet output stream. The constructor
 * copies the request and response headers into `Headers` objects. The handler edits the response
 * copy, and `sendResponseHeaders` or `sendRedirect` pushes that copy onto the servlet response. A
 * handler must therefore set its headers before either call and write the body afterwards. Members
 * with no servlet counterpart here throw a `RuntimeException` carrying `NOT_GOOD`.
 */
package kd.bos.monitor.servletadapter;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpPrincipal;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collection;
import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.monitor.httpserver.Redirectable;
import kd.bos.util.StringUtils;

public class ImproveServletExchangeImpl extends HttpExchange implements Redirectable {

    private HttpServletRequest request;
    private HttpServletResponse response;
    /**
     * Snapshot taken at construction; later changes to the servlet request's headers are not seen.
     */
    private final Headers requestHeaders;
    private final Headers responseHeaders;
    /**
     * Obtained once, and `getResponseBody` hands this same stream to the handler. Per the servlet
     * API, `getWriter` can then no longer be used on this response.
     */
    private final OutputStream servletOutputStream;

    private static final String NOT_GOOD = "ServletExchangeImpl not good.";

    /**
     * Constructor.
     *
     * @param request  HttpServletRequest
     * @param response HttpServletResponse
     * @throws IOException IOException
     */
    public ImproveServletExchangeImpl(HttpServletRequest request, HttpServletResponse response) throws IOException {

        this.request = request;
        this.response = response;
        // set the request headers attribute
        this.requestHeaders = new Headers();
        // Only non-empty values are copied, and `getHeader` yields just the first value of a
        // repeated header.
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
        // Seeds the copy with headers already set on the servlet response, so the handler sees and
        // can override them.
        Collection<String> keys = response.getHeaderNames();
        for (String key : keys) {
            String val = response.getHeader(key);
            if (StringUtils.isNotEmpty(val)) {
                responseHeaders.add(key, val);
            }
        }
        this.servletOutputStream = response.getOutputStream();
    }

    @Override
    public Headers getRequestHeaders() {
        return requestHeaders;
    }

    @Override
    public Headers getResponseHeaders() {
        return responseHeaders;
    }

    @Override
    public URI getRequestURI() {
        // Joins the path and query and parses them. If that fails, it retries with the path alone,
        // so "/a" with query "x=a b" yields "/a". It returns null if even the path will not parse.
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
        // Not supported by this adapter; callers get a `RuntimeException`.
        throw new RuntimeException(NOT_GOOD);
    }

    @Override
    public void close() {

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
        return servletOutputStream;
    }

    @Override
    public void sendResponseHeaders(int resCode, long length) throws IOException {
        // Only a 200 status touches the length. (200, -1) sets chunked transfer encoding, (200,
        // 512) sets Content-Length 512, and (404, 512) sets neither.
        if (resCode == HttpServletResponse.SC_OK){
            if (length <= 0) {
                response.setHeader("Transfer-Encoding", "chunked");
            } else {
                response.setContentLengthLong(length);
            }
        }
        // `setHeader` replaces any value already on the servlet response and sends only the first
        // value of each key. This must run before the body is written, because header changes
        // after the response commits are ignored.
        for (String key : responseHeaders.keySet()) {
            response.setHeader(key, responseHeaders.getFirst(key));
        }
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
        // Attributes live on the servlet request, so they are shared with that request's other
        // users and end with it.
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
        // The redirect path does not go through `sendResponseHeaders`, so the handler's headers
        // are pushed here as well.
        for (String key : responseHeaders.keySet()) {
            response.setHeader(key, responseHeaders.getFirst(key));
        }
        // The URL is HTML-escaped first; for example "a&b" is sent as "a&amp;b".
        response.sendRedirect(xssClean(url));
    }

    /**
     * `replaceAll` takes a regex, but none of these characters is special, so each matches
     * literally. "&" is replaced first, so "<" becomes "&lt;" and not "&amp;lt;". A null value is
     * returned unchanged.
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
