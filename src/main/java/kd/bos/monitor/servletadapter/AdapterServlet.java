/*
 * Serves GET and POST by wrapping each servlet request and response in an `HttpExchange` adapter
 * and passing it to a single `com.sun.net.httpserver` `HttpHandler`. The exact servlet path
 * selects the adapter. The listed Prometheus paths get `ImproveServletExchangeImpl`. Every other
 * path gets `ServletExchangeImpl`, which holds the body in memory until the exchange is closed.
 */
package kd.bos.monitor.servletadapter;

import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AdapterServlet extends HttpServlet {

    /**
     * Set once by the constructor and shared by every request this servlet serves.
     */
    private HttpHandler handler;

    public AdapterServlet(HttpHandler handler) {
        this.handler = handler;
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        doProcess(request, response);
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        doProcess(request, response);
    }

    /**
     * Builds a new exchange per call, so copied headers and body buffers belong to one request
     * only.
     */
    protected void doProcess(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

        // prometheus endpoints write straight to the servlet stream instead of buffering
        if(IMPROVE_SERVLET_PATHS.contains(request.getServletPath())){
            handler.handle(new ImproveServletExchangeImpl(request, response));
            return;
        }
        // Any other path, for example "/monitor/eye/other", gets the buffered exchange. Its body
        // reaches the client only when the exchange or its body stream is closed.
        handler.handle(new ServletExchangeImpl(request, response));
    }

    /**
     * Matching is exact string equality on `getServletPath`, so each path is listed with and
     * without a trailing slash. A longer path or one in another case falls through to the buffered
     * exchange.
     */
    private static final List<String> IMPROVE_SERVLET_PATHS = Arrays.asList("/monitor/eye/biz/prometheus",
            "/monitor/eye/biz/prometheus/",
            "/monitor/eye/biz/prometheusmetrics",
            "/monitor/eye/biz/prometheusmetrics/",
            "/monitor/eye/prometheus",
            "/monitor/eye/prometheus/",
            "/monitor/eye/prometheusmetrics",
            "/monitor/eye/prometheusmetrics/");
}
